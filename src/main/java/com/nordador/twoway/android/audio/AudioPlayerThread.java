/*
 * Background thread that plays received audio. It takes encoded packets from the shared playback
 * queue, decodes each one with the iLBC codec into 16-bit mono PCM at 8000 Hz, and writes the
 * result to a streaming AudioTrack. The track starts when audio arrives and stops after a 250 ms
 * gap. stopPlayback ends the loop, and the track is then released.
 */
package com.nordador.twoway.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.googlecode.androidilbc.Codec;
import com.nordador.twoway.android.model.QueueHub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayerThread extends Thread {
    /**
     * Volatile so that a stopPlayback call from another thread is seen by the run loop. playing
     * tracks whether the AudioTrack is currently started.
     */
    private volatile Boolean stopped = false, playing = false;
    private BlockingQueue<byte[]> incomingQueue;

    public AudioPlayerThread() {
        super();
        // The queue is fetched from the QueueHub singleton, so it is the same queue that producers
        // fill.
        incomingQueue = QueueHub.getInstance().getPlaybackQueue();
    }

    public void stopPlayback() {
        stopped = true;
    }

    @Override
    public void run() {
        this.setPriority(Thread.MAX_PRIORITY);
        // 8000 Hz, mono, 16-bit PCM, matching the format the recorder captures. The buffer is the
        // platform minimum for stream mode.
        int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        player.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

        // Scratch output buffer of 2048 bytes. Each decoded packet must fit in it, because decode
        // writes from offset 0.
        byte[] rawAudio = new byte[2048];
        Codec codec = Codec.instance();
        while (!stopped) {
            try {
                // The 250 ms timeout bounds how long the loop can go without checking stopped, and
                // a null result signals a gap in the incoming audio.
                byte[] incoming = incomingQueue.poll(250, TimeUnit.MILLISECONDS);
                // If a packet is available, unwrap the contained
                // audio, and write it to the AudioTrack object
                // to be played
                if (incoming != null) {
                    int decoded = codec.decode(incoming, 0, incoming.length, rawAudio, 0);
                    player.write(rawAudio, 0, decoded);
                    // Playback begins only after the first decoded chunk is already in the track.
                    // The 100 ms pause before play() happens only on this first chunk after an
                    // idle period.
                    if (!playing) {
                        Thread.sleep(100);
                        player.play();
                        playing = true;
                    }
                } else {
                    // A poll that times out stops a running track. The next packet then goes
                    // through the start path above again, including the 100 ms pause.
                    if (playing) {
                        player.stop();
                        playing = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Runs only after the loop exits, so the track is released once, on the thread that used
        // it.
        player.release();
    }
}
