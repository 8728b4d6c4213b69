/*
 * Drives finding, connecting to and remembering one alarm clock over Bluetooth LE, through the
 * service held by App. initEventAndData binds the views, restores any saved pairing via
 * reConnectBluetooth and registers mServiceBroadcastReceiver for the service's local broadcasts;
 * onDestroyView unregisters it. The search button starts or stops scanning, scan broadcasts are
 * deduplicated by address and filtered by advertising data in addDeviceList, and tapping a listed
 * clock stops the scan and connects. Connection-state broadcasts update the status views and, on
 * connect, save the pairing through setPairState, while the device-ready broadcast starts a timed
 * series of requests. mList, deviceBean, isScan and isPair are the state these paths share.
 */
package com.renleTia.intelliClock.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.App;
import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseFragment;
import com.renleTia.intelliClock.bean.AdRecord;
import com.renleTia.intelliClock.bean.AdRecordStore;
import com.renleTia.intelliClock.bean.DeviceBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.util.AdRecordUtil;
import com.renleTia.intelliClock.util.SPUtil;
import com.renleTia.intelliClock.widget.TitleBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

public class ConnectFragment extends BaseFragment {

    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private RelativeLayout searchButton;
    private ProgressBar searchButtonLoading;
    private TextView searchButtonText;
    private LinearLayout layoutRecyclerView, layoutPairedDevice;
    private ImageView connectStateIcon;
    private TextView connectStateText;
    private TextView pairedDeviceName;
    private TextView pairedAlarmId;
    private TextView pairedSoftwareVersion;
    private RelativeLayout unpairButton;

    private RecyclerAdapter<DeviceBean> adapter;
    /**
     * Scanned clocks in arrival order, one per address; emptied when a new scan starts or a
     * connection succeeds.
     */
    private ArrayList<DeviceBean> mList = new ArrayList<>();
    /**
     * The clock being connected to or restored from preferences; set by an item tap or by
     * reConnectBluetooth, and read when saving the pairing and when device info arrives.
     */
    private DeviceBean deviceBean;

    /**
     * Tracks whether the service was last asked to scan; toggled by the search button and cleared
     * when a listed device is tapped.
     */
    private boolean isScan = false;
    /**
     * True while a clock is remembered; it switches the search button between scanning and
     * connect/disconnect, and picks the button text after a disconnect.
     */
    private boolean isPair = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                // A search starts only while the GPS provider is enabled; otherwise a short toast
                // is shown and nothing else happens.
                if (gpsIsOpen(getContext())) {
                    clickSearchButton();
                } else {
                    Toast.makeText(getContext(), getString(R.string.permission_gps), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.unpair_button:
                clickUnpairButton();
                break;
        }
    }

    /**
     * 判断gps是否开启
     */
    public boolean gpsIsOpen(Context context) {
        // Asks only about the GPS provider, so a phone with just network location on gets false.
        LocationManager locationManager
                = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_connect;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with each view in initEventAndData, so it goes with the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    @Override
    protected void initEventAndData(Bundle savedInstanceState) {
        titleBar = mView.findViewById(R.id.title_bar);
        titleBar.setTitle(getContext().getResources().getString(R.string.title_connect));

        recyclerView = mView.findViewById(R.id.recycler_device);
        searchButton = mView.findViewById(R.id.search_button);
        searchButtonLoading = mView.findViewById(R.id.search_button_loading);
        searchButtonText = mView.findViewById(R.id.search_button_text);
        unpairButton = mView.findViewById(R.id.unpair_button);
        layoutRecyclerView = mView.findViewById(R.id.recycler_device_layout);
        layoutPairedDevice = mView.findViewById(R.id.paired_device_layout);
        connectStateIcon = mView.findViewById(R.id.connect_state_icon);
        connectStateText = mView.findViewById(R.id.connect_state_text);
        pairedDeviceName = mView.findViewById(R.id.paired_device_name);
        pairedAlarmId = mView.findViewById(R.id.paired_alarm_id);
        pairedSoftwareVersion = mView.findViewById(R.id.paired_software_version);

        searchButton.setOnClickListener(this);
        unpairButton.setOnClickListener(this);
        initRecyclerView();
        // Runs before the receiver is registered below, but its connect attempt is posted 500 ms
        // later, after registration, so the resulting state broadcasts reach this fragment.
        reConnectBluetooth();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_SCAN_DEVICE);
        filter.addAction(BleProfileService.BROADCAST_LIST_SCAN_DEVICE);
        filter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_INFO);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    private void initRecyclerView() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // Starts with an empty list bound to a fresh adapter.
        clearDeviceList();
    }

    private void showDeviceList() {
        // Every call binds a new adapter over the whole list and attaches the click listener to
        // that new adapter.
        adapter = new RecyclerAdapter<>(getContext(), mList);
        recyclerView.setAdapter(adapter);
        adapter.setRecyclerViewItemClickListener(position -> {
            // Taps are ignored while a connection exists. Otherwise the scan is stopped and the
            // button reset before connecting, and deviceBean is set first because the
            // connected-state handler saves and shows it.
            if (!App.getInstance().getService().isConnected()) {
                deviceBean = mList.get(position);
                isScan = false;
                searchButtonLoading.setVisibility(View.GONE);
                searchButtonText.setText(R.string.search_alarm);
                App.getInstance().getService().scanDevice(isScan);
                showLoading();
                BluetoothDevice device = App.getInstance().getService().getBluetoothAdapter().getRemoteDevice(deviceBean.getAddress());
                App.getInstance().getService().connectDevice(device);
            }
        });
    }

    private void clearDeviceList() {
        mList.clear();
        // Binding a new adapter to the emptied list makes the view drop the old rows.
        adapter = new RecyclerAdapter<>(getContext(), mList);
        recyclerView.setAdapter(adapter);
    }

    private void clickSearchButton() {
        if (!isPair) {  //没有配对
            // With Bluetooth off, a tap only enables the adapter; scanning takes a second tap.
            if (!App.getInstance().getService().getBluetoothAdapter().isEnabled()) {
                App.getInstance().getService().getBluetoothAdapter().enable();
            } else {
                //开启或关闭扫描设备
                isScan = !isScan;
                if (!App.getInstance().getService().isConnected()) {
                    App.getInstance().getService().scanDevice(isScan);
                }
                if (isScan) {   //正在搜索设备
                    clearDeviceList();
                    searchButtonLoading.setVisibility(View.VISIBLE);
                    searchButtonText.setText(R.string.searching);
                } else {    //手动关闭了搜索设备
                    searchButtonLoading.setVisibility(View.GONE);
                    searchButtonText.setText(R.string.search_alarm);
                }
            }
        } else {    //已经配对
            // When paired, the same button reconnects to the saved address or disconnects,
            // depending on the service's current state.
            if (!App.getInstance().getService().isConnected()) {   //尚未连接
                //重连设备
                BluetoothDevice device = App.getInstance().getService().getBluetoothAdapter().getRemoteDevice(deviceBean.getAddress());
                App.getInstance().getService().connectDevice(device);
            } else {
                //断开连接
                App.getInstance().getService().disConnectDevice();
            }
        }
    }

    private void clickUnpairButton() {
        //取消配对
        setPairState(false);
        App.getInstance().getService().disConnectDevice();
        layoutRecyclerView.setVisibility(View.VISIBLE);
        layoutPairedDevice.setVisibility(View.GONE);
        searchButtonText.setText(getContext().getResources().getString(R.string.search_alarm));
    }

    private void addDeviceList(@NonNull AdRecordStore adRecordStore) {
        BluetoothDevice device = adRecordStore.getDevice();
        // The raw scan record is split into advertising records. Only a type 255 record with at
        // least three data bytes that starts with the two expected bytes marks a clock.
        Collection<AdRecord> adRecords = AdRecordUtil.asList(AdRecordUtil.parseScanRecordAsSparseArray(adRecordStore.getScanRecord()));
        if (adRecords != null && adRecords.size() > 0) {
            for (AdRecord adRecord : adRecords) {
                if (adRecord.getType() == 255) {
                    byte[] deviceData = adRecord.getData();
                    if (deviceData != null && deviceData.length >= 3
                            && deviceData[0] == 0x49 && deviceData[1] == 0x53) {   //根据广播数据过滤出闹钟设备
                        // Bytes after the first three form the name, so 8 data bytes give 5 name
                        // bytes. The third byte picks the charset; for any other value, or if
                        // decoding throws, the name stays the one the device reports.
                        byte[] deviceNameData = new byte[deviceData.length - 3];
                        String name = device.getName();
                        System.arraycopy(deviceData, 3, deviceNameData, 0, deviceData.length - 3);
                        try {
                            if (deviceData[2] == 48) {  //ASCII编码
                                name = new String(deviceNameData, "ASCII");
                            } else if (deviceData[2] == 49) {    //UNICODE编码
                                name = new String(deviceNameData, "unicode");
                            } else if (deviceData[2] == 50) { //GBK编码
                                name = new String(deviceNameData, "GBK");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Each matching record adds one row and rebuilds the list.
                        DeviceBean bean = new DeviceBean(device.getAddress(), name, adRecordStore.getRssi());
                        bean.setmViewType(Constant.VIEW_TYPE_CONNECT);
                        mList.add(bean);
                        showDeviceList();    //刷新列表
                    }
                }
            }
        }
    }

    private void updateConnectState(int connectionState) {
        // State codes: 0 is disconnected, -1 a lost link (shown as disconnected), 1 is connected,
        // 2 is connecting. Any other value leaves the UI unchanged.
        if (connectionState == BleProfileService.STATE_DISCONNECTED || connectionState == BleProfileService.STATE_LINK_LOSS) {    //断开连接
            connectStateIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.fail));
            connectStateText.setText(getString(R.string.disconnected));
            connectStateText.setTextColor(getContext().getResources().getColor(R.color.failColor));
            hideLoading();

            // After a disconnect the button reads connect when a pairing is remembered and search
            // otherwise.
            if (isPair) {
                searchButtonText.setText(getContext().getResources().getString(R.string.connect_button));
            } else {
                searchButtonText.setText(getContext().getResources().getString(R.string.search_alarm));
            }

            searchButtonLoading.setVisibility(View.GONE);
            Toast.makeText(getContext(), getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
        } else if (connectionState == BleProfileService.STATE_CONNECTED) {   //连接成功
            connectStateIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.success));
            connectStateText.setText(getString(R.string.connected));
            connectStateText.setTextColor(getContext().getResources().getColor(R.color.successColor));
            hideLoading();

            // Saving the pairing reads deviceBean, which is why the item tap and the restore path
            // set it before connecting.
            setPairState(true);
            clearDeviceList();
            layoutRecyclerView.setVisibility(View.GONE);
            layoutPairedDevice.setVisibility(View.VISIBLE);
            searchButtonText.setText(getString(R.string.disconnect_button));
            searchButtonLoading.setVisibility(View.GONE);
            Toast.makeText(getContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
            pairedDeviceName.setText(deviceBean.getName());
            pairedAlarmId.setText(getActivity().getString(R.string.alarm_id) + ": " + deviceBean.getAlarmId());
        } else if (connectionState == BleProfileService.STATE_CONNECTING) {  //连接中
            connectStateIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.loadding));
            connectStateText.setText(getString(R.string.connecting));
            connectStateText.setTextColor(getContext().getResources().getColor(R.color.loaddingColor));

            searchButtonText.setText(getString(R.string.connecting));
            searchButtonLoading.setVisibility(View.VISIBLE);
        }
    }

    private void setPairState(boolean pair) {
        // The pairing is stored under the pre_ keys that reConnectBluetooth reads back.
        this.isPair = pair;

        if (isPair) {   //配对成功，记录对应信息
            SPUtil.getInstance(getContext()).save("pre_pair", isPair);
            SPUtil.getInstance(getContext()).save("pre_address", deviceBean.getAddress());
            SPUtil.getInstance(getContext()).save("pre_name", deviceBean.getName());
            SPUtil.getInstance(getContext()).save("pre_rssi", deviceBean.getRSSI());
            SPUtil.getInstance(getContext()).save("pre_productId", deviceBean.getProductId());
            SPUtil.getInstance(getContext()).save("pre_softwareVersion", deviceBean.getSoftwareVersion());
        } else {    //取消配对
            // Unpairing writes pre_pair false and blanks the other keys; reConnectBluetooth reads
            // the others only when pre_pair is true, so the blanks are never used to connect.
            SPUtil.getInstance(getContext()).save("pre_pair", isPair);
            SPUtil.getInstance(getContext()).save("pre_address", "");
            SPUtil.getInstance(getContext()).save("pre_name", "");
            SPUtil.getInstance(getContext()).save("pre_rssi", 0);
            SPUtil.getInstance(getContext()).save("pre_productId", "");
            SPUtil.getInstance(getContext()).save("pre_softwareVersion", "");
        }
    }

    private void reConnectBluetooth() {
        //从SharedPreferences中获取之前配对的设备数据
        isPair = (boolean) SPUtil.getInstance(getContext()).get("pre_pair", false);
        if (isPair) {   //保存了之前的配对信息
            String address = (String) SPUtil.getInstance(getContext()).get("pre_address", "");
            String name = (String) SPUtil.getInstance(getContext()).get("pre_name", "");
            int rssi = (int) SPUtil.getInstance(getContext()).get("pre_rssi", 0);
            String productId = (String) SPUtil.getInstance(getContext()).get("pre_productId", "");
            String softwareVersion = (String) SPUtil.getInstance(getContext()).get("pre_softwareVersion", "");
            deviceBean = new DeviceBean(address, name, rssi, productId, softwareVersion);

            layoutRecyclerView.setVisibility(View.GONE);
            layoutPairedDevice.setVisibility(View.VISIBLE);
            searchButtonText.setText(getString(R.string.connect_button));
            searchButtonLoading.setVisibility(View.GONE);
            pairedDeviceName.setText(deviceBean.getName());
            pairedAlarmId.setText(getActivity().getString(R.string.alarm_id) + ": " + deviceBean.getAlarmId());

            // The attempt runs 500 ms later on the main thread. If Bluetooth is off it only
            // enables the adapter, and no connect follows from here.
            new Handler().postDelayed(() -> {
                if (App.getInstance().getService().getBluetoothAdapter().isEnabled()) {
                    BluetoothDevice device = App.getInstance().getService().getBluetoothAdapter().getRemoteDevice(deviceBean.getAddress());
                    App.getInstance().getService().connectDevice(device);
                } else {
                    App.getInstance().getService().getBluetoothAdapter().enable();
                }
            }, 500);
        }
    }

    /**
     * Registered in initEventAndData and unregistered in onDestroyView. It updates views directly,
     * which works because LocalBroadcastManager delivers on the main thread.
     */
    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_SCAN_DEVICE:
                    AdRecordStore store = intent.getParcelableExtra(BleProfileService.EXTRA_SCAN_DEVICE);
                    BluetoothDevice device = store.getDevice();
                    // Advertisers with no name are skipped, and an address already in mList is not
                    // added again, so repeated advertisements from one clock give one row.
                    if (device.getName() != null) {
                        boolean exists = false;
                        for (int i = 0; i < mList.size(); i++) {
                            if (device.getAddress().equals(mList.get(i).getAddress())) {    //该设备已经存在于列表中了
                                exists = true;
                            }
                        }
                        if (!exists) {    //要加入的设备不在列表里面
                            addDeviceList(store);
                        }
                    }
                    break;
                case BleProfileService.BROADCAST_CONNECTION_STATE:  //连接状态
                    // A missing extra defaults to 0, which updateConnectState treats as
                    // disconnected.
                    int connectionState = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
                    updateConnectState(connectionState);
                    break;
                case BleProfileService.BROADCAST_DEVICE_READY:    //设备准备
                    //向设备请求产品信息，同步时间，再请求闹钟、目录及系统设置信息
                    BleSend.getProductInfo();
                    new Handler().postDelayed(() -> BleSend.sendTimeInfo(), 100);
                    new Handler().postDelayed(() -> BleSend.getAlarmInfo(), 200);
                    new Handler().postDelayed(() -> BleSend.getDirInfo(Constant.DIR_ROOT, (byte) 0), 300);
                    new Handler().postDelayed(() -> BleSend.getSettingInfo(), 400);
                    break;
                case BleProfileService.BROADCAST_DEVICE_INFO:   //设备信息
                    String deviceId = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ID);
                    String deviceVersion = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_VERSION);
                    // Updating the bean means a later setPairState(true) saves these values too.
                    deviceBean.setProductId(deviceId);
                    deviceBean.setSoftwareVersion(deviceVersion);
                    // Kept with the pairing, which was saved before the clock told them.
                    SPUtil.getInstance(getContext()).save("pre_productId", deviceId);
                    SPUtil.getInstance(getContext()).save("pre_softwareVersion", deviceVersion);
                    // The version line is the version label, ": V" and the reported string, so
                    // "1.2" shows as V1.2.
                    pairedSoftwareVersion.setText(getActivity().getString(R.string.version) + ": V" + deviceVersion);
                    break;
            }
        }
    };
}
