/*
 * Checks finding, connecting, reconnecting and forgetting a clock, and the paths around them:
 * Bluetooth or GPS switched off, a lost link, a recreated main screen, the service started on its
 * own, and a refused permission. Most tests power on one or more ClockStandIn clocks and set the
 * system state through StartApp.system. They then launch the app and read the connect tab's views,
 * the clock's received frames and the share_data preferences.
 */
package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renleTia.intelliClock.activity.AlarmFragment;
import com.renleTia.intelliClock.activity.ConnectFragment;
import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.activity.SplashActivity;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.stubs.ClockStandIn;
import com.renleTia.stubs.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ConnectTest extends Ui {

    /**
     * Names in three scripts check that advertised names come out as readable text.
     */
    @Test
    public void searchListsEachClockOnceWithItsDecodedName() {
        new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        new ClockStandIn("00:11:22:33:44:02", "時計 B", '1').powerOn();
        new ClockStandIn("00:11:22:33:44:03", "闹钟 C", '2').powerOn();
        // The two flags are Bluetooth on and GPS on, as the next test's toggling shows.
        StartApp.system(true, true);
        View connect = tab(StartApp.launch(), ConnectFragment.class);

        click(connect, R.id.search_button);
        assertEquals("Searching…", text(connect, R.id.search_button_text));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.search_button_loading).getVisibility());
        // Idles 3.1 s so the search has run before the rows are counted.
        idle(3100);

        assertEquals(3, count(connect, R.id.recycler_device));
        // Row order is not fixed, so rows are compared as a set of "name / id" strings.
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
        // Clicking again stops the scan: the text returns and no LE scan callback is left
        // registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithGpsOffWarnsAndWithBluetoothOffTurnsItOn() {
        StartApp.system(true, false);
        View connect = tab(StartApp.launch(), ConnectFragment.class);
        click(connect, R.id.search_button);
        // With GPS off the search does not start, and only a toast says why.
        assertEquals("Please turn on GPS to search", ShadowToast.getTextOfLatestToast());
        assertEquals("Search alarm", text(connect, R.id.search_button_text));

        StartApp.system(false, true);
        click(connect, R.id.search_button);
        // With Bluetooth off, the click turns the adapter on but leaves no scan running.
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
        // The address is saved under pre_address in share_data, the file SPUtil uses.
        assertEquals("00:11:22:33:44:01", main.getSharedPreferences("share_data", 0).getString("pre_address", ""));
        List<String> requests = new ArrayList<>();
        for (String frame : clock.getFrames()) {
            requests.add(frame.substring(0, 4));
        }
        // The exact order of the first request frames after connecting, each keyed by its first
        // four hex digits.
        assertEquals(Arrays.asList("5011", "5001", "5008", "5004", "5009"), requests);
        // Only the yyyyMMdd part of the clock's time is compared with today's date.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), clock.getTime().substring(0, 8));

        // The product's tabs, music included, and the alarm tab with the clock's alarms.
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // This product's config turns on the music tab, and the app moves to the alarm tab with
        // its three alarms.
        assertTrue(nav.getMenu().findItem(R.id.navigation_music).isVisible());
        assertEquals(R.id.navigation_alarm, nav.getSelectedItemId());
        View alarm = tab(main, com.renleTia.intelliClock.activity.AlarmFragment.class);
        assertTrue(alarm.isShown());
        assertEquals(3, count(alarm, R.id.recycler_alarm));
    }

    @Test
    public void aMainScreenCreatedAgainKeepsOneSetOfTabsAndConnects() throws Exception {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        StartApp.system(true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int receivers = receivers();
        // As after a rotation: the tabs come back from the saved state, and the old ones are gone.
        controller.recreate();
        MainActivity main = Ui.connect(controller.get(), clock);
        // Exactly one receiver more than the first instance had, so the recreated screen has not
        // stacked the old registrations on top.
        assertEquals(receivers + 1, receivers());
        // Four fragments, as before, with only the alarm tab's view shown.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        assertEquals("Connected", text(tab(main, ConnectFragment.class), R.id.connect_state_text));
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getView().isShown()).count());
        assertTrue(tab(main, AlarmFragment.class).isShown());
    }

    @Test
    public void aProductThatConfigLacksLeavesTheTabBarAsItWas() {
        // The fifth argument gives a product code the config does not list.
        MainActivity main = Ui.connect(new ClockStandIn("00:11:22:33:44:09", "Clock X", '0', "XX0009").powerOn());
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // With no config entry, the music tab stays hidden and the other tabs stay shown.
        assertFalse(menu.findItem(R.id.navigation_music).isVisible());
        assertTrue(menu.findItem(R.id.navigation_connect).isVisible());
        assertTrue(menu.findItem(R.id.navigation_setting).isVisible());
    }

    @Test
    public void theButtonDisconnectsAndConnectsAgainAndUnpairForgetsTheClock() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        View connect = tab(Ui.connect(clock), ConnectFragment.class);

        // While connected, the search button disconnects; pressed again, it connects to the same
        // clock.
        click(connect, R.id.search_button);
        assertFalse(clock.isConnected());
        assertEquals("Disconnected", text(connect, R.id.connect_state_text));
        assertEquals("Connect", text(connect, R.id.search_button_text));

        click(connect, R.id.search_button);
        waitFor(() -> text(connect, R.id.connect_state_text).equals("Connected"));
        assertTrue(clock.isConnected());

        // Unpair drops the link, shows the search list again and hides the paired layout.
        click(connect, R.id.unpair_button);
        assertFalse(clock.isConnected());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.recycler_device_layout).getVisibility());
        assertEquals(View.GONE, connect.findViewById(R.id.paired_device_layout).getVisibility());
        assertEquals("Search alarm", text(connect, R.id.search_button_text));
        // Read with a default of true, so a pass means pre_pair was saved as false, not just left
        // unset.
        assertFalse(connect.getContext().getSharedPreferences("share_data", 0).getBoolean("pre_pair", true));
    }

    @Test
    public void aDroppedLinkIsALinkLossAndTheButtonConnectsAgain() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        View connect = tab(Ui.connect(clock), ConnectFragment.class);
        clock.dropLink();
        idle(0);
        // A link dropped by the clock, not by the user, leaves the service in STATE_LINK_LOSS and
        // the tab offering Connect.
        assertEquals(BleProfileService.STATE_LINK_LOSS, App.getInstance().getService().getConnectState());
        assertFalse(App.getInstance().getService().isConnected());
        assertEquals("Disconnected", text(connect, R.id.connect_state_text));
        assertEquals("Connect", text(connect, R.id.search_button_text));

        click(connect, R.id.search_button);
        waitFor(() -> App.getInstance().getService().isConnected());
        assertTrue(clock.isConnected());
    }

    /**
     * Writes the pre_* keys a finished pairing leaves, so a launch can start from a saved clock.
     */
    private static void savePairing(ClockStandIn clock) {
        RuntimeEnvironment.getApplication().getSharedPreferences("share_data", 0).edit()
                .putBoolean("pre_pair", true).putString("pre_address", clock.getAddress())
                .putString("pre_name", "Clock A").apply();
    }

    @Test
    public void theNextStartReconnectsTheSavedClock() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        savePairing(clock);
        StartApp.system(true, true);
        View connect = tab(StartApp.launch(), ConnectFragment.class);

        assertEquals(View.VISIBLE, connect.findViewById(R.id.paired_device_layout).getVisibility());
        assertEquals("Clock A", text(connect, R.id.paired_device_name));
        // At launch the saved clock is shown but not yet connected; the connection comes only
        // after the idle.
        assertEquals("Connect", text(connect, R.id.search_button_text));
        idle(600);
        waitFor(clock::isConnected);
    }

    @Test
    public void withBluetoothOffTheNextStartTurnsItOnAndTheServiceReconnects() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        savePairing(clock);
        StartApp.system(false, true);
        StartApp.launch();
        // Launching with Bluetooth off turns the adapter on but does not connect by itself.
        idle(600);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(clock.isConnected());

        // Only a STATE_ON state-change broadcast makes the service connect to the saved clock.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        waitFor(clock::isConnected);
    }

    @Test
    public void sendingWhileNotConnectedShowsAToastAndSendsNothing() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        MainActivity main = Ui.connect(clock);
        clock.dropLink();
        idle(0);

        View alarm = tab(main, AlarmFragment.class);
        ((Switch) row(alarm, R.id.recycler_alarm, 0).findViewById(R.id.alarm_switch)).setChecked(false);
        idle(100);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(clock.alarmEnabled(0));
    }

    @Test
    public void theServiceStartedWithAnAddressConnectsAndWithoutOneRefuses() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        StartApp.system(true, true);
        List<String> names = new ArrayList<>();
        // Collects the names of clocks the service reports as connected on its local broadcasts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0) == BleProfileService.STATE_CONNECTED) {
                    names.add(intent.getStringExtra(BleProfileService.EXTRA_DEVICE_NAME));
                }
            }
        }, BleProfileService.makeIntentFilter());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), BleProfileService.class)
                .putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, clock.getAddress())
                .putExtra(BleProfileService.EXTRA_DEVICE_NAME, "Clock A");
        // A service started with an address and a name connects on its own, with no activity
        // running.
        Robolectric.buildService(BleProfileService.class, start).create().startCommand(0, 1);
        waitFor(() -> names.contains("Clock A"));
        assertTrue(clock.isConnected());

        ServiceController<BleProfileService> bare = Robolectric.buildService(BleProfileService.class).create();
        // Started with no address, the service throws instead of connecting.
        assertThrows(UnsupportedOperationException.class, () -> bare.startCommand(0, 2));
    }

    @Test
    public void aDeniedPermissionShowsTheDialogAndOkOpensMain() {
        SplashActivity splash = StartApp.launchSplash();
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Takes the activity the splash may already have started, so the last assertion sees only
        // the one started after OK.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission denied: some functions may not work",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits 1.1 s for main to open after OK.
        idle(1100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
