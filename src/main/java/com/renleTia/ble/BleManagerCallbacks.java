package com.renleTia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events that BleManager reports about its one connection. They arrive on the thread that delivers
 * the GATT callback (a binder thread on a device), not necessarily the main thread.
 */
public interface BleManagerCallbacks {

    /**
     * Called when connect() starts a connection, before the link is up.
     */
    void onDeviceConnecting(BluetoothDevice device);

    /**
     * Called when the link is up; service discovery starts right after.
     */
    void onDeviceConnected(BluetoothDevice device);

    /**
     * Called when disconnect() starts to end the connection.
     */
    void onDeviceDisconnecting(BluetoothDevice device);

    /**
     * Called when a connection ended by disconnect() is down.
     */
    void onDeviceDisconnected(BluetoothDevice device);

    /**
     * Called when the link drops without disconnect() having been called.
     */
    void onLinklossOccur(BluetoothDevice device);

    /**
     * Called when the profile's service and characteristics were found. Notifications are being
     * enabled; onDeviceReady follows once they are on.
     */
    void onServicesDiscovered(BluetoothDevice device);

    /**
     * Called when notifications are on and the device can be used.
     */
    void onDeviceReady(BluetoothDevice device);

    /**
     * Called when the device lacks the profile's service; the manager disconnects after it.
     */
    void onDeviceNotSupported(BluetoothDevice device);

    /**
     * Called with a battery level in percent. Not raised for the clock, which has no battery
     * service.
     */
    void onBatteryValueReceived(BluetoothDevice device, int value);

    /**
     * Called when a notification arrives; characteristic.getValue() holds its data.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Called with the result of every characteristic write, whatever the status.
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Asked whether battery level notifications should be enabled. Not asked for the clock.
     */
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    /**
     * Called when the device asks to bond. Not raised for the clock, which does not bond.
     */
    void onBondingRequired(BluetoothDevice device);

    /**
     * Called when bonding has finished. Not raised for the clock, which does not bond.
     */
    void onBonded(BluetoothDevice device);

    /**
     * Called when a GATT operation fails.
     *
     * @param message   what failed
     * @param errorCode the GATT status reported, or BluetoothGatt.GATT_FAILURE when the request
     *                  could not be made at all
     */
    void onError(BluetoothDevice device, String message, int errorCode);
}
