package com.renleTia.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.UUID;

/**
 * The clock's GATT profile: one service with a characteristic the app writes commands to and one
 * the clock notifies its answers on.
 */
public class ClockProfile extends BleProfile {

    /** The clock's service. */
    public static final UUID CLOCK_SERVICE_UUID = UUID.fromString("7d2e1a00-4c3b-4e8f-9a61-5b0c3f2d8e47");
    /** Written by the app: command frames, in pieces of at most 20 bytes. */
    public static final UUID CLOCK_WRITE_CHARACTERISTIC_UUID = UUID.fromString("7d2e1a01-4c3b-4e8f-9a61-5b0c3f2d8e47");
    /** Notified by the clock: answer frames, in pieces. */
    public static final UUID CLOCK_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("7d2e1a02-4c3b-4e8f-9a61-5b0c3f2d8e47");

    // Written from SendCommand's thread, set and cleared from the GATT callback and the main
    // thread, so every access holds this object's lock.
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    @Override
    public synchronized boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(CLOCK_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic write = service.getCharacteristic(CLOCK_WRITE_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(CLOCK_NOTIFY_CHARACTERISTIC_UUID);
        if (write == null || notify == null) {
            return false;
        }
        mBluetoothGatt = gatt;
        mWriteCharacteristic = write;
        mNotifyCharacteristic = notify;
        return true;
    }

    @Override
    public synchronized BluetoothGattCharacteristic getNotifyCharacteristic() {
        return mNotifyCharacteristic;
    }

    @Override
    public synchronized void release() {
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
    }

    /**
     * Writes one piece (at most 20 bytes) to the write characteristic. The result arrives in
     * onCharacteristicWrite, which may come before this call returns.
     *
     * @return false when the service was not found yet or the write was refused, in which case no
     * onCharacteristicWrite follows
     */
    public synchronized boolean writeCharacteristic(byte[] data) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null || data == null) {
            return false;
        }
        // From API 33 the value is handed over with the write; before that it goes through the
        // characteristic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic, data,
                    mWriteCharacteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }
        mWriteCharacteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }
}
