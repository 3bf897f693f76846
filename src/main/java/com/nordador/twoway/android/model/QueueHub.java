/*
 * Lazily created process-wide singleton that owns the three queues linking the worker threads. The
 * recorder fills the record queue, the player drains the playback queue, and PacketSender offers
 * DatagramPackets to the datagram queue. Getters return the same queue objects on every call, so
 * all threads share them.
 */
package com.nordador.twoway.android.model;

import java.net.DatagramPacket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class QueueHub {

    private static QueueHub instance;
    /**
     * Each queue is bounded at 1024 elements. Producers here use offer, which drops an element
     * instead of blocking when the queue is full.
     */
    private final BlockingQueue<byte[]> playbackQueue = new ArrayBlockingQueue<>(1024);
    private final BlockingQueue<byte[]> recordQueue = new ArrayBlockingQueue<>(1024);
    private final BlockingQueue<DatagramPacket> datagramQueue = new ArrayBlockingQueue<>(1024);

    private QueueHub() { }

    /**
     * synchronized so that two threads calling this at the same time cannot create two instances.
     */
    public static synchronized QueueHub getInstance() {
        if (instance == null) {
            instance = new QueueHub();
        }
        return instance;
    }

    public BlockingQueue<byte[]> getPlaybackQueue() {
        return playbackQueue;
    }

    public BlockingQueue<byte[]> getRecordQueue() {
        return recordQueue;
    }

    public BlockingQueue<DatagramPacket> getDatagramQueue() {
        return datagramQueue;
    }
}
