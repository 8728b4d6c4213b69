/*
 * Packs a found device, its raw scan record bytes and its RSSI into a Parcelable so one scan
 * result can travel in an Intent or Bundle. The Parcel constructor must read the fields in the
 * same order writeToParcel writes them: the device, then the byte array, then the int.
 */
package com.renleTia.intelliClock.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One scan result as BleProfileService broadcasts it: the device, its raw scan record and its
 * RSSI.
 */
public class AdRecordStore implements Parcelable {

    private BluetoothDevice device;
    private byte[] scanRecord;
    private int rssi;

    public AdRecordStore(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    /**
     * Reads in the order writeToParcel wrote. If only one side is reordered, the bytes are read as
     * the wrong types.
     */
    protected AdRecordStore(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // createByteArray returns null when writeByteArray was given null, so a missing scan
        // record stays null after the trip.
        scanRecord = in.createByteArray();
        rssi = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are held.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<AdRecordStore> CREATOR = new Creator<AdRecordStore>() {
        @Override
        public AdRecordStore createFromParcel(Parcel in) {
            return new AdRecordStore(in);
        }

        @Override
        public AdRecordStore[] newArray(int size) {
            return new AdRecordStore[size];
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }
}
