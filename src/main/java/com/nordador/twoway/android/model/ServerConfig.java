/*
 * Lazily created singleton holding the settings used to build and address outgoing packets.
 * PacketSender reads the timestamp, server address and port from it. Values are plain fields with
 * no locking, and setters overwrite them in place.
 */
package com.nordador.twoway.android.model;

import java.net.InetAddress;

public class ServerConfig {
    private static ServerConfig instance;

    private Byte ttl;
    private int localId;
    private Long timestamp;
    private byte flags;
    private boolean enabled;
    private InetAddress serverAddress;
    private Integer port;

    /**
     * Defaults are port 7980, ttl -128 and enabled true. serverAddress and timestamp stay null
     * until set, and PacketSender unboxes the timestamp, so setTimestamp must run before any
     * packet is built.
     */
    private ServerConfig() {
        port = 7980;
        // -128 is the minimum value of Byte.
        ttl = -128;
        enabled = true;
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public int getLocalId() {
        return localId;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setCoordinates(Coordinates coordinates) { }

    public void setTtl(Byte ttl) { this.ttl = ttl; }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
    public void setServerAddress(InetAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public byte getFlags() {
        return flags;
    }
    public Byte getTtl() {
        return ttl;
    }

    public InetAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * Unboxes the Integer port, which the constructor sets to 7980.
     */
    public int getPort() {
        return port;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
