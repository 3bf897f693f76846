/*
 * Runnable that sends one heartbeat through the shared HeartbeatSender each run.
 */
package com.nordador.twoway.android.network2;

public class HeartbeatTask implements Runnable {

    @Override
    public void run() {
        HeartbeatSender.getInstance().sendHeartbeat();
    }
}
