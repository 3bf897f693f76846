/*
 * Passes AppState's shared LiveData to MainActivity as read-only LiveData and toggles the lock
 * request when the talk button is pressed. initialize must run before the getters are used,
 * because until then they return null.
 */
package com.nordador.twoway.android.viewmodel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;

public class MainViewModel extends ViewModel {

  private MutableLiveData<UserId> channel;
  private MutableLiveData<LockState> channelLockState;
  private MutableLiveData<RequestState> lockRequestState;

  public LiveData<UserId> getChannel() {
    return channel;
  }

  public LiveData<LockState> getChannelLockState() {
    return channelLockState;
  }

  public LiveData<RequestState> getLockRequestState() {
    return lockRequestState;
  }

  public void handleTalkButtonToggled() {

    Log.i("MainActivityViewModel", "Invoked handleTalkButtonToggled");
    // NONE becomes REQUESTED, and any other value becomes NONE. postValue applies the change later
    // on the main thread, so two presses close together may both read the old value.
    RequestState currentState = lockRequestState.getValue();
    if (currentState == RequestState.NONE) {
      lockRequestState.postValue(RequestState.REQUESTED);
    } else {
      lockRequestState.postValue(RequestState.NONE);
    }
  }

  public void onTalkButtonReleased() {
    // Releasing the talk button has no effect
  }

  public void initialize() {

    channel = AppState.getInstance().getChannel();
    channelLockState = AppState.getInstance().getChannelLockState();
    lockRequestState = AppState.getInstance().getLockRequestState();

    // The request is reset whenever the activity is created, so a stale REQUESTED value does not
    // carry over.
    lockRequestState.postValue(RequestState.NONE);
  }
}
