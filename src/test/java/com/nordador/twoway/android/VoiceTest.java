/*
 * Runs the audio path through the app's own threads. AudioSendThread takes PCM from QueueHub's
 * record queue and puts datagrams on its datagram queue, AudioPlayerThread decodes the playback
 * queue to an AudioTrack, and AudioRecorderThread fills the record queue. The last two tests drive
 * ClientService by setting the channel lock state and check its private recorderThread field by
 * reflection. The queues are shared between the test and the threads, so every wait polls with a
 * timeout.
 */
package com.nordador.twoway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.googlecode.androidilbc.Codec;
import com.nordador.twoway.android.audio.AudioPlayerThread;
import com.nordador.twoway.android.audio.AudioRecorderThread;
import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.network2.AudioSendThread;
import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.androidvk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Send voice and hear voice, through the app's own audio threads. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void recordedPcmLeavesAsAudioPacketsInWholeFrames() throws Exception {
        // The sender reads channel, relay address and local id from the singletons, so these are
        // set before it starts.
        AppState.getInstance().getChannel().setValue(new UserId(42));
        ServerConfig.getInstance().setServerAddress(InetAddress.getLoopbackAddress());
        ServerConfig.getInstance().setLocalId(7);
        BlockingQueue<byte[]> record = QueueHub.getInstance().getRecordQueue();
        BlockingQueue<DatagramPacket> send = QueueHub.getInstance().getDatagramQueue();
        AudioSendThread sender = new AudioSendThread();
        sender.start();

        // 1000 bytes of PCM hold two whole 480-byte frames, with 40 bytes left over.
        record.offer(new byte[1000]);
        byte[] packet = send.poll(5, TimeUnit.SECONDS).getData();
        // Header as read here: type 2, channel 42 at byte 1, the random id at 5, local id 7 at 9,
        // payload length at 13, frames from 17.
        assertEquals(2, packet[0]);
        ByteBuffer header = ByteBuffer.wrap(packet);
        assertEquals(42, header.getInt(1));
        assertEquals((int) AppState.getInstance().getRandomId(), header.getInt(5));
        assertEquals(7, header.getInt(9));
        assertEquals(100, header.getInt(13));
        // The 100 bytes are two 50-byte frames and decode back to 960 bytes of PCM.
        assertEquals(960, Codec.instance().decode(packet, 17, 100, new byte[2048], 0));

        // The 40 bytes left over plus 920 make 960, two frames again, so the remainder carries
        // over to the next offer.
        record.offer(new byte[920]);
        assertEquals(100, ByteBuffer.wrap(send.poll(5, TimeUnit.SECONDS).getData()).getInt(13));
        record.offer(new byte[1000]);
        send.poll(5, TimeUnit.SECONDS);
        // After 1.5 s with nothing offered, the 40 leftover bytes are expected to be gone, so 920
        // bytes give a single frame of 50 bytes.
        Thread.sleep(1500);
        record.offer(new byte[920]);
        assertEquals(50, ByteBuffer.wrap(send.poll(5, TimeUnit.SECONDS).getData()).getInt(13));
        sender.requestStop();
    }

    @Test
    public void playedQueueIsDecodedToTheAudioTrack() throws Exception {
        AtomicInteger played = new AtomicInteger();
        AudioTrack[] track = new AudioTrack[1];
        // The listener keeps the track and counts the PCM bytes written to it.
        ShadowAudioTrack.addAudioDataListener((playing, audio, format) -> {
            track[0] = playing;
            played.addAndGet(audio.length);
        });
        AudioPlayerThread player = new AudioPlayerThread();
        player.start();
        byte[] frames = new byte[100];
        // 960 bytes of silence encode to two 50-byte frames that fill the 100-byte array.
        Codec.instance().encode(new byte[960], 0, 960, frames, 0);
        QueueHub.getInstance().getPlaybackQueue().offer(frames);
        // All 960 decoded bytes must be written before playback is stopped.
        Harness.await(() -> played.get() == 960);
        player.stopPlayback();
        player.join(5000);
        // Once the thread has ended, its track must be in STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());
    }

    @Test
    public void recorderStopsWhenTheLockIsNotHeld() throws Exception {
        AudioRecorderThread recorder = new AudioRecorderThread();
        // The test arms recording before the thread starts; the thread must then put PCM on the
        // record queue.
        recorder.startRecording();
        recorder.start();
        assertNotNull(QueueHub.getInstance().getRecordQueue().poll(5, TimeUnit.SECONDS));
        // No lock is held in this test; moving the clock 300 ms must let the thread end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        recorder.join(5000);
        assertFalse(recorder.isAlive());
    }

    @Test
    public void lockAcquiredVibratesAndRecordsAtOnceWithOutboundChirpOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the outbound chirp preference off; commit writes it before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enable_outbound_chirp_key), false).commit();
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        service.startCommand(0, 1);
        Field recorder = ClientService.class.getDeclaredField("recorderThread");
        recorder.setAccessible(true);

        AppState.getInstance().getChannelLockState().setValue(LockState.LOCK_ACQUIRED);
        // With the chirp off, the recorder thread must be running straight after the lock is
        // acquired, without idling the looper.
        assertTrue(((Thread) recorder.get(service.get())).isAlive());
        // A 50 ms vibration must follow the acquired lock.
        Harness.await(() -> shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() == 50);
        AppState.getInstance().getChannelLockState().setValue(LockState.NONE);
        // Losing the lock must clear the field.
        assertNull(recorder.get(service.get()));

        ServerConfig.getInstance().setTimestamp(1L);
        AppState.getInstance().getChannelLockState().setValue(LockState.LOCK_ACQUIRED);
        Thread recording = (Thread) recorder.get(service.get());
        // Destroying the service must end the recorder thread it left running.
        service.destroy();
        assertFalse(recording.isAlive());
    }

    @Test
    public void lockLostDuringOutboundChirpStartsNoRecording() throws Exception {
        ServiceController<ClientService> service = Robolectric.buildService(ClientService.class).create();
        service.startCommand(0, 1);
        // Acquires and loses the lock at once, with the chirp preference left untouched; after a
        // second of looper time no recorder may exist.
        AppState.getInstance().getChannelLockState().setValue(LockState.LOCK_ACQUIRED);
        AppState.getInstance().getChannelLockState().setValue(LockState.NONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Field recorder = ClientService.class.getDeclaredField("recorderThread");
        recorder.setAccessible(true);
        assertNull(recorder.get(service.get()));
        service.destroy();
    }
}
