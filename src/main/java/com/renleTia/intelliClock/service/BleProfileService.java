/*
 * Runs one Bluetooth LE connection to a clock device through a BleManager and turns each
 * BleManagerCallbacks event into an app-local broadcast, using the action and extra constants
 * declared below. onStartCommand reads the target address and connects. onServicesDiscovered marks
 * the link usable and starts a SendCommand and a ReceiveCommand worker. Incoming notifications are
 * fed to ReceiveCommand, and writeToDevice queues outgoing bytes on SendCommand, which is told
 * when each write completes. The connection fields are shared with the LocalBinder and the public
 * getters. A disconnect or error cancels both workers and stops the service, and scanDevice
 * broadcasts each advertising record it sees.
 */
package com.renleTia.intelliClock.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renleTia.ble.BleManager;
import com.renleTia.ble.BleManagerCallbacks;
import com.renleTia.ble.BleProfile;
import com.renleTia.ble.ClockProfile;
import com.renleTia.intelliClock.App;
import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.bean.AdRecordStore;
import com.renleTia.intelliClock.thread.ReceiveCommand;
import com.renleTia.intelliClock.thread.SendCommand;
import com.renleTia.intelliClock.util.SPUtil;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Passes itself to the BleManager in onCreate as the callback target, so every connection, bond,
 * data and error event from that manager arrives at the overrides below.
 */
public class BleProfileService extends Service implements BleManagerCallbacks {
    private final static String TAG = BleProfileService.class.getSimpleName();


    /**
     * Action names sent through LocalBroadcastManager, so only receivers registered with that
     * manager inside this process get them.
     */
    public final static String BROADCAST_CONNECTION_STATE = "BleProfileService.BROADCAST_CONNECTION_STATE";
    public final static String BROADCAST_SCAN_DEVICE      = "BleProfileService.BROADCAST_SCAN_DEVICE";
    public final static String BROADCAST_BOND_STATE       = "BleProfileService.BROADCAST_BOND_STATE";
    public final static String BROADCAST_BATTERY_LEVEL    = "BleProfileService.BROADCAST_BATTERY_LEVEL";
    public final static String BROADCAST_ERROR            = "BleProfileService.BROADCAST_ERROR";
    public final static String BROADCAST_DEVICE_INFO      = "BleProfileService.BROADCAST_DEVICE_INFO";
    public final static String BROADCAST_DEVICE_SETTING_INFO   = "BleProfileService.BROADCAST_DEVICE_SETTING_INFO";
    public final static String BROADCAST_LIST_SCAN_DEVICE      = "BleProfileService.BROADCAST_LIST_SCAN_DEVICE";
    public final static String BROADCAST_SETTING_INFO          = "BleProfileService.BROADCAST_SETTING_INFO";
    public final static String BROADCAST_ALARM_CLOCK_INFO      = "BleProfileService.BROADCAST_ALARM_CLOCK_INFO";
    public final static String BROADCAST_ALARM_AUDIO_INFO      = "BleProfileService.BROADCAST_ALARM_AUDIO_INFO";
    public final static String BROADCAST_DEVICE_READY = "BleProfileService.DEVICE_READY";
    public final static String BROADCAST_DEVICE_NOT_SUPPORTED = "BleProfileService.BROADCAST_DEVICE_NOT_SUPPORTED";

    /**
     * Intent extra keys. EXTRA_DEVICE always carries the stored mBluetoothDevice, not the device
     * argument of the callback that sends it.
     */
    public final static String EXTRA_DEVICE               = "BleProfileService.EXTRA_DEVICE";
    public final static String EXTRA_DEVICE_ADDRESS       = "BleProfileService.EXTRA_DEVICE_ADDRESS";
    public final static String EXTRA_DEVICE_NAME          = "BleProfileService.EXTRA_DEVICE_NAME";
    public final static String EXTRA_CONNECTION_STATE     = "BleProfileService.EXTRA_CONNECTION_STATE";
    public final static String EXTRA_BOND_STATE           = "BleProfileService.EXTRA_BOND_STATE";
    public final static String EXTRA_ERROR_MESSAGE        = "BleProfileService.EXTRA_ERROR_MESSAGE";
    public final static String EXTRA_ERROR_CODE           = "BleProfileService.EXTRA_ERROR_CODE";
    public final static String EXTRA_DEVICE_VERSION       = "BleProfileService.EXTRA_DEVICE_VERSION";
    public final static String EXTRA_DIR_INFO_SEQ         = "BleProfileService.EXTRA_DIR_INFO_SEQ";
    public final static String EXTRA_DEVICE_SETTING       = "BleProfileService.EXTRA_DEVICE_SETTING";
    public final static String EXTRA_SETTING_INFO         = "BleProfileService.EXTRA_SETTING_INFO";
    public final static String EXTRA_ALARM_CLOCK          = "BleProfileService.EXTRA_ALARM_CLOCK";
    public final static String EXTRA_ALARM_AUDIO          = "BleProfileService.EXTRA_ALARM_AUDIO";
    public final static String EXTRA_SCAN_DEVICE          = "BleProfileService.EXTRA_SCAN_DEVICE";
    public final static String EXTRA_DEVICE_ID            = "BleProfileService.EXTRA_DEVICE_ID";
    /**
     * Values carried in EXTRA_CONNECTION_STATE and returned by getConnectState. STATE_LINK_LOSS is
     * also set by onError, so it covers both a dropped link and a failed connection.
     */
    public static final int STATE_LINK_LOSS               = -1;
    public static final int STATE_DISCONNECTED            = 0;
    public static final int STATE_CONNECTED               = 1;
    public static final int STATE_CONNECTING              = 2;
    public static final int STATE_DISCONNECTING           = 3;

    private Handler mHandler;
    private BluetoothDevice mBluetoothDevice;
    private String mDeviceName;
    private BleManager mBleManager;
    /**
     * True only from onServicesDiscovered until a disconnect or link loss. Unlike mConnectState,
     * it stays false while a connection is merely being set up.
     */
    private boolean mConnected;
    /**
     * Starts at STATE_LINK_LOSS, not STATE_DISCONNECTED, so getConnectState returns -1 before any
     * connection attempt.
     */
    private int     mConnectState = BleProfileService.STATE_LINK_LOSS;

    /**
     * Created lazily, at most once per connection. onDeviceDisconnected and onDestroy cancel and
     * null them, and onCharacteristicChanged can create the receiver early.
     */
    private SendCommand sendCommand;
    private ReceiveCommand receiveCommand;

    /**
     * Tracks whether any client is bound. shouldEnableBatteryLevelNotifications reads it when the
     * manager asks.
     */
    protected boolean mBound;
    private BluetoothAdapter bluetoothAdapter;

    private BleScanCallback bleScanCallback;
    private BleLowScanCallback bleLowScanCallback;

    /**
     * A new binder per bind, but every instance reads the same outer service fields, so all
     * clients see one connection state.
     */
    protected LocalBinder getBinder() {
        return new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return getBinder();
    }

    @Override
    public final void onRebind(final Intent intent) {
        mBound = true;
    }

    @Override
    public final boolean onUnbind(final Intent intent) {
        mBound = false;
        return true; // allows to call onRebind after the next onBind
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The BleManager is built before onServiceCreated so that subclass hook can use it. The
        // adapter state receiver registered here is removed in onDestroy.
        mHandler = new Handler();
        mBleManager = new BleManager(this, this);
        registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        onServiceCreated();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // If Bluetooth is already on, no STATE_ON broadcast will arrive, so the enabled hook is
        // called directly once here.
        if (bluetoothAdapter.isEnabled()) {
            onBluetoothEnabled();
        }
        // scanDevice passes bleLowScanCallback to the adapter, so it must exist before any scan
        // request.
        bleScanCallback               = new BleScanCallback();
        bleLowScanCallback            = new BleLowScanCallback();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an address or the service throws. START_REDELIVER_INTENT
        // below makes a restart after the process is killed redeliver the last intent, with its
        // address.
        if (intent == null || !intent.hasExtra(BleProfileService.EXTRA_DEVICE_ADDRESS))
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

        mDeviceName = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        String deviceAddress = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS);
        // getRemoteDevice throws IllegalArgumentException when the string is not a valid Bluetooth
        // address, so a malformed extra fails here before connecting.
        mBluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

        onServiceStarted();
        // Connects after the onServiceStarted hook, so a subclass can prepare state before any
        // callback fires.
        mBleManager.connect(mBluetoothDevice);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Workers are cancelled before the manager is closed. mBleManager is then nulled, so
        // connectDevice and disConnectDevice, which check for null, do nothing after destruction.
        unregisterReceiver(mBluetoothStateBroadcastReceiver);

        if (receiveCommand != null) {
            receiveCommand.cancel();
        }
        receiveCommand = null;

        if (sendCommand != null) {
            sendCommand.cancel();
        }
        sendCommand = null;

        mBleManager.close();
        mBleManager = null;
        mBluetoothDevice = null;
        mDeviceName = null;
        mConnected = false;
    }

    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_STATE defaults to STATE_OFF and counts as disabled. TURNING_OFF is
            // handled like OFF, so the disabled hook runs as soon as shutdown starts.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                case BluetoothAdapter.STATE_ON:
                    onBluetoothEnabled();
                    // Automatic reconnection is tried only on the transition to STATE_ON, after
                    // the enabled hook.
                    onReconnectBluetooth();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    onBluetoothDisabled();
                    break;
            }
        }
    };

    // Reconnects to the previously paired device once Bluetooth is back on
    private void onReconnectBluetooth(){
        // Reads the stored "pre_pair" flag and, only when true, the "pre_address" string. The
        // connect goes through the service instance held by App, not through this object directly.
        boolean prePair = (boolean) SPUtil.getInstance( this ).get( "pre_pair", false );
        if(prePair){
            String preAddress = (String) SPUtil.getInstance( this ).get( "pre_address", "" );
            final BluetoothDevice bluetoothDevice = App.getInstance().getService().getBluetoothAdapter().getRemoteDevice(preAddress);
            App.getInstance().getService().connectDevice(bluetoothDevice);
        }
    }

    /**
     * Called when the Bluetooth adapter is turning off or has been turned off.
     */
    protected void onBluetoothDisabled() {
    }

    /**
     * Called when the Bluetooth adapter is enabled.
     */
    protected void onBluetoothEnabled() {
    }


    @Override // Implements BleManagerCallbacks.
    public void onDeviceConnecting(final BluetoothDevice device) {
        // Records the state and announces it. Listeners keep the last received
        // EXTRA_CONNECTION_STATE value to follow the connection.
        mConnectState = STATE_CONNECTING;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Left empty. STATE_CONNECTED and mConnected are set only in onServicesDiscovered, so
     * listeners hear "connected" once services are known.
     */
    @Override // Implements BleManagerCallbacks.
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override // Implements BleManagerCallbacks.
    public void onDeviceDisconnecting(BluetoothDevice device) {
        mConnectState = STATE_DISCONNECTING;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override // Implements BleManagerCallbacks.
    public void onDeviceDisconnected(BluetoothDevice device) {
        // This broadcast has no EXTRA_DEVICE extra. Both workers are cancelled, and stopSelf ends
        // the service once no client is still bound.
        mConnected = false;
        mConnectState = STATE_DISCONNECTED;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        if (sendCommand != null) {
            sendCommand.cancel();
        }
        sendCommand = null;

        if (receiveCommand != null) {
            receiveCommand.cancel();
        }
        receiveCommand = null;

        stopSelf();
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        // Unlike onDeviceDisconnected, the workers are neither cancelled nor nulled and the
        // service keeps running. A later onServicesDiscovered finds them non-null and reuses them.
        mConnected = false;
        mConnectState = STATE_LINK_LOSS;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override // Implements BleManagerCallbacks.
    public void onServicesDiscovered(final BluetoothDevice device) {
        // The only place mConnected becomes true. The null checks below keep repeated service
        // discovery, such as after a link loss, from starting a second worker of either kind.
        mConnected = true;
        mConnectState = STATE_CONNECTED;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        if(sendCommand == null) {
            // The manager's profile must be a ClockProfile, or this cast throws
            // ClassCastException.
            sendCommand = new SendCommand((ClockProfile) mBleManager.getProfile());
            sendCommand.start();
        }
        if(receiveCommand == null) {
            receiveCommand = new ReceiveCommand(this);
            receiveCommand.start();
        }
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Carries only the stored device. makeIntentFilter includes this action, so its receivers
        // get it.
        final Intent broadcast = new Intent(BROADCAST_DEVICE_READY);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        final Intent broadcast = new Intent(BROADCAST_DEVICE_NOT_SUPPORTED);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override // Implements BleManagerCallbacks.
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A notification can arrive before onServicesDiscovered has created the receiver, so one
        // is started here on demand. Each characteristic value is then handed over in the order
        // the callbacks arrive.
        if (receiveCommand == null) {
            receiveCommand = new ReceiveCommand(this);
            receiveCommand.start();
        }

        receiveCommand.addDataBuffer(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reports every completed write to SendCommand whatever the status value. Nothing happens
        // when no sender exists yet.
        if(sendCommand != null){
            sendCommand.onWriteResult();
        }
    }

    @Override // Implements BleManagerCallbacks
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        // Battery notifications are enabled only if a client is bound at the moment the manager
        // asks. Binding later does not change an earlier answer.
        return mBound;
    }

    @Override // Implements BleManagerCallbacks.
    public void onBondingRequired(BluetoothDevice device) {
        // Maps the manager's bonding request to BOND_BONDING in EXTRA_BOND_STATE. onBonded below
        // sends BOND_BONDED on the same action.
        final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override // Implements BleManagerCallbacks.
    public void onBonded(BluetoothDevice device) {
        final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override // Implements BleManagerCallbacks.
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // An error is treated as a lost link. Listeners get the message and code, then the link is
        // dropped and the service asks to stop.
        mConnectState = STATE_LINK_LOSS;
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_DEVICE, mBluetoothDevice);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        mBleManager.disconnect();
        stopSelf();
    }

    /**
     * Called during service creation, after the BleManager has been created.
     */
    protected void onServiceCreated() {
        // empty default implementation
    }

    private void showToast(final int messageResId) {
    }

    /**
     * Called in onStartCommand before connecting to the device.
     */
    protected void onServiceStarted() {
    }

    public class LocalBinder extends Binder {
        /**
         * Disconnects from the sensor.
         */
        public void disconnect() {
            // When not yet connected, for example while still connecting or after a link loss, the
            // manager is closed and onDeviceDisconnected is run here. Listeners then still get
            // STATE_DISCONNECTED, the workers are cancelled and the service stops. When connected,
            // the manager's own disconnect callback is relied on.
            if (!mConnected) {
                mBleManager.close();
                onDeviceDisconnected(mBluetoothDevice);
            } else {
                mBleManager.disconnect();
            }
        }

        /**
         * Returns the address of the device.
         *
         * @return the device address
         */
        public final String getDeviceAddress() {
            // Needs onStartCommand to have set the device. Before that, or after onDestroy,
            // mBluetoothDevice is null and this throws NullPointerException.
            return mBluetoothDevice.getAddress();
        }

        /**
         * Returns the name of the device.
         *
         * @return the device name
         */
        public final String getDeviceName() {
            return mDeviceName;
        }

        public final BluetoothDevice getBluetoothDevice() {
            return mBluetoothDevice;
        }

        /**
         * Returns <code>true</code> if device is connected to the sensor.
         *
         * @return <code>true</code> if device is connected to the sensor, <code>false</code> otherwise
         */
        public final boolean isConnected() {
            return mConnected;
        }

        public final BleProfile getProfile() {
            return mBleManager.getProfile();
        }

        /**
         * Returns the service that this binder is bound to.
         *
         * @return the bound service
         */
        public final BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    /**
     * Callback for the legacy startLeScan path used by scanDevice. Each record with data from a
     * known device becomes one AdRecordStore broadcast, and nothing here filters out repeats of
     * the same device.
     */
    private class BleLowScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan( final BluetoothDevice device, final int rssi, final byte[] scanRecord ) {
            if ( scanRecord != null && scanRecord.length > 0 && device != null ) {
                AdRecordStore adRecordStore = new AdRecordStore( device, scanRecord, rssi );
                final Intent broadcast = new Intent( BROADCAST_SCAN_DEVICE );
                broadcast.putExtra( EXTRA_SCAN_DEVICE, adRecordStore );
                LocalBroadcastManager.getInstance( BleProfileService.this ).sendBroadcast( broadcast );
            }
        }
    };

    private class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult( int callbackType, ScanResult result ) {
            super.onScanResult( callbackType, result );
        }

        @Override
        public void onBatchScanResults( List<ScanResult> results ) {
            super.onBatchScanResults( results );
            // Each batch entry that has a device and a non-empty scan record is broadcast
            // separately, exactly as in the legacy callback. Entries missing either are skipped
            // without notice.
            if ( results != null && results.size() > 0 ) {
                for (int i = 0; i < results.size(); i++) {
                    ScanResult result = results.get(i);
                    if ( result != null && result.getDevice() != null && result.getScanRecord() != null
                            && result.getScanRecord().getBytes() != null && result.getScanRecord().getBytes().length > 0 ) {
                        AdRecordStore adRecordStore = new AdRecordStore( result.getDevice(), result.getScanRecord().getBytes(), result.getRssi() );
                        final Intent broadcast = new Intent( BROADCAST_SCAN_DEVICE );
                        broadcast.putExtra( EXTRA_SCAN_DEVICE, adRecordStore );
                        LocalBroadcastManager.getInstance( BleProfileService.this ).sendBroadcast( broadcast );
                    }
                }
            }
        }

        @Override
        public void onScanFailed( int errorCode ) {
            super.onScanFailed( errorCode );
        }
    };

    /**
     * Covers connection, bond, ready, not-supported and error actions only. A receiver that wants
     * scan results or other actions must add BROADCAST_SCAN_DEVICE and the rest itself.
     */
    public static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(BROADCAST_BOND_STATE);
        intentFilter.addAction(BROADCAST_DEVICE_READY);
        intentFilter.addAction(BROADCAST_DEVICE_NOT_SUPPORTED);
        intentFilter.addAction(BROADCAST_ERROR);

        return intentFilter;
    }

    public BluetoothDevice getConnectBluetoothDevice(){
        return mBluetoothDevice;
    }

    public final boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns one of the STATE_ constants, or -1 before any attempt. Use isConnected to know
     * whether commands can be sent.
     */
    public int getConnectState() {
        return mConnectState;
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return bluetoothAdapter;
    }

    public final void connectDevice(final BluetoothDevice device) {
        // Checks the adapter of the service held by App and returns silently while Bluetooth is
        // off. No state changes or broadcasts happen until the manager reports progress.
        if (!App.getInstance().getService().getBluetoothAdapter().isEnabled()){
            return;
        }
        if (mBleManager != null) {
            mBleManager.connect(device);
        }
    }

    public void disConnectDevice(){
        if (mBleManager != null) {
            mBleManager.disconnect();
        }
    }

    public void writeToDevice(final byte[] cmd) {
        // Returns silently while Bluetooth is off. A toast appears only when the manager reports
        // no connection. If connected but onServicesDiscovered has not yet created the sender, the
        // bytes are dropped without notice.
        if (!App.getInstance().getService().getBluetoothAdapter().isEnabled()){
            return;
        }
        if (mBleManager.isConnected()) {
            if (sendCommand != null) {
                sendCommand.addCommand(cmd);
            }
        } else {
            Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the legacy LE scan API. Stopping must pass the same callback instance that started the
     * scan, which is why bleLowScanCallback is a field created once in onCreate.
     */
    public void scanDevice(final boolean scan){
        if (!App.getInstance().getService().getBluetoothAdapter().isEnabled()){
            return;
        }
        if(scan){
            bluetoothAdapter.startLeScan(bleLowScanCallback);
        }else{
            bluetoothAdapter.stopLeScan(bleLowScanCallback);
        }
    }
}
