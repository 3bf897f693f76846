package com.nordador.twoway.android.network2;

import com.googlecode.androidilbc.Codec;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.state.AppState;

import org.apache.commons.lang3.ArrayUtils;

import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Turns recorded PCM into audio packets. Bytes are taken from the record queue, encoded in whole
 * 480-byte frames, and the result goes on the shared datagram queue with a 17-byte header.
 */
public class AudioSendThread extends Thread {
    private volatile boolean stopRequested = false;
    private AppState state = AppState.getInstance();

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);

        final BlockingQueue<byte[]> recordQueue = QueueHub.getInstance().getRecordQueue();
        final BlockingQueue<DatagramPacket> sendQueue = QueueHub.getInstance().getDatagramQueue();
        final ServerConfig config = ServerConfig.getInstance();

        // The encoder is only handed whole multiples of 480 PCM bytes; whatever is left over is
        // kept for the next round.
        Codec codec = Codec.instance();
        final int inDecoded = 480;
        // The encoder writes into this reused buffer, and the bytes are copied into the packet
        // before the next encode overwrites them.
        final byte[] encoded = new byte[500];
        byte[] pcmRecordBuffer = null;
        // Reused for every 4-byte field. ByteBuffer writes big-endian by default, so the header
        // integers go out most significant byte first.
        ByteBuffer intBuffer = ByteBuffer.allocate(4);

        while (!stopRequested) {
            byte[] inputShortsArray = null;
            try {
    /*******************************************************************************
     *  1. Get data out of the queue, if it's available, or time out. Prepare an array of bytes
     *     to be fed to the encoder.
     ******************************************************************************/
                byte[] queueShortsArray = recordQueue.poll(1000, TimeUnit.MILLISECONDS);
                // If the queue timed out, drop the leftover bytes and wait until it does contain
                // some data.
                if (queueShortsArray == null) {
                    pcmRecordBuffer = null;
                    continue;
                }

                // We'll need the data from the queue in the 'remainder' variables on the next
                // iteration so we have to accumulate in the remainder variables.
                pcmRecordBuffer = ArrayUtils.addAll(pcmRecordBuffer, queueShortsArray);
                // Use the buffer from the last time and whatever data is available now from the queue
                // to create a main array that is a multiple of the number we can give to the audio
                // encoder.
                int audioFrameCount = (pcmRecordBuffer.length / inDecoded);
                // For example, 1000 accumulated bytes give 2 frames: 960 bytes are encoded now and
                // 40 bytes are carried into the next round.
                int audioSampleCount = audioFrameCount * inDecoded;
                inputShortsArray = ArrayUtils.subarray(pcmRecordBuffer, 0, audioSampleCount);
                // In the remainder array, we keep track of the known number of left over bytes that
                // are not a multiple of the number the audio encoder will give.
                pcmRecordBuffer = ArrayUtils.subarray(pcmRecordBuffer, audioSampleCount, pcmRecordBuffer.length);

            } catch (Exception timeout) {
                // An interrupted poll also lands here, and the loop goes back to check
                // stopRequested.
                continue;
            }

    /*******************************************************************************
     *  2. PCM -> Encoded
     ******************************************************************************/
            // If encoding or queueing fails, this chunk is dropped and the loop goes on.
            try {
                int byteCount = codec.encode(inputShortsArray,
                        0, inputShortsArray.length,
                        encoded, 0);

                // The header is 17 bytes: a type byte, then channel id, callsign, local id and
                // payload length at 4 bytes each. A 38-byte encoding makes a 55-byte packet.
                byte[] sendData = new byte[byteCount + 17];
                // Type 0x02 is the value UdpReceiverTask dispatches to its audio handler.
                sendData[0] = 0x02;

                // Channel user id: 4 bytes
                System.arraycopy(state.getChannel().getValue().getIdBytes(), 0, sendData, 1, 4);
                // Callsign: 4 bytes
                System.arraycopy(state.getRandomIdBytes(), 0, sendData, 5, 4);
                // Local id: 4 bytes
                ((Buffer) intBuffer).clear(); intBuffer.putInt(config.getLocalId());
                // clear() resets the position so putInt writes at index 0 again. Without it the
                // second putInt would overflow the 4-byte buffer.
                System.arraycopy(intBuffer.array(), 0, sendData, 9, 4);

                // Length byteCount: 4 bytes
                ((Buffer) intBuffer).clear(); intBuffer.putInt(byteCount);
                System.arraycopy(intBuffer.array(), 0, sendData, 13, 4);
                // And, finally, the data: byteCount length
                System.arraycopy(encoded, 0, sendData, 17, byteCount);

                // offer does not block. If the queue is full, this packet is dropped.
                sendQueue.offer(new DatagramPacket(sendData, sendData.length,
                        ServerConfig.getInstance().getServerAddress(), ServerConfig.getInstance().getPort()));
            } catch (Exception ignored) { }
        }
    }
}
