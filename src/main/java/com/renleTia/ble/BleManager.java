package com.renleTia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * Owns one GATT connection to the clock and reports its life through BleManagerCallbacks:
 * connecting, connected, services discovered, ready (notifications on), disconnecting,
 * disconnected, link loss and errors.
 */
public class BleManager {
    private final static String TAG = BleManager.class.getSimpleName();

    /** Client Characteristic Configuration descriptor, written to turn notifications on. */
    private final static UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final static String ERROR_CONNECT                 = "Error on connecting";
    private final static String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private final static String ERROR_DISCOVERY_SERVICE       = "Error on discovering services";
    private final static String ERROR_ENABLE_NOTIFICATIONS    = "Error on enabling notifications";
    private final static String ERROR_WRITE_DESCRIPTOR        = "Error on writing descriptor";

    private final Context mContext;
    private final BleManagerCallbacks mCallbacks;
    private final BleProfile mProfile;

    private volatile BluetoothDevice mBluetoothDevice;
    private volatile BluetoothGatt mBluetoothGatt;
    /** True while the link is up, from STATE_CONNECTED to STATE_DISCONNECTED. */
    private volatile boolean mConnected;
    /** Set by disconnect(), so the STATE_DISCONNECTED that follows is not taken for link loss. */
    private volatile boolean mUserDisconnected;
    /**
     * Set by close(): a closed gatt's late events are ignored, and connect() learns that its
     * connection was closed before connectGatt returned.
     */
    private volatile boolean mClosed = true;

    public BleManager(Context context, BleManagerCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mProfile = new ClockProfile();
    }

    /**
     * Connects to the device, dropping any earlier connection first. The rest of the way
     * (connected, discovery, ready) is reported through the callbacks.
     */
    public void connect(BluetoothDevice device) {
        // An old gatt would keep its own link and callbacks, so it is closed before a new one.
        close();
        mBluetoothDevice = device;
        mUserDisconnected = false;
        mClosed = false;
        mCallbacks.onDeviceConnecting(device);
        // The connection's callbacks can arrive before connectGatt returns, so the callback
        // stores the gatt too, and an error on the way may already have closed it again.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
        if (gatt == null) {
            mCallbacks.onError(device, ERROR_CONNECT, BluetoothGatt.GATT_FAILURE);
        } else if (mClosed) {
            gatt.close();
        } else {
            mBluetoothGatt = gatt;
        }
    }

    /**
     * Ends the connection. onDeviceDisconnected follows when the link is down; without a link yet
     * the attempt is closed and reported as disconnected at once.
     */
    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        // Read before gatt.disconnect(), which may report STATE_DISCONNECTED inside the call.
        boolean connected = mConnected;
        mUserDisconnected = true;
        mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
        gatt.disconnect();
        if (!connected) {
            // No STATE_DISCONNECTED follows a connection that never came up; close() also keeps a
            // late one from being reported twice.
            BluetoothDevice device = mBluetoothDevice;
            close();
            mCallbacks.onDeviceDisconnected(device);
        }
    }

    /**
     * Closes the gatt and forgets it; no callbacks follow. Safe to call more than once.
     */
    public void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mClosed = true;
        if (gatt != null) {
            gatt.close();
        }
        mConnected = false;
        mProfile.release();
    }

    /**
     * True while the link is up (from connected until it drops), whether or not the device is
     * ready yet.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The profile this manager drives: a ClockProfile.
     */
    public BleProfile getProfile() {
        return mProfile;
    }

    /**
     * Turns notifications on for the profile's notify characteristic: locally, then on the device
     * through its CCCD. The descriptor write's result arrives in onDescriptorWrite.
     *
     * @return false when either step was refused
     */
    private boolean enableNotifications(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = mProfile.getNotifyCharacteristic();
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            return false;
        }
        // From API 33 the value is handed over with the write; before that it goes through the
        // descriptor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state " + newState + ", status " + status);
            // A closed connection reports nothing more, though a closed gatt can still call.
            if (mClosed) {
                return;
            }
            // Kept at once: before connectGatt returns, connect() has not stored it yet, and
            // disconnect() needs it.
            mBluetoothGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mConnected = true;
                mCallbacks.onDeviceConnected(mBluetoothDevice);
                // The result arrives in onServicesDiscovered; false means discovery never started.
                if (!gatt.discoverServices()) {
                    mCallbacks.onError(mBluetoothDevice, ERROR_DISCOVERY_SERVICE, BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnected) {
                // A link that was up has dropped: asked for by disconnect(), or lost. A lost link
                // reports its reason as the status (e.g. 8, timeout), so status is not an error here.
                mConnected = false;
                if (mUserDisconnected) {
                    mCallbacks.onDeviceDisconnected(mBluetoothDevice);
                } else {
                    mCallbacks.onLinklossOccur(mBluetoothDevice);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // The connection could not be made (e.g. 133).
                mConnected = false;
                mCallbacks.onError(mBluetoothDevice, ERROR_CONNECTION_STATE_CHANGE, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(mBluetoothDevice, ERROR_DISCOVERY_SERVICE, status);
                return;
            }
            if (mProfile.isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(mBluetoothDevice);
                if (!enableNotifications(gatt)) {
                    mCallbacks.onError(mBluetoothDevice, ERROR_ENABLE_NOTIFICATIONS, BluetoothGatt.GATT_FAILURE);
                }
            } else {
                mCallbacks.onDeviceNotSupported(mBluetoothDevice);
                disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The only descriptor written is the notify characteristic's CCCD.
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onDeviceReady(mBluetoothDevice);
            } else {
                mCallbacks.onError(mBluetoothDevice, ERROR_WRITE_DESCRIPTOR, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // From API 33 the data comes as an argument; it is put into the characteristic, where
            // the callbacks read it.
            characteristic.setValue(value);
            mCallbacks.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallbacks.onCharacteristicWrite(gatt, characteristic, status);
        }
    };
}
