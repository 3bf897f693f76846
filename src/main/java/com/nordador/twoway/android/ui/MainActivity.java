/*
 * Runs the main screen. It forwards presses of the talk button to MainViewModel and shows the
 * channel, the lock state and the request state through that model's LiveData. It also asks for
 * the microphone permission, loads a banner ad and opens the keypad, map, recent-channel and
 * power-off screens from the menu. Every time the screen resumes it starts ClientService as a
 * foreground service.
 */
package com.nordador.twoway.android.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.android.viewmodel.MainViewModel;
import com.nordador.twoway.androidvk.R;

/**
 * Implements the main activity for the two-way radio voice chat application.
 */
public class MainActivity extends AppCompatActivity {

  private MainViewModel viewModel;
  private TalkButton talkButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    talkButton = findViewById(R.id.talkButton);

    // The listener reads viewModel only when a touch arrives, which is after onCreate has assigned
    // it below. Returning true consumes every event, so the button's own click handling never
    // runs.
    talkButton.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          viewModel.onTalkButtonReleased();
          break;

        case MotionEvent.ACTION_DOWN:
          // A press toggles the request, so a second press cancels it. onTalkButtonReleased does
          // nothing.
          viewModel.handleTalkButtonToggled();
          break;
      }
      return true;
    });

    viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
    // Each time the activity is created, initialize links the model to AppState and resets the
    // lock request to NONE.
    viewModel.initialize();

    viewModel.getChannel().observe(this, userId -> {
      // The toolbar title shows the formatted channel id, and the location line shows the
      // channel's label.
      TextView channelLabel = toolbar.findViewById(R.id.toolbar_title);
      channelLabel.setText(userId.getFormattedId());

      TextView locationName = findViewById(R.id.locationName);
      locationName.setText(userId.getLabel());
    });
    viewModel.getChannelLockState().observe(this, lState -> talkButton.setChannelLockState(lState));
    viewModel.getLockRequestState().observe(this, lrState -> talkButton.setLockRequestState(lrState));

    // Request user permission for using microphone.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Request code 123 identifies this permission request in the result callback.
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 123);
    }

    // Initialize the Mobile Ads SDK.
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {}
    });

    // Load an ad into the banner view.
    AdView adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle menu item selection
    Intent activityIntent;

    switch (item.getItemId()) {
      case R.id.menu_item_keypad:
        activityIntent = new Intent(this, KeypadActivity.class);
        break;

      case R.id.menu_item_local:
        activityIntent = new Intent(this, MapsActivity.class);
        break;

      case R.id.menu_item_recent:
        activityIntent = new Intent(this, RecentActivity.class);
        break;

      case R.id.menu_item_disconnect:
        activityIntent = new Intent(this, PoweredOffActivity.class);
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    startActivity(activityIntent);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume. ClientService's running flag makes the repeat starts return
    // early.
    ContextCompat.startForegroundService(this, new Intent(this, ClientService.class));
  }
}
