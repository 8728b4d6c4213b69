package com.renleTia.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Base of a GATT profile that BleManager drives: the manager asks it for its service after
 * discovery, enables notifications on the characteristic it names, and releases it on close.
 */
public abstract class BleProfile {

    /**
     * Looks up the profile's service and characteristics in a discovered gatt and keeps them, with
     * the gatt, for later use.
     *
     * @return true when everything the profile needs is there
     */
    public abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * The characteristic to enable notifications on once the service is found, or null for none.
     * Only valid after isRequiredServiceSupported returned true.
     */
    public abstract BluetoothGattCharacteristic getNotifyCharacteristic();

    /**
     * Forgets the gatt and the characteristics; called when the connection is closed.
     */
    public abstract void release();
}
