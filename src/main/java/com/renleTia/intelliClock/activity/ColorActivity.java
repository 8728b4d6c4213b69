/*
 * Lets the user pick a color for the clock and switch its two automatic color modes, sending each
 * choice over Bluetooth through BleSend. onCreate inflates the layout and calls initEventAndData.
 * That method presets the switches from the settings in the launching intent, builds a 90-cell
 * color grid from colorTab, then attaches the listeners. Picking a grid cell or the white row
 * sends an RGB value and then turns off whichever mode switch is on. The two mode switches are
 * kept from being on together.
 */
package com.renleTia.intelliClock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.adapter.RecyclerAdapter;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.bean.ColorBarBean;
import com.renleTia.intelliClock.bean.SettingBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.widget.TitleBar;

import java.util.ArrayList;

public class ColorActivity extends BaseActivity {
    private TitleBar titleBar;
    private RecyclerAdapter<ColorBarBean> adapter;
    private RecyclerView recyclerView;
    private Switch colorLoopWidget;
    private Switch colorWeekWidget;
    private LinearLayout colorWhite;
    /**
     * Settings carried by the launching intent; read once in initIntent to preset the two
     * switches.
     */
    private ArrayList<SettingBean> settingBeanList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        initEventAndData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.color_white_layout:
                BleSend.sendColorRGB("ffffff00");
                closeSwitch();
                break;
        }
    }

    /**
     * Back closes the screen and returns true, so the key counts as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Grid items built from colorTab in the same order, so an item's position is also its index
     * into colorTab.
     */
    ArrayList<ColorBarBean> mList = new ArrayList<>();
    /**
     * Ninety hex strings, shown in the grid in this order; the chosen one is sent unchanged.
     */
    private final String[] colorTab = {"ff0000", "ff1100", "ff2200", "ff3300", "ff4400", "ff5500", "ff6600", "ff7700", "ff8800", "ff9900", "ffaa00", "ffbb00",
            "ffcc00", "ffdd00", "ffee00", "ffff00", "eeff00", "ddff00", "ccff00", "bbff00", "aaff00", "99ff00", "88ff00", "77ff00",
            "66ff00", "55ff00", "44ff00", "33ff00", "22ff00", "11ff00", "00ff00", "00ff11", "00ff22", "00ff33", "00ff44", "00ff55",
            "00ff66", "00ff77", "00ff88", "00ff99", "00ffaa", "00ffbb", "00ffcc", "00ffdd", "00ffee", "00ffff", "00eeff", "00ddff",
            "00ccff", "00bbff", "00aaff", "0099ff", "0088ff", "0077ff", "0066ff", "0055ff", "0044ff", "0033ff", "0022ff", "0011ff",
            "0000ff", "1100ff", "2200ff", "3300ff", "4400ff", "5500ff", "6600ff", "7700ff", "8800ff", "9900ff", "aa00ff", "bb00ff",
            "cc00ff", "dd00ff", "ee00ff", "ff00ff", "ff00ee", "ff00dd", "ff00cc", "ff00bb", "ff00aa", "ff0099", "ff0088", "ff0077",
            "ff0066", "ff0055", "ff0044", "ff0033", "ff0022", "ff0011"};

    private void initEventAndData() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.title_color));
        titleBar.setLayoutLeftVisibility(View.VISIBLE);
        titleBar.setLayoutLeftOnClickListener(view -> finish());

        colorLoopWidget = findViewById(R.id.color_loop_switch);
        colorWeekWidget = findViewById(R.id.color_week_switch);
        colorWhite = findViewById(R.id.color_white_layout);

        // initIntent runs before the switch listeners are attached, so presetting the switches
        // from the device's own settings does not send those settings back to it.
        initIntent();
        initRecyclerView();
        // Turning loop on turns week off. setChecked(false) on a checked week switch fires the
        // week listener, which sends the week-off command at once, and the delayed post sends it
        // again 100 ms later on this thread's Handler.
        colorLoopWidget.setOnCheckedChangeListener((v, isChecked) -> {
            BleSend.sendSettingInfo(Constant.BLE_COLOR_LOOP, isChecked);
            if (isChecked) {
                colorWeekWidget.setChecked(false);
                new Handler().postDelayed(() -> {
                    BleSend.sendSettingInfo(Constant.BLE_COLOR_WEEK, false);
                }, 100);
            }
        });
        // Same as the loop listener with the roles swapped: turning week on turns loop off.
        colorWeekWidget.setOnCheckedChangeListener((v, isChecked) -> {
            BleSend.sendSettingInfo(Constant.BLE_COLOR_WEEK, isChecked);
            if (isChecked) {
                colorLoopWidget.setChecked(false);
                new Handler().postDelayed(() -> {
                    BleSend.sendSettingInfo(Constant.BLE_COLOR_LOOP, false);
                }, 100);
            }
        });
        colorWhite.setOnClickListener(this);
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Each entry is a cmd/data pair; a switch is checked for any data other than "00", so
            // "01" checks it and "00" leaves it off.
            settingBeanList = intent.getParcelableArrayListExtra(BleProfileService.EXTRA_SETTING_INFO);
            //根据蓝牙返回的数据，设置响应的UI
            for (int i = 0; i < settingBeanList.size(); i++) {
                String cmd = settingBeanList.get(i).getCmd();
                String data = settingBeanList.get(i).getData();
                if (cmd.equals(Constant.BLE_COLOR_LOOP)) {
                    colorLoopWidget.setChecked(!data.equals("00"));
                } else if (cmd.equals(Constant.BLE_COLOR_WEEK)) {
                    colorWeekWidget.setChecked(!data.equals("00"));
                }
            }
        }
    }

    private void initAdapter() {
        for (int i = 0; i < colorTab.length; i++) {
            ColorBarBean bean = new ColorBarBean(colorTab[i]);
            bean.setmViewType(Constant.VIEW_TYPE_COLOR_BAR);
            mList.add(bean);
        }
        adapter = new RecyclerAdapter<>(this, mList);
        // position indexes colorTab directly because mList was filled from it in order.
        adapter.setRecyclerViewItemClickListener(position -> {
            BleSend.sendColorRGB(colorTab[position]);
            closeSwitch();
        });
    }

    private void initRecyclerView() {
        //初始化列表
        initAdapter();
        recyclerView = findViewById(R.id.recycler_color_bar);
        // 30 spans laid out vertically, so the 90 colors form 3 rows of 30 cells.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(30, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called after a color is sent so that no automatic mode stays on; a switch that is already
     * off sends nothing. Unchecking fires that switch's listener, which sends the off command at
     * once, and the delayed post repeats it after 100 ms.
     */
    private void closeSwitch() {
        if (colorLoopWidget.isChecked()) {  //如果接受了其他命令码
            colorLoopWidget.setChecked(false);
            new Handler().postDelayed(() -> {
                BleSend.sendSettingInfo(Constant.BLE_COLOR_LOOP, false);
            }, 100);
        }
        if (colorWeekWidget.isChecked()) {
            colorWeekWidget.setChecked(false);
            new Handler().postDelayed(() -> {
                BleSend.sendSettingInfo(Constant.BLE_COLOR_WEEK, false);
            }, 100);
        }
    }
}
