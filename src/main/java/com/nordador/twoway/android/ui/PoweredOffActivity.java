/*
 * Screen shown after the user disconnects: creating it stops ClientService, so the radio stays off
 * while this screen is up.
 */
package com.nordador.twoway.android.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.androidvk.R;

/**
 * Shown after "disconnect": the radio service is stopped, and MainActivity starts it again when
 * the user returns to it.
 */
public class PoweredOffActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_powered_off);
    // AppTest expects this stop request as soon as the screen is set up.
    stopService(new Intent(this, ClientService.class));
  }
}
