/*
 * Shows the setting entries configured for the connected product and opens the matching screen
 * when an entry is tapped. The list is built only when a device-info broadcast supplies the
 * product id: the entries for that id are read from the app's JSON config, and the RecyclerView
 * gets a new adapter each time. Setting-info broadcasts copy each reported value into the entry
 * with the same command. They also keep the reported list for the color screen.
 */
package com.renleTia.intelliClock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseFragment;
import com.renleTia.intelliClock.bean.ConfigBean;
import com.renleTia.intelliClock.bean.SettingBean;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.util.JsonUtil;
import com.renleTia.intelliClock.util.LogUtil;
import com.renleTia.intelliClock.widget.TitleBar;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

    private TitleBar titleBar;
    private RecyclerView recyclerView;
    private ArrayList<SettingBean> mList = new ArrayList<>();
    private RecyclerAdapter<SettingBean> adapter;
    /**
     * Set by device-info broadcasts and compared with each product id in the config.
     */
    private String productId;
    /**
     * The last reported settings, handed whole to ColorActivity.
     */
    private ArrayList<SettingBean> settingBeanList = new ArrayList<>();

    @Override
    protected void initEventAndData(Bundle savedInstanceState) {
        titleBar = mView.findViewById(R.id.title_bar);
        // Only the title is set here; the list waits for the first device-info broadcast.
        titleBar.setTitle(getContext().getResources().getString(R.string.title_setting));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_DEVICE_INFO);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_SETTING_INFO);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with each view in initEventAndData, so it goes with the view.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void initAdapter() {
        // Rebuilds mList from the config on each call. If no product id matches, including when
        // productId is null, the list stays empty.
        ConfigBean configBean = JsonUtil.formatJson(getContext());
        mList.clear();
        // Every product with a matching id adds its entries, in config order.
        for (int i = 0; i < configBean.getProduct().length; i++) {
            if (configBean.getProduct()[i].getProductId().equals(productId)) {
                for (int j = 0; j < configBean.getProduct()[i].getSettingConfig().length; j++) {
                    SettingBean settingBean = configBean.getProduct()[i].getSettingConfig()[j];
                    settingBean.setmViewType(Constant.VIEW_TYPE_SETTING);
                    mList.add(settingBean);
                }
            }
        }
        // A new adapter is made on each call, and initRecyclerView then attaches it.
        adapter = new RecyclerAdapter<>(getContext(), mList);

        adapter.setRecyclerViewItemClickListener(position -> {
            // Commands other than the three below do nothing when tapped.
            String cmd = mList.get(position).getCmd();
            if (cmd.equals(Constant.BLE_COLOR_RGB)) {
                Intent intent = new Intent(getContext(), ColorActivity.class);
                intent.putParcelableArrayListExtra(BleProfileService.EXTRA_SETTING_INFO, settingBeanList);
                startActivity(intent);
            } else if (cmd.equals(Constant.BLE_COUNT_DOWN)) {
                startActivity(new Intent(getContext(), CountdownActivity.class));
            } else if (cmd.equals(Constant.BLE_COUNT_DOWN_NEW)) {
                startActivity(new Intent(getContext(), CountdownNewActivity.class));
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = mView.findViewById(R.id.recycler_setting);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
    }


    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_DEVICE_INFO:
                    productId = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ID);
                    initAdapter();
                    // The order matters: initRecyclerView attaches the adapter that initAdapter
                    // has just built.
                    initRecyclerView();
                    break;
                case BleProfileService.BROADCAST_DEVICE_SETTING_INFO:
                    // Replaces the kept list so ColorActivity later gets the newest values.
                    settingBeanList = intent.getParcelableArrayListExtra(BleProfileService.EXTRA_DEVICE_SETTING);
                    for (int i = 0; i < mList.size(); i++) {
                        for (int j = 0; j < settingBeanList.size(); j++) {
                            // The first reported setting with the same command supplies the data.
                            // Entries with no report keep their config data.
                            if (mList.get(i).getCmd().equals(settingBeanList.get(j).getCmd())) {
                                LogUtil.i("cmd = " + settingBeanList.get(j).getCmd() + ", data = " + settingBeanList.get(j).getData());
                                mList.get(i).setData(settingBeanList.get(j).getData());
                                break;
                            }
                        }
                    }
                    // Rows already on screen show the merged values too.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
