/*
 * Drains the shared datagram queue onto the given socket until stopped, sending the heartbeat and
 * audio packets queued by other code.
 */
package com.nordador.twoway.android.network2;

import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class UdpSenderTask implements Runnable {

    private final BlockingQueue<DatagramPacket> sendQueue;
    private final DatagramSocket socket;
    private volatile Boolean stopped = false;

    public UdpSenderTask(DatagramSocket socket) {
        this.sendQueue = QueueHub.getInstance().getDatagramQueue();
        this.socket = socket;
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {

        ServerConfig config = ServerConfig.getInstance();

        while (!stopped) {
            try {
                DatagramPacket packet = null;
                try {
                    // The 15-second poll bounds how long a stop request can go unseen, and an
                    // interrupt is swallowed so the loop keeps running.
                    packet = sendQueue.poll(15, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // Packets taken while the config is disabled, or without an address, are discarded
                // rather than requeued, and send failures are dropped silently.
                if (packet != null && config.isEnabled()) {
                    try {
                        if (packet.getAddress() != null) {
                            socket.send(packet);
                        }
                    } catch (IOException ignored) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
