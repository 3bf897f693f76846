/*
 * Holds the process-wide state that the service and the activities share through a lazily created
 * singleton. It keeps LiveData for the current channel, the channel lock state, the lock request
 * state, the location and the recent channels, plus a random int id fixed for the life of the
 * instance. The constructor starts both states at NONE, sets the channel to a default UserId and
 * seeds the recent list with that one channel. It calls setValue, which LiveData allows only on
 * the main thread, so the first getInstance call must come from the main thread.
 */
package com.nordador.twoway.android.state;

import androidx.lifecycle.MutableLiveData;

import com.nordador.twoway.android.model.Coordinates;
import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.android.model.UserId;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class AppState{

    private static AppState instance;

    private MutableLiveData<RequestState> requestState;

    private Integer randomId;

    private byte[] randomIdBytes;

    private MutableLiveData<LockState> channelLockState;

    private MutableLiveData<RequestState> lockRequestState;

    private MutableLiveData<UserId> channel;

    private MutableLiveData<Coordinates> location;

    private MutableLiveData<UserId[]> recentChannels;

    private AppState() {
        requestState = new MutableLiveData<>();
        requestState.setValue(RequestState.NONE);
        channelLockState = new MutableLiveData<>();
        channelLockState.setValue(LockState.NONE);
        lockRequestState = new MutableLiveData<>();
        lockRequestState.setValue(RequestState.NONE);
        channel = new MutableLiveData<>();
        channel.setValue(new UserId());
        recentChannels = new MutableLiveData<>();
        UserId[] initUser = {channel.getValue()};
        // The recent list starts as a one-element array that holds the default channel.
        recentChannels.setValue(Arrays.asList(initUser).toArray(new UserId[0]));
        // Generate a random id, also kept as bytes
        randomId = new Random().nextInt();
        // ByteBuffer writes big-endian, so a randomId of 0x01020304 gives the bytes {1, 2, 3, 4}.
        ByteBuffer b = ByteBuffer.allocate(Integer.BYTES);
        b.putInt(randomId);
        randomIdBytes = b.array();

        // location gets no initial value, so getValue returns null until something is posted.
        location = new MutableLiveData<>();
    }

    /**
     * synchronized makes sure only one instance is created, even if threads race on the first
     * call.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public Integer getRandomId() {
        return randomId;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the shared id bytes.
     */
    public byte[] getRandomIdBytes() {
        return randomIdBytes;
    }

    public MutableLiveData<UserId> getChannel() {
        return channel;
    }

    public MutableLiveData<RequestState> getLockRequestState() {
        return lockRequestState;
    }

    public MutableLiveData<LockState> getChannelLockState() {
        return channelLockState;
    }

    public MutableLiveData<Coordinates> getLocation() {
        return location;
    }

    public MutableLiveData<UserId[]> getRecentChannels() {
        return recentChannels;
    }
}
