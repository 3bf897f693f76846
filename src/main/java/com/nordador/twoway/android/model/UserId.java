/*
 * Identity of a user or channel. It holds a user number, its 4-byte big-endian encoding, an
 * optional label and coordinates, and a flag marking a local identity. setUserNumber keeps the
 * number and idBytes in step, and PacketSender copies idBytes into outgoing packets. Equality
 * compares the local flag, label and number only.
 */
package com.nordador.twoway.android.model;

import org.apache.commons.lang3.StringUtils;

import java.nio.ByteBuffer;

public class UserId {

    private Coordinates coordinates;
    private Integer userNumber;

    private String label;
    private boolean local;
    private byte[] idBytes;

    /**
     * Default local identity: number -1 and label "LOCAL", so toString gives "LOCAL" and
     * getFormattedId gives "".
     */
    public UserId() {
        this.setUserNumber(-1);
        this.local = true;
        this.label = "LOCAL";
    }

    /**
     * Copies references, so the copy shares the same idBytes array and Coordinates object as the
     * source.
     */
    public UserId(UserId userId) {
        this.local = userId.isLocal();
        this.coordinates = userId.getCoordinates();
        this.label = userId.getLabel();
        this.userNumber = userId.getUserNumber();
        this.idBytes = userId.getIdBytes();
    }

    /**
     * Leaves label null, so toString falls back to left-padding "-1", which gives "0000-1".
     */
    public UserId(Coordinates coordinates) {
        this.coordinates = coordinates;
        this.local = true;
        this.setUserNumber(-1);
    }
    /**
     * Remote identity with a null label. The number is unboxed in setUserNumber, so a null number
     * throws there.
     */
    public UserId(Integer number) {
        this.local = false;
        this.setUserNumber(number);
    }

    public Integer getUserNumber() {
        return userNumber;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Encodes the number big-endian into exactly 4 bytes. For example, 42 becomes 00 00 00 2A and
     * -1 becomes FF FF FF FF.
     */
    public void setUserNumber(Integer userNumber) {
        this.userNumber = userNumber;
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(userNumber);
        idBytes = buffer.array();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public byte[] getIdBytes() {
        return idBytes;
    }

    /**
     * -1 maps to an empty string. Other numbers are left-padded with zeros to six characters, for
     * example 42 gives "000042", and longer numbers are returned unchanged.
     */
    public String getFormattedId() {
        if (userNumber == -1) {
            return "";
        }
        return StringUtils.leftPad(userNumber.toString(), 6, '0');
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Coordinates and idBytes are not compared. Two null labels or two null numbers count as
     * equal.
     */
    @Override
    public boolean equals(Object that) {
        boolean ret = false;
        if (that instanceof UserId) {
            UserId user = (UserId) that;
            boolean localEquals = ((this.isLocal() == user.isLocal()));
            boolean labelEquals = (this.label != null && this.label.equals(user.getLabel())) || (this.label == null && user.getLabel() == null);
            boolean userEquals = (this.userNumber != null && this.userNumber.equals(user.getUserNumber())) || (this.userNumber == null && user.getUserNumber() == null);
            if (localEquals && labelEquals && userEquals) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * A non-null label always wins. Otherwise the number is padded without the -1 check that
     * getFormattedId has.
     */
    @Override
    public String toString() {
        if (label != null) {
            return label;
        }
        return StringUtils.leftPad(userNumber.toString(), 6, '0');
    }
}
