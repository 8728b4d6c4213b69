package com.renleTia.intelliClock;

import static com.renleTia.intelliClock.Ui.click;
import static com.renleTia.intelliClock.Ui.count;
import static com.renleTia.intelliClock.Ui.idle;
import static com.renleTia.intelliClock.Ui.row;
import static com.renleTia.intelliClock.Ui.tab;
import static com.renleTia.intelliClock.Ui.text;
import static com.renleTia.intelliClock.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.renleTia.intelliClock.activity.ConnectFragment;
import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.stubs.ClockStandIn;
import com.renleTia.stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void searchListsEachClockOnceWithItsDecodedName() {
        new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        new ClockStandIn("00:11:22:33:44:02", "時計 B", '1').powerOn();
        new ClockStandIn("00:11:22:33:44:03", "闹钟 C", '2').powerOn();
        StartApp.system(true, true);
        View connect = tab(StartApp.launch(), ConnectFragment.class);

        click(connect, R.id.search_button);
        assertEquals("Searching…", text(connect, R.id.search_button_text));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.search_button_loading).getVisibility());
        idle(3100);

        assertEquals(3, count(connect, R.id.recycler_device));
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View row = row(connect, R.id.recycler_device, i);
            rows.add(text(row, R.id.device_name) + " / " + text(row, R.id.device_alarm_id));
        }
        assertTrue(rows.contains("Clock A / Alarm ID: 00:11:22:33:44:01"));
        assertTrue(rows.contains("時計 B / Alarm ID: 00:11:22:33:44:02"));
        assertTrue(rows.contains("闹钟 C / Alarm ID: 00:11:22:33:44:03"));

        click(connect, R.id.search_button);
        assertEquals("Search alarm", text(connect, R.id.search_button_text));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithGpsOffWarnsAndWithBluetoothOffTurnsItOn() {
        StartApp.system(true, false);
        View connect = tab(StartApp.launch(), ConnectFragment.class);
        click(connect, R.id.search_button);
        assertEquals("Please turn on GPS to search", ShadowToast.getTextOfLatestToast());
        assertEquals("Search alarm", text(connect, R.id.search_button_text));

        StartApp.system(false, true);
        click(connect, R.id.search_button);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingAClockConnectsPairsAndShowsItsTabs() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        MainActivity main = Ui.connect(clock);
        View connect = tab(main, ConnectFragment.class);

        assertEquals("Connected", text(connect, R.id.connect_state_text));
        assertEquals("Clock A", text(connect, R.id.paired_device_name));
        assertEquals("Alarm ID: 00:11:22:33:44:01", text(connect, R.id.paired_alarm_id));
        assertEquals("Version: V1.0.2", text(connect, R.id.paired_software_version));
        assertEquals(View.GONE, connect.findViewById(R.id.recycler_device_layout).getVisibility());
        assertEquals("Disconnect", text(connect, R.id.search_button_text));
        assertTrue(ShadowToast.showedToast("Connected"));
        assertEquals("00:11:22:33:44:01", main.getSharedPreferences("share_data", 0).getString("pre_address", ""));
        assertNotNull(clock.getTime());

        // The product's tabs, music included, and the alarm tab with the clock's alarms.
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.navigation_music).isVisible());
        assertEquals(R.id.navigation_alarm, nav.getSelectedItemId());
        View alarm = tab(main, com.renleTia.intelliClock.activity.AlarmFragment.class);
        assertTrue(alarm.isShown());
        assertEquals(3, count(alarm, R.id.recycler_alarm));
    }
}
