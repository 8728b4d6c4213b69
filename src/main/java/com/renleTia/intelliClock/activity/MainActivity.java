/*
 * Main screen: a bottom navigation bar switches among four fragments kept in one container,
 * showing the chosen one and hiding the one at mPreFragment, which tracks the visible fragment. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, listens to
 * BleProfileService. When device info arrives, it stores the product id, lets configTabBar show
 * only the tabs configured for that product, and after a short delay selects the alarm tab.
 * Fragments are tagged with their class names so a recreated activity reuses them.
 */
package com.renleTia.intelliClock.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renleTia.intelliClock.R;
import com.renleTia.intelliClock.base.BaseActivity;
import com.renleTia.intelliClock.base.BaseFragment;
import com.renleTia.intelliClock.bean.ConfigBean;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.util.JsonUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 选择界面
 */

public class MainActivity extends BaseActivity {

    private BottomNavigationView navView;

    private MenuItem connectMenu, alarmMenu, musicMenu, settingMenu;

    private Fragment[] mFragments;
    /**
     * Index into mFragments of the fragment currently shown; 0 (connect) until a tab is chosen or
     * a visible restored fragment is found.
     */
    private int mPreFragment = 0;

    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPermissions();
        initTabBar();
        // The menu items are set by initTabBar before the receiver that uses them is registered.
        initFragment();

        // 注册蓝牙服务广播接收器
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
        filter.addAction(BleProfileService.BROADCAST_DEVICE_INFO);

        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate, so the receiver is not kept after the activity is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    private boolean switchTab(@NonNull MenuItem item) {
        // All four icons are reset to their plain form first, so only the chosen item shows its
        // selected icon.
        connectMenu.setIcon(R.drawable.connect);
        alarmMenu.setIcon(R.drawable.alarm);
        musicMenu.setIcon(R.drawable.music);
        settingMenu.setIcon(R.drawable.setting);

        switch (item.getItemId()) {
            case R.id.navigation_connect:
                item.setIcon(R.drawable.connect_sel);
                // switchFragment must run before mPreFragment changes, because it hides the
                // fragment at the old index.
                switchFragment(mFragments[0]);
                mPreFragment = 0;
                return true;
            case R.id.navigation_alarm:
                item.setIcon(R.drawable.alarm_sel);
                switchFragment(mFragments[1]);
                mPreFragment = 1;
                return true;
            case R.id.navigation_music:
                item.setIcon(R.drawable.music_sel);
                switchFragment(mFragments[2]);
                mPreFragment = 2;
                return true;
            case R.id.navigation_setting:
                item.setIcon(R.drawable.setting_sel);
                switchFragment(mFragments[3]);
                mPreFragment = 3;
                return true;
        }
        // Returning false for any other id tells the navigation view not to select that item.
        return false;
    }

    private void initFragment() {
        mFragments = new BaseFragment[]{
                new ConnectFragment(),
                new AlarmFragment(),
                new MusicFragment(),
                new SettingFragment()
        };

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            // An activity created again (e.g. after a rotation) gets its fragments back from the
            // manager, shown or hidden as they were: those are kept instead of adding new ones.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(mFragments[i].getClass().getName());
            if (restored != null) {
                mFragments[i] = restored;
                if (!restored.isHidden())
                    mPreFragment = i;
                continue;
            }
            // Each new fragment is tagged with its class name, the key used to find it again
            // above.
            transaction.add(R.id.container, mFragments[i], mFragments[i].getClass().getName());
            // Only the fragment at mPreFragment stays visible; the others are added hidden, so tab
            // switches can show and hide instead of replacing.
            if (i != mPreFragment) {
                transaction.hide(mFragments[i]);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    private void switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment preFragment = mFragments[mPreFragment];
        // Choosing the tab already shown commits nothing.
        if (fragment != preFragment) {
            transaction.show(fragment).hide(preFragment).commitAllowingStateLoss();
        }
    }

    private void initTabBar() {
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // 禁止底部按钮的着色，否则图标会着色，自定义的颜色无效
        navView.setItemIconTintList(null);

        connectMenu = navView.getMenu().findItem(R.id.navigation_connect);
        alarmMenu = navView.getMenu().findItem(R.id.navigation_alarm);
        musicMenu = navView.getMenu().findItem(R.id.navigation_music);
        settingMenu = navView.getMenu().findItem(R.id.navigation_setting);

        // The connect tab starts selected, matching the initial mPreFragment of 0.
        connectMenu.setIcon(R.drawable.connect_sel);
        connectMenu.setChecked(true);
        musicMenu.setVisible(false);            // 一般来说，不显示音乐播放界面
    }

    // 根据产品配置显示底部按钮
    private void configTabBar() {
        boolean isHave = false;
        String[] tabNames = null;
        // The first product whose id equals productId supplies the tab names.
        ConfigBean config = JsonUtil.formatJson(this);

        for (int i = 0; i < config.getProduct().length; i++) {
            if (config.getProduct()[i].getProductId().equals(productId)) {
                isHave = true;
                tabNames = config.getProduct()[i].getTabBarConfig();
                break;
            }
        }

        // Without a matching product, the tabs and the bar are left untouched. With one, every tab
        // is hidden first and only listed names are shown again; unknown names are ignored, and a
        // list naming none leaves no tab visible.
        if (isHave) {
            connectMenu.setVisible(false);
            alarmMenu.setVisible(false);
            musicMenu.setVisible(false);
            settingMenu.setVisible(false);

            for (int j = 0; j < tabNames.length; j++) {
                if (tabNames[j].equals("connect")) {
                    connectMenu.setVisible(true);
                } else if (tabNames[j].equals("alarm")) {
                    alarmMenu.setVisible(true);
                } else if (tabNames[j].equals("music")) {
                    musicMenu.setVisible(true);
                } else if (tabNames[j].equals("setting")) {
                    settingMenu.setVisible(true);
                }
            }

            navView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set at construction, before onCreate, so initTabBar can register it.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = item -> switchTab(item);

    /**
     * Broadcast receiver to monitor the changes in the profile service
     */
    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BleProfileService.BROADCAST_CONNECTION_STATE: {
                    intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0);
                    break;
                }
                case BleProfileService.BROADCAST_DEVICE_INFO: {
                    // The received id replaces any earlier one, and the tab bar is reconfigured
                    // each time this broadcast arrives.
                    final String info = intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ID);
                    productId = info;
                    configTabBar();
                    // After 200 ms the alarm tab is checked and switched to, on the main thread
                    // where LocalBroadcastManager delivers this call and the Handler was created.
                    new Handler().postDelayed(() -> {
                        alarmMenu.setChecked(true);
                        switchTab(alarmMenu);
                    }, 200);
                    break;
                }
            }
        }
    };

    public void checkPermissions() {
        // 检查定位和存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private int compareVersion(@NonNull String version1, @NonNull String version2) {
        // Parts are split on literal dots; the escape is needed because split takes a regular
        // expression.
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");

        int minIndex = Math.min(versionArr1.length, versionArr2.length);
        int diff = 0;
        for (int i = 0; i < minIndex; i++) {
            // Within each common part, a longer string counts as greater before any character
            // comparison, so "10" beats "9" though "10" sorts before "9" as text.
            diff = versionArr1[i].length() - versionArr2[i].length();
            if (diff != 0) {
                break; // 如果有满足条件的结果，退出循环
            }
            diff = versionArr1[i].compareTo(versionArr2[i]);

            if (diff != 0) {
                break; // 如果有满足条件的结果，退出循环
            }
        }
        // If all common parts match, the one with more parts is greater, e.g. "1.2" against
        // "1.2.0" gives -1; the sign carries the result, not the size.
        diff = diff != 0 ? diff : versionArr1.length - versionArr2.length;
        return diff;
    }
}
