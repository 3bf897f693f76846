/*
 * Builds 18-byte control datagrams and queues them on the shared datagram queue for sending.
 * startSending stamps the current time into ServerConfig and schedules a no-lock packet every
 * second. stopSending cancels that schedule and, if the channel lock was held, queues one final
 * lock packet and resets the lock state to NONE. Packets carry the session's random id, the
 * current channel's id bytes and the shared timestamp.
 */
package com.nordador.twoway.android.network;

import com.nordador.twoway.android.model.LockState;
import com.nordador.twoway.android.model.QueueHub;
import com.nordador.twoway.android.model.ServerConfig;
import com.nordador.twoway.android.model.UserId;
import com.nordador.twoway.android.state.AppState;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PacketSender {

    /**
     * Static, so the schedule handle belongs to the class rather than to one PacketSender.
     */
    private static ScheduledFuture scheduledTask;
    private AppState session = AppState.getInstance();
    /**
     * A single worker thread, so periodic packets are built one at a time.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    /**
     * Byte layout: 0 is the version (1), 1–4 the random id, 5–8 the channel's user id, 9–16 the
     * big-endian timestamp, and 17 the flag. The flag is 1 while the lock is held and 2 otherwise.
     */
    private DatagramPacket buildLockPacket() {
        ServerConfig config = ServerConfig.getInstance();
        byte[] data = new byte[18];

        // Packet version  (1 octet)
        data[0] = 1;

        // Random Id  (4 octets)
        System.arraycopy(session.getRandomIdBytes(), 0, data, 1, 4);

        // User Id  (4 octets)
        UserId userId = session.getChannel().getValue();
        System.arraycopy(userId.getIdBytes(), 0, data, 5, 4);

        // Timestamp  (8 octets)
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(config.getTimestamp());
        System.arraycopy(buffer.array(), 0, data, 9, 8);

        // Flags  (1 octet)
        data[17] = 2;
        if (session.getChannelLockState().getValue() == LockState.LOCK_ACQUIRED) data[17] = 1;

        DatagramPacket packet = new DatagramPacket(data, data.length,
                ServerConfig.getInstance().getServerAddress(), ServerConfig.getInstance().getPort());
        return packet;
    }

    /**
     * Same 18-byte layout as the lock packet, but the flag is always 0.
     */
    private DatagramPacket buildNoLockPacket() {
        ServerConfig config = ServerConfig.getInstance();
        byte[] data = new byte[18];

        // Packet version  (1 octet)
        data[0] = 1;

        // Random Id  (4 octets)
        System.arraycopy(session.getRandomIdBytes(), 0, data, 1, 4);

        // User Id  (4 octets)
        UserId userId = session.getChannel().getValue();
        System.arraycopy(userId.getIdBytes(), 0, data, 5, 4);

        // Timestamp  (8 octets)
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(config.getTimestamp());
        System.arraycopy(buffer.array(), 0, data, 9, 8);

        // Flags (1 octet)
        data[17] = 0;

        DatagramPacket packet = new DatagramPacket(data, data.length,
                ServerConfig.getInstance().getServerAddress(), ServerConfig.getInstance().getPort());
        return packet;
    }

    /**
     * Cancelling with false lets a packet build that is already running finish. The lock packet is
     * built before the state is reset, so it carries flag 1, and only then does the state become
     * NONE.
     */
    public void stopSending() {
        // Cancel the regular NOLOCK message
        synchronized (this) {
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
        // If the lock was held, send a lock packet and reset the lock state.
        if (session.getChannelLockState().getValue() == LockState.LOCK_ACQUIRED) {
            DatagramPacket packet = buildLockPacket();
            QueueHub.getInstance().getDatagramQueue().offer(packet);
            session.getChannelLockState().setValue(LockState.NONE);
        }
    }

    /**
     * The timestamp is refreshed on every call, even if a schedule already exists. An initial
     * delay of 0 sends the first no-lock packet at once, then one each second, and a second call
     * adds no extra schedule while one is active.
     */
    public void startSending() {
        // Set the timestamp to now.
        ServerConfig.getInstance().setTimestamp(System.currentTimeMillis());
        synchronized (this) {
            if (scheduledTask == null) {
                scheduledTask = scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        DatagramPacket packet = buildNoLockPacket();
                        QueueHub.getInstance().getDatagramQueue().offer(packet);
                    }
                }, 0L, 1L, TimeUnit.SECONDS);
            }
        }
    }
}
