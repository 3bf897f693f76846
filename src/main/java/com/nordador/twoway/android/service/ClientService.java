/*
 * Runs as a foreground service that owns the UDP socket and the background workers of a
 * push-to-talk client, and reacts to the shared AppState. onStartCommand does its work once per
 * running period: it posts the notification, starts the executors and threads through
 * startServices, then registers observers for the channel, the channel lock state and the lock
 * request state. A channel change refreshes the channel, sends a heartbeat and moves that channel
 * to the front of the recent list. The lock state drives the chirps, the vibration and the
 * recorder thread, and the lock request state starts or stops packetSender. onDestroy removes the
 * observers, stops the recorder, shuts the workers down and closes the socket.
 */
package com.nordador.twoway.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.MutableLiveData;

import com.nordador.twoway.android.audio.AudioPlayerThread;
import com.nordador.twoway.android.audio.AudioRecorderThread;
import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.network.PacketSender;
import com.nordador.twoway.android.network2.AudioSendThread;
import com.nordador.twoway.android.network2.ChannelRefreshTask;
import com.nordador.twoway.android.network2.HeartbeatSender;
import com.nordador.twoway.android.network2.HeartbeatTask;
import com.nordador.twoway.android.network2.UdpReceiverTask;
import com.nordador.twoway.android.network2.UdpSenderTask;
import com.nordador.twoway.android.network2.WebServiceClient;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.android.ui.MainActivity;
import com.nordador.twoway.androidvk.R;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClientService extends LifecycleService {

  /**
   * The sender and receiver tasks share this one socket. It is created in the constructor with a 5
   * second receive timeout, and it stays null if creating it throws.
   */
  private DatagramSocket socket;
  /**
   * Stops onStartCommand from starting workers and observers a second time. It is set true at the
   * end of the first start and false again in onDestroy.
   */
  private Boolean running;

  private UdpSenderTask sendTask;
  private UdpReceiverTask receiveTask;
  private AudioSendThread audioSendTask;

  /**
   * Each executor field also records whether its worker has been started. startServices creates a
   * worker only when its field is null, and stopServices sets the field back to null after
   * shutdown, so a later start creates a new one.
   */
  private ScheduledExecutorService channelRefreshExecutor;
  private ExecutorService sendExecutor;
  private ExecutorService receiveExecutor;
  private ExecutorService audioSendExecutor;
  private ScheduledExecutorService heartbeatExecutor;
  private AudioPlayerThread playerThread;

  private  AudioRecorderThread recorderThread;
  private PacketSender packetSender;
  private AppState appState;

  /**
   * The socket is made when the object is constructed, before onCreate. A SocketException is only
   * logged.
   */
  public ClientService() {
    appState = AppState.getInstance();

    try {
      socket = new DatagramSocket();
      socket.setSoTimeout(5000);
    } catch (SocketException se) {
      Log.e("ClientService", "Caught SocketException while creating clientSocket");
    }
    running = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return super.onBind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Stop observing the app state
    appState.getChannel().removeObservers(this);
    // The observers are removed first, so no lock-state callback can start a recorder while the
    // workers are being torn down.
    appState.getChannelLockState().removeObservers(this);
    appState.getLockRequestState().removeObservers(this);

    // stopRecorderThread blocks until the recorder thread has ended. The socket is closed only
    // after the sender and receiver tasks, which both use it, have been told to stop.
    stopRecorderThread();
    stopServices();
    if (socket != null) {
      socket.close();
    }
    running = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // MainActivity calls startForegroundService on every resume, so repeated calls end here
    // without registering the observers twice.
    if (running) {
      return super.onStartCommand(intent, flags, startId);
    }

    // Open the main activity from the notification.
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity. The request code and the flags are both 0.
    PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CLIENTSERVICECHANNEL")
        .setContentTitle(getText(R.string.service_notification_title))
        .setContentText(getText(R.string.service_notification_text))
        .setSmallIcon(R.drawable.ic_radio_button_unchecked_black_24dp)
        .setContentIntent(pIntent);
    Notification notification = notificationBuilder.build();
    // A service started with startForegroundService is expected to call startForeground soon
    // after. Notification id 1 identifies this ongoing notification.
    startForeground(1, notification);

    // Must come before the observers are registered, because handleLockRequestState uses
    // packetSender, which is created here.
    startServices();

    // The observers are bound to this service's lifecycle, so callbacks arrive on the main thread.
    // Each handler also receives the current value once the service becomes active.
    appState.getChannel().observe(this, userId -> {
      handleChannelChanged(userId);
    });

    appState.getChannelLockState().observe(this, lState -> {
      handleChannelLockState(lState);
    });

    appState.getLockRequestState().observe(this, lrState -> {
      handleLockRequestState(lrState);
    });

    running = true;

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The refresh and the heartbeat run on a new thread so they stay off the main thread that
   * delivers this callback. The recent-channel update below runs at once on the calling thread.
   */
  private void handleChannelChanged(UserId channel) {
    new Thread() {
      public void run() {
        WebServiceClient wsc = new WebServiceClient();
        wsc.refreshChannel();
        HeartbeatSender hs = HeartbeatSender.getInstance();
        hs.sendHeartbeat();
      }
    }.start();
    MutableLiveData<UserId[]> recentChannelsLiveData = appState.getRecentChannels();
    // The list is copied from the array so it can be changed; Arrays.asList on its own would have
    // a fixed size.
    ArrayList<UserId> userIdList = new ArrayList<>(Arrays.asList(recentChannelsLiveData.getValue()));
    ArrayList<UserId> copy = new ArrayList<>(userIdList);
    // The loop walks a copy so that removing from userIdList cannot throw
    // ConcurrentModificationException. Matching uses UserId.equals.
    for (UserId userId : copy) {
      if (userId.equals(channel)) {
        userIdList.remove(userId);
      }
    }
    // Example: the recent list [A, B, C] with channel B becomes [B, A, C], and a new channel D
    // gives [D, A, B, C]. No length limit is applied here.
    userIdList.add(0, channel);
    recentChannelsLiveData.postValue(userIdList.toArray( new UserId[userIdList.size()]));
  }

  /**
   * NONE and LOCKED_BY_OTHER stop any recording. LOCK_ACQUIRED goes through playOutboundChirp,
   * which starts the recorder either after the chirp or at once.
   */
  private void handleChannelLockState(LockState lState) {

    switch (lState) {
      case NONE:
        stopRecorderThread();
        break;

      case LOCK_ACQUIRED:
        playOutboundChirp();
        break;

      case LOCKED_BY_OTHER:
        stopRecorderThread();

        SharedPreferences chirpSettings = PreferenceManager.getDefaultSharedPreferences(this);

        boolean enableChirp =
            chirpSettings.getBoolean(getString(R.string.pref_enable_inbound_chirp_key), true);
        if (enableChirp) {
          int soundEffectVolume =
              chirpSettings.getInt(getString(R.string.pref_sound_effect_volume_key), 100);
          // The stored volume, from 0 to 100, becomes a gain from 0.0 to 1.0; a stored 40 gives
          // 0.4 on both channels.
          float effectVolume = (soundEffectVolume / 100f);
          MediaPlayer player = MediaPlayer.create(this, R.raw.chirp_incoming);
          player.setVolume(effectVolume, effectVolume);
          player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              // The player exists only as a local, so it is released here when playback ends.
              mp.reset();
              mp.release();
            }
          });
          player.start();
        }
        break;

      default:
        break;
    }
  }

  /**
   * packetSender is not null when this runs, because startServices creates it before the observers
   * are registered.
   */
  private void handleLockRequestState(RequestState lrState) {

    switch (lrState) {
      case NONE:
        packetSender.stopSending();
        break;

      case REQUESTED:
        long requestStartTime = System.currentTimeMillis();
        // Sending starts only if the request is still pending 500 ms later. If the button is
        // toggled back to NONE after 300 ms, the check finds NONE and nothing is sent. The null
        // check covers stopServices having run during the delay.
        new Handler().postDelayed(() -> {
          RequestState lrsAfterDelay = appState.getLockRequestState().getValue();
          if (lrsAfterDelay == RequestState.REQUESTED && packetSender != null) {
            packetSender.startSending();
          }
        }, 500);
        break;

      default:
        break;
    }
  }

  /**
   * This path plays the chirp and vibrates, then starts the recorder, but only when no recorder
   * thread is alive. The alive check keeps a second AudioRecorderThread from starting.
   */
  private void playOutboundChirp() {

    // Do nothing while the recorder thread is still running
    if (this.recorderThread != null && this.recorderThread.isAlive()) {
      return;
    }

    // Trigger vibration
    new Thread() {
      public void run() {
        // The 50 ms one-shot vibration runs on its own thread. VibrationEffect needs API 26, and
        // older devices use the duration-only call.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 50 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          v.vibrate(50);
        }
      }
    }.start();

    // Trigger chirp sound effect
    SharedPreferences chirpSettings = PreferenceManager.getDefaultSharedPreferences(this);

    boolean enableChirp = chirpSettings.getBoolean(getString(R.string.pref_enable_outbound_chirp_key), true);
    if (enableChirp) {
      int soundEffectVolume =
          chirpSettings.getInt(getString(R.string.pref_sound_effect_volume_key), 100);
      float effectVolume = (soundEffectVolume / 100f);
      MediaPlayer player = MediaPlayer.create(this, R.raw.chirp_outgoing);
      // Playback starts 100 ms into the outgoing chirp sound.
      player.seekTo(100);
      player.setVolume(effectVolume, effectVolume);
      player.setOnCompletionListener(new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.reset();
          mp.release();
          // Recording begins only after the chirp finishes, if the lock is still held. With the
          // chirp disabled, it begins at once.
          if (appState.getChannelLockState().getValue() == LockState.LOCK_ACQUIRED) {
            startRecorderThread();
          }
        }
      });
      player.start();
    } else {
      startRecorderThread();
    }
  }

  /**
   * startRecording is called before the thread starts. The field is replaced without stopping any
   * earlier thread, so callers check isAlive or call stopRecorderThread first.
   */
  private void startRecorderThread() {

    recorderThread = new AudioRecorderThread();
    recorderThread.startRecording();
    recorderThread.start();
  }

  /**
   * Each worker is created only when its field is null, so calling this again leaves running
   * workers untouched. The channel refresh runs at once and then every 60 seconds, and the
   * heartbeat runs at once and then every 5 seconds. The UDP sender, the UDP receiver and the
   * audio sender each get a single-thread pool of their own, so one long-running task cannot hold
   * up another.
   */
  private void startServices() {
    // Refresh the channel every 60 seconds
    if (this.channelRefreshExecutor == null) {
      this.channelRefreshExecutor = Executors.newSingleThreadScheduledExecutor();
      this.channelRefreshExecutor.scheduleAtFixedRate(new ChannelRefreshTask(), 0, 60, TimeUnit.SECONDS);
    }

    // Start a thread to send outbound UDP packets
    if (this.sendExecutor == null) {
      this.sendExecutor = Executors.newFixedThreadPool(1);
      this.sendTask = new UdpSenderTask(socket);
      this.sendExecutor.execute(this.sendTask);
    }

    // Start a thread to listen to incoming UDP packets
    if (this.receiveExecutor == null) {
      this.receiveExecutor = Executors.newFixedThreadPool(1);
      this.receiveTask = new UdpReceiverTask(socket);
      this.receiveExecutor.execute(this.receiveTask);
    }

    // Start the audio send thread
    if (this.audioSendExecutor == null) {
      this.audioSendExecutor = Executors.newFixedThreadPool(1);
      this.audioSendTask = new AudioSendThread();
      this.audioSendExecutor.execute(this.audioSendTask);
    }

    // Send a heartbeat every 5 seconds
    if (this.heartbeatExecutor == null) {
      this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
      this.heartbeatExecutor.scheduleAtFixedRate(new HeartbeatTask(), 0, 5, TimeUnit.SECONDS);
    }

    // Start playback loop
    if (this.playerThread == null) {
      this.playerThread = new AudioPlayerThread();
      this.playerThread.start();
    }

    // Create the lock packet sender
    if (this.packetSender == null) {
      this.packetSender = new PacketSender();
    }
  }

  /**
   * After stopRecording, this polls every 100 ms until the thread has ended, which blocks the
   * caller. That caller is the main thread when this runs from an observer or from onDestroy. An
   * interrupt is swallowed and the wait goes on. The field is set to null so that
   * playOutboundChirp can start a new recorder.
   */
  private void stopRecorderThread() {

    if (this.recorderThread != null) {

      this.recorderThread.stopRecording();
      while (this.recorderThread.isAlive()) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Interruption is ignored while waiting
        }
      }
      this.recorderThread = null;
    }
  }

  /**
   * Each long-running task is told to stop before its executor is shut down, because shutdown does
   * not interrupt a running task. On the scheduled executors, shutdown also cancels the periodic
   * runs. Every field is set to null so that a later startServices builds fresh workers.
   */
  private void stopServices() {
    if (this.channelRefreshExecutor != null) {
      this.channelRefreshExecutor.shutdown();
      this.channelRefreshExecutor = null;
    }
    // Stop the thread for outgoing UDP packets
    if (this.sendExecutor != null) {
      this.sendTask.stop();

      this.sendExecutor.shutdown();
      this.sendExecutor = null;
    }

    // Stop the thread that processes incoming UDP packets
    if (this.receiveExecutor != null) {
      this.receiveTask.stop();

      this.receiveExecutor.shutdown();
      this.receiveExecutor = null;
    }

    // Stop the audio send thread
    if (this.audioSendExecutor != null) {
      this.audioSendTask.requestStop();

      this.audioSendExecutor.shutdown();
      this.audioSendExecutor = null;
    }

    // Stop the heartbeat task
    if (this.heartbeatExecutor != null) {
      this.heartbeatExecutor.shutdown();
      this.heartbeatExecutor = null;
    }

    // Stop playback thread
    if (this.playerThread != null) {
      this.playerThread.stopPlayback();
      this.playerThread = null;
    }

    // Stop the lock packet sender
    if (this.packetSender != null) {
      this.packetSender.stopSending();
      this.packetSender = null;
    }
  }
}
