package com.renleTia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * STAND-IN for the Android system's part of a start, run by Robolectric: it grants the permissions
 * SplashActivity checks, turns Bluetooth and GPS on, powers on two clock stand-ins, launches
 * SplashActivity as the launcher does, runs the main looper until MainActivity shows and prints
 * the screen. Run it with `mvn test -Dtest=StartApp`; it is not part of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        system(true, true);
        new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        new ClockStandIn("00:11:22:33:44:02", "時計 B", '1').powerOn();
        printScreen(launch());
    }

    /** Grants the permissions the app asks for, and sets Bluetooth and GPS. */
    public static void system(boolean bluetoothOn, boolean gpsOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    /** Launches SplashActivity as the launcher does and returns MainActivity once it shows. */
    public static MainActivity launch() {
        Intent next = shadowOf(launchSplash()).getNextStartedActivity();
        return (MainActivity) startActivity(next);
    }

    /** Launches SplashActivity as the launcher does and runs it until it starts the next screen. */
    public static SplashActivity launchSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return splash;
    }

    /** Starts the activity an intent names, as the system does for startActivity. */
    public static Activity startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The intent crosses to the system and back as a parcel, so extras arrive as copies.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Activity activity = Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Prints the activity and the texts that are visible on it. */
    public static void printScreen(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
