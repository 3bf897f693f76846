/*
 * Receives datagrams in a loop and dispatches each on its first byte to the heartbeat, lock
 * acknowledgement, audio or lock handler. The handlers compare ids in the packet with the current
 * channel's user number and this device's random id. They then update the shared lock state and
 * the ServerConfig flags, ttl and local id, and queue audio payloads for playback. Audio fields
 * are read big-endian and all other fields little-endian. The loop checks the stop flag only
 * between receives.
 */
package com.nordador.twoway.android.network2;

import android.util.Log;

import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.RequestState;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.state.AppState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

public class UdpReceiverTask implements Runnable {

    private final DatagramSocket socket;
    private final BlockingQueue<byte[]> audioQueue;
    private final ServerConfig config;
    private volatile Boolean stopped = false;
    private AppState state = AppState.getInstance();

    public UdpReceiverTask(DatagramSocket socket) {
        this.socket = socket;
        this.audioQueue = QueueHub.getInstance().getPlaybackQueue();
        this.config = ServerConfig.getInstance();
    }

    /**
     * Audio layout: sender flags at byte 1, receiving channel at bytes 6-9, payload length at
     * bytes 10-13, payload from byte 14. Offsets index the receive buffer, which the packet fills
     * from position 0.
     */
    private void handleAudio(DatagramPacket packet) {
        byte[] clientArray = packet.getData();

        if (packet.getLength() <= 14) {
            Log.e("UDPClientReceiverTask", "Not enough bytes in audio packet");
            return;
        }

        // The packet exists but it isn't for us.
        int receiver = ByteBuffer.wrap(clientArray, 6, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        if (receiver != getChannelNumber()) return;

        byte fromFlags = (clientArray[1]);
        int flags = config.getFlags();
        // A sender flag above the stored one, or more than 128 below it, means another talker. For
        // example, stored 10 with incoming 11 or -120 marks the channel LOCKED_BY_OTHER, and the
        // stored flags follow the packet only on that transition.
        if (fromFlags > flags || fromFlags < flags - 128) {
            if (state.getChannelLockState().getValue() != LockState.LOCKED_BY_OTHER) {
                state.getChannelLockState().postValue(LockState.LOCKED_BY_OTHER);
                config.setFlags(fromFlags);
            }
        }

        // Only an exact length match is queued: a 38-byte payload needs a 52-byte packet, and any
        // surplus or shortfall drops the whole packet.
        int audioByteLength = ByteBuffer.wrap(clientArray, 10, 4).order(ByteOrder.BIG_ENDIAN).getInt();

        // The audio data follows a 14 byte header.
        if (packet.getLength() == audioByteLength + 14) {
            byte[] audioData = new byte[audioByteLength];
            System.arraycopy(clientArray, 14, audioData, 0, audioByteLength);
            audioQueue.offer(audioData);
        } else {
            Log.e("UDPClientReceiverTask", "audioByteLength too long!");
        }
    }

    private int getChannelNumber() {
        return state.getChannel().getValue().getUserNumber();
    }

    /**
     * Lock layout: state at byte 1 (1 locks, 0 releases), flags at byte 2, channel at bytes 3-6,
     * holder's random id at bytes 7-10. Flags are stored before the channel check, so lock packets
     * for other channels still update them.
     */
    private void handleLock(DatagramPacket packet) {
        byte[] receivePacketArray = packet.getData();
        int newState = (receivePacketArray[1]);
        config.setFlags((receivePacketArray[2]));

        int id = ByteBuffer.wrap(receivePacketArray, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (id != getChannelNumber()) return;
        int lockCallsign = ByteBuffer.wrap(receivePacketArray, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // A packet carrying this device's own random id changes nothing, and state values other
        // than 0 or 1 are ignored.
        if (lockCallsign != state.getRandomId() && newState == 1) {
            state.getChannelLockState().postValue(LockState.LOCKED_BY_OTHER);
        } else {
            if (lockCallsign != state.getRandomId() && newState == 0) {
                if (state.getChannelLockState().getValue() == LockState.LOCKED_BY_OTHER) {
                    state.getChannelLockState().postValue(LockState.NONE);
                }
            }
        }
    }

    /**
     * Acknowledgement layout, exactly 17 bytes: channel at 1-4, local id at 5-8, timestamp at
     * 9-16, and the timestamp must equal the one kept in config. The lock is taken only while a
     * request is pending. The stored local id is what AudioSendThread writes into audio headers.
     */
    private void handleLockAck(DatagramPacket packet) {
        byte[] receivePacketArray = packet.getData();
        if (packet.getLength() != 17) return;
        int id = ByteBuffer.wrap(receivePacketArray, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int localId = ByteBuffer.wrap(receivePacketArray, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        long receivedTimestamp = ByteBuffer.wrap(receivePacketArray, 9, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (id != getChannelNumber() || receivedTimestamp != config.getTimestamp()) return;

        if (state.getChannelLockState().getValue() != LockState.LOCK_ACQUIRED
                && state.getLockRequestState().getValue() == RequestState.REQUESTED
                && getChannelNumber() == id) {

            state.getChannelLockState().postValue(LockState.LOCK_ACQUIRED);
            config.setLocalId(localId);
        }
    }

    private void handleHeartbeat(DatagramPacket packet) {
        byte[] receivePacketArray = packet.getData();
        final byte ttl = (receivePacketArray[1]);

        // Only heartbeats with a higher ttl than the stored one, or any heartbeat while the
        // stored ttl is -127, are evaluated.
        if (ttl > config.getTtl() || config.getTtl() == -127) {
            int flags = (receivePacketArray[2]);
            int idInHeartbeat = ByteBuffer.wrap(receivePacketArray, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            long then = ByteBuffer.wrap(receivePacketArray, 7, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            long now = System.currentTimeMillis();
            long delta = now - then;
            // A heartbeat acts only if it is for this channel and less than 1000 ms older than the
            // local clock; a timestamp ahead of the clock gives a negative delta and passes.
            if (getChannelNumber() == idInHeartbeat) {
                if (delta < 1000) {
                    // Bit 0 clear releases a lock held by someone else.
                    if ((flags >> 0 & 1) == 0) {
                        if (state.getChannelLockState().getValue() == LockState.LOCKED_BY_OTHER) {
                            state.getChannelLockState().postValue(LockState.NONE);
                        }
                    }
                    // Bit 1 clear ends a lock this device has acquired.
                    if ((flags >> 1 & 1) == 0
                            && state.getChannelLockState().getValue() == LockState.LOCK_ACQUIRED) {
                        state.getChannelLockState().postValue(LockState.NONE);
                    }

                }
            }
        }
        // The stored ttl always becomes the last heartbeat's, so the gate compares against the
        // previous heartbeat, not the highest one. For example, with 5 stored, 3 is skipped but
        // stored, and then 4 is evaluated.
        config.setTtl(ttl);
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {

        while (!stopped) {
            try {
                // A fresh buffer is used for each receive; an unknown type byte falls through the
                // switch and the packet is dropped.
                byte[] receiveData = new byte[512];
                DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                socket.receive(packet);
                switch (receiveData[0]) {
                    case 0x00:
                        handleHeartbeat(packet);
                        break;
                    case 0x01:
                        handleLockAck(packet);
                        break;
                    case 0x02:
                        handleAudio(packet);
                        break;
                    case 0x03:
                        handleLock(packet);
                        break;
                }
            } catch (SocketTimeoutException ignored) {
                // Timing out on the receive call is normal so we can keep looping back around
                // and checking the socket for incoming packets.
            } catch (IOException e) {
                Log.e("UDPClientReceiverTask", "Caught IOException while receiving a packet: ", e);
            } catch (Exception e) {
                Log.e("UDPClientReceiverTask", "Caught exception: ", e);
            }
        }
    }
}
