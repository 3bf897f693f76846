/*
 * Microphone capture thread. It reads 16-bit mono PCM at 8000 Hz from AudioRecord and pushes each
 * non-empty read, trimmed to its length, onto the shared record queue. About every 250 ms it
 * checks the channel lock in AppState and ends capture once the lock is no longer LOCK_ACQUIRED;
 * stopRecording also ends it. startRecording must be called before the thread runs, or the loop is
 * skipped and the recorder is stopped right after it starts.
 */
package com.nordador.twoway.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.state.AppState;

import java.util.concurrent.BlockingQueue;

public class AudioRecorderThread extends Thread {

    /**
     * Starts false, and run() checks it before its first read. If the thread starts before
     * startRecording(), it exits without capturing.
     */
    private volatile boolean recording = false;

    private final AppState sessionState = AppState.getInstance();

    public AudioRecorderThread() {
        super();
        this.setPriority(Thread.MAX_PRIORITY);
    }

    public void stopRecording() {
        recording = false;
    }
    public void startRecording() {
        recording = true;
    }

    @Override
    public void run() {
        AudioRecord recorder = null;
        try {

            // The read chunk size is the playback minimum for the same format. The AudioRecord
            // gets ten times that as its internal buffer, so it has room to spare while each chunk
            // is queued.
            int bufferSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            byte[] recordedAudio = new byte[bufferSize];
            recorder = new AudioRecord(AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);

                recorder.startRecording();

            BlockingQueue<byte[]> recordQueue = QueueHub.getInstance().getRecordQueue();

            while (recording) {
                // The timer resets on each outer pass, so the lock is checked about every 250 ms
                // of reading.
                long start = System.currentTimeMillis();
                while (recording) {
                    int read = recorder.read(recordedAudio, 0, recordedAudio.length);
                    if (read > 0) {
                        // Copies only the bytes actually read. Each queue element therefore has
                        // exactly the captured length, and recordedAudio can be reused for the
                        // next read.
                        byte[] audioToSend = new byte[read];
                        System.arraycopy(recordedAudio, 0, audioToSend, 0, read);
                        // offer does not block. On a full 1024-slot ArrayBlockingQueue it returns
                        // false and the chunk is dropped.
                        recordQueue.offer(audioToSend);
                    }
                    long elapsed = System.currentTimeMillis() - start;
                    // Every 250 ms, stop recording if the channel lock is no longer held.
                    if (elapsed > 250) {
                        if (sessionState.getChannelLockState().getValue() != LockState.LOCK_ACQUIRED) {
                            recording = false;
                        }
                        break;
                    }
                }
            }
            recorder.stop();
            recorder.release();

        } catch (Exception e) {
            // On failure the recorder is released without stop(). It is null if construction
            // itself threw.
            Log.e("AudioRecorderWorker", "Caught exception: ", e);
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
