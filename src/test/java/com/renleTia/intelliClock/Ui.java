package com.renleTia.intelliClock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.util.SPUtil;
import com.renleTia.stubs.ClockStandIn;
import com.renleTia.stubs.StartApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What a user does on the screens, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class Ui {

    /**
     * LocalBroadcastManager and SPUtil are process-wide singletons that outlive Robolectric's
     * application: the screens of the test before would still receive this test's broadcasts, and
     * the pairing would be kept in the application before.
     */
    @Before
    public void newProcess() throws Exception {
        for (Field instance : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                SPUtil.class.getDeclaredField("sInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (the app's threads answer in between). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static View tab(MainActivity main, Class<? extends Fragment> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName()).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    /** The row view of a list, scrolled onto the screen. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(View root, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) root.findViewById(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Starts the app and connects to the clock as a user does: search, then tap it. */
    static MainActivity connect(ClockStandIn clock) {
        StartApp.system(true, true);
        return connect(StartApp.launch(), clock);
    }

    /** Connects the main screen to the clock as a user does: search, then tap it. */
    static MainActivity connect(MainActivity main, ClockStandIn clock) {
        View connect = tab(main, com.renleTia.intelliClock.activity.ConnectFragment.class);
        click(connect, R.id.search_button);
        idle(1100);
        for (int i = 0; i < count(connect, R.id.recycler_device); i++) {
            if (text(row(connect, R.id.recycler_device, i), R.id.device_alarm_id).endsWith(clock.getAddress())) {
                row(connect, R.id.recycler_device, i).performClick();
                break;
            }
        }
        List<Intent> settings = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                settings.add(intent);
            }
        }, new IntentFilter("BleProfileService.BROADCAST_DEVICE_SETTING_INFO"));
        waitFor(() -> !settings.isEmpty());
        idle(300);
        return main;
    }

    /** How many receivers the screens have registered with LocalBroadcastManager. */
    static int receivers() throws Exception {
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }

    /** The screen the activity started, as the system shows it. */
    static Activity started(Activity from) {
        return StartApp.startActivity(shadowOf(from).getNextStartedActivity());
    }

    /** Turns a picker to a value as a finger does: the picker's listener hears it. */
    static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Drags a seek bar to a value and lets go. */
    static void drag(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        idle(0);
    }

    /** Taps a row of the list dialog on screen. */
    static void chooseItem(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        idle(0);
    }

    /** Hands the result of a finished screen back to the one that started it for a result. */
    static void returnResult(Activity from, Activity to, Intent started) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(0);
    }
}
