/*
 * Lets the user type a six-digit channel number on a keypad. A digit shifts in from the right and
 * drops the leftmost digit, DEL shifts right and pads a zero on the left, and CLS resets to all
 * zeros. OK parses the code, posts a new channel only if its number differs from the current one,
 * and closes the screen. The label follows the shared channel until the user edits the code.
 */
package com.nordador.twoway.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.androidvk.R;

public class KeypadActivity extends AppCompatActivity {
  /**
   * Holds at least six characters: a shorter or null formatted id is replaced by "000000", and
   * each edit keeps the length unchanged.
   */
  private String channelCode;

  private TextView channelLabel;

  private void updateChannelLabel(UserId c) {
    channelCode = c.getFormattedId();
    if (channelCode == null || channelCode.length() < 6) {
      channelCode = "000000";
    }
    channelLabel.setText(channelCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_keypad);
    channelLabel = findViewById(R.id.keypad_channel_label);

    AppState.getInstance().getChannel().observe(this, userId -> {
      updateChannelLabel(userId);
    });
    // This direct call sets channelCode before any click can arrive, whether or not the observer
    // has fired yet.
    updateChannelLabel(AppState.getInstance().getChannel().getValue());
  }

  public void handleButtonClick(View view) {
    switch (view.getId()) {
      case R.id.button_0:
        // Example: "123456" followed by 7 becomes "234567".
        channelCode = channelCode.substring(1) + "0";
        break;

      case R.id.button_1:
        channelCode = channelCode.substring(1) + "1";
        break;

      case R.id.button_2:
        channelCode = channelCode.substring(1) + "2";
        break;

      case R.id.button_3:
        channelCode = channelCode.substring(1) + "3";
        break;

      case R.id.button_4:
        channelCode = channelCode.substring(1) + "4";
        break;

      case R.id.button_5:
        channelCode = channelCode.substring(1) + "5";
        break;

      case R.id.button_6:
        channelCode = channelCode.substring(1) + "6";
        break;

      case R.id.button_7:
        channelCode = channelCode.substring(1) + "7";
        break;

      case R.id.button_8:
        channelCode = channelCode.substring(1) + "8";
        break;

      case R.id.button_9:
        channelCode = channelCode.substring(1) + "9";
        break;

      case R.id.button_CLS:
        channelCode = "000000";
        break;

      case R.id.button_DEL:
        // Example: "123456" becomes "012345".
        channelCode = "0" + channelCode.substring(0, channelCode.length() - 1);
        break;

      case R.id.button_OK:
        // Leading zeros disappear in the parse, so "000042" becomes channel number 42.
        UserId u = new UserId(Integer.parseInt(channelCode));
        UserId currentChannel = AppState.getInstance().getChannel().getValue();
        if (!u.getUserNumber().equals(currentChannel.getUserNumber())) {
          // New channel. Set this as our channel..
          AppState.getInstance().getChannel().postValue(u);
        }
        finish();
        break;

        default:
          break;
    }
    // The label shows the code after each press, including the press that finished the activity.
    channelLabel.setText(channelCode);
  }
}
