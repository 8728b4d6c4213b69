package com.renleTia.intelliClock.bean;

/**
 * One AD structure of an advertising record: its length byte, its type and the data after the
 * type byte (length - 1 bytes).
 */
public class AdRecord {

    private int length;
    private int type;
    private byte[] data;

    public AdRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    /**
     * The AD type as 0..255, e.g. 255 for manufacturer-specific data.
     */
    public int getType() {
        return type & 0xFF;
    }

    public byte[] getData() {
        return data;
    }
}
