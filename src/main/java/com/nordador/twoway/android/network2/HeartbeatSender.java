/*
 * Builds heartbeat datagrams and queues them on the shared datagram queue, which UdpSenderTask
 * drains onto the socket. One lazily created instance keeps the queue reference. Each
 * sendHeartbeat call reads the server address, port, channel id bytes and random id bytes from the
 * global config and app state at that moment. Nothing is queued until a server address is set and
 * the user number is non-negative.
 */
package com.nordador.twoway.android.network2;

import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.state.AppState;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class HeartbeatSender {

    private static HeartbeatSender instance;
    private final BlockingQueue<DatagramPacket> sendQueue;
    private AppState state = AppState.getInstance();

    private HeartbeatSender() {
        this.sendQueue = QueueHub.getInstance().getDatagramQueue();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized HeartbeatSender getInstance() {
        if (instance == null) {
            instance = new HeartbeatSender();
        }
        return instance;
    }

    public void sendHeartbeat() {

        // If we don't know where to send the packets or have no valid user number, abort immediately
        if (ServerConfig.getInstance().getServerAddress() == null) return;
        if (AppState.getInstance().getChannel().getValue().getUserNumber() < 0) return;

        // Layout: type 0x00 at byte 0, random id at bytes 1-4, channel id at bytes 5-8, and epoch
        // millis at bytes 9-16, big-endian by ByteBuffer default.
        byte[] sendData = new byte[17];
        sendData[0] = 0x00;

        ByteBuffer heartbeatTimeByteBuffer = ByteBuffer.allocate(8);
        heartbeatTimeByteBuffer.putLong(System.currentTimeMillis());
        byte[] epochMillisArray = heartbeatTimeByteBuffer.array();

        // Copy in the callsign...
        System.arraycopy(state.getRandomIdBytes(), 0, sendData, 1, 4);
        // Copy in the user ID...
        System.arraycopy(state.getChannel().getValue().getIdBytes(), 0, sendData, 5, 4);
        // Copy in the epoch millis...
        System.arraycopy(epochMillisArray, 0, sendData, 9, 8);

        DatagramPacket packet = new DatagramPacket(sendData, sendData.length, ServerConfig.getInstance().getServerAddress(), ServerConfig.getInstance().getPort());
        // offer does not block; if a bounded queue is full, this heartbeat is dropped.
        sendQueue.offer(packet);
    }
}
