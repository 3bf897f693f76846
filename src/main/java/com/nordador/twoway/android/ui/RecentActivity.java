/*
 * Lists the recent channels from AppState, taken once when the screen is created. Tapping an entry
 * posts it as the current channel and closes the screen.
 */
package com.nordador.twoway.android.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.androidvk.R;

public class RecentActivity extends ListActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recent);
    // The adapter wraps the array as it stands now, so later changes to the recent list do not
    // show while this screen is open. Each row shows the UserId's toString text.
    setListAdapter(new ArrayAdapter<UserId> (
        this,
        R.layout.activity_recent_entry,
        AppState.getInstance().getRecentChannels().getValue()));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Object o = this.getListAdapter().getItem(position);
    AppState.getInstance().getChannel().postValue((UserId) o);
    finish();
  }
}
