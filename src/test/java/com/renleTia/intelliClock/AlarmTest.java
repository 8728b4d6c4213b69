/*
 * Checks the alarm tab and its edit and ring screens against a ClockStandIn connected before each
 * test, asserting both the rows on screen and the records the clock ends up holding. A test opens
 * an edit screen by clicking a row, changes it, then confirms with OK or leaves with back. The
 * result is passed back to the main screen before the rows are read again. Sends reach the clock
 * asynchronously, so clock-side checks go through waitFor or follow an idle.
 */
package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;

import com.renleTia.intelliClock.activity.AlarmFragment;
import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.activity.RingEditActivity;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.stubs.ClockStandIn;
import com.renleTia.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AlarmTest extends Ui {
    private ClockStandIn clock;
    private MainActivity main;
    private View alarms;
    /**
     * Set by edit() so ok() and the back test can route the result to the request that opened the
     * edit screen.
     */
    private Intent editIntent;

    /**
     * Every test starts with a freshly powered clock, connected through Ui.connect, and the alarm
     * tab's view at hand.
     */
    @Before
    public void connect() {
        clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        main = Ui.connect(clock);
        alarms = tab(main, AlarmFragment.class);
    }

    /**
     * Text of view id in alarm row position, built on the base class's row(View, int, int).
     */
    private String row(int position, int id) {
        return text(row(alarms, R.id.recycler_alarm, position), id);
    }

    /**
     * The test runtime records a started activity instead of running it, so the intent is captured
     * and the edit screen is started by hand.
     */
    private Activity edit(int position) {
        row(alarms, R.id.recycler_alarm, position).performClick();
        idle(0);
        editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return StartApp.startActivity(editIntent);
    }

    /**
     * Static because JUnit runs each test on a new instance, and the spacing must hold between
     * tests too.
     */
    private static long lastOk;

    private void ok(Activity edit) {
        // The edit screen drops a second OK within 500 ms, as from a double tap.
        try {
            // Sleeps only what is left of 510 ms since the last OK. After 200 ms it sleeps 310 ms;
            // after 600 ms, max(0, -90) gives 0.
            Thread.sleep(Math.max(0, 510 - (System.currentTimeMillis() - lastOk)));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        lastOk = System.currentTimeMillis();
        edit.findViewById(R.id.ok_button).performClick();
        returnResult(edit, main, editIntent);
        // Gives the resulting send time to go out before the caller checks rows or the clock.
        idle(300);
    }

    @Test
    public void eachAlarmIsARowWithTimeRepeatRingAndSwitch() {
        assertEquals(3, count(alarms, R.id.recycler_alarm));
        assertEquals("07:30", row(0, R.id.alarm_time));
        // Each day name ends with a space; "Once" and "Every day" do not.
        assertEquals("Alarm1, Mon Tue Wed Thu Fri ", row(0, R.id.alarm_loop));
        assertEquals("Ring: Birds", row(0, R.id.alarm_ring));
        assertEquals("Memo: 2027-03-15", row(1, R.id.alarm_loop));
        assertEquals("Wake, Every day", row(2, R.id.alarm_loop));
        assertTrue(((Switch) row(alarms, R.id.recycler_alarm, 0).findViewById(R.id.alarm_switch)).isChecked());
        assertFalse(((Switch) row(alarms, R.id.recycler_alarm, 2).findViewById(R.id.alarm_switch)).isChecked());
    }

    @Test
    public void theSwitchSendsTheAlarmWithItsNewEnableFlag() {
        ((Switch) row(alarms, R.id.recycler_alarm, 0).findViewById(R.id.alarm_switch)).setChecked(false);
        ((Switch) row(alarms, R.id.recycler_alarm, 2).findViewById(R.id.alarm_switch)).setChecked(true);
        waitFor(() -> !clock.alarmEnabled(0) && clock.alarmEnabled(2));
        // Turning row 2 on sends the alarm with its volume, still 12 at byte 6.
        assertEquals(12, clock.getAlarm(2)[6]);
    }

    @Test
    public void aSwitchActsOnlyOnItsOwnAlarmAfterTheRowsAreDrawnAgain() {
        // Confirming an edit redraws the rows; the checks below show row 2's switch still drives
        // alarm 2 only.
        ok(edit(2));
        ((Switch) row(alarms, R.id.recycler_alarm, 2).findViewById(R.id.alarm_switch)).setChecked(false);
        waitFor(() -> !clock.alarmEnabled(2));
        ok(edit(0));
        // Waits until the clock has as many 5002 frames as there were sends above, then idles so
        // the rows are redrawn before the checks.
        waitFor(() -> clock.getFrames().stream().filter(f -> f.startsWith("5002")).count() >= 3);
        idle(300);
        assertFalse(clock.alarmEnabled(2));
        assertFalse(((Switch) row(alarms, R.id.recycler_alarm, 2).findViewById(R.id.alarm_switch)).isChecked());
    }

    @Test
    public void editingTimeDaysAndRingCountSendsTheAlarmAndUpdatesTheRow() {
        Activity edit = edit(0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.week_repeat_layout).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.date_layout).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.seek_bar_layout).getVisibility());
        // Index 5 of the week list is Sat, as the row text below shows; the list runs from Mon at
        // index 0.
        pick(edit.findViewById(R.id.hour_picker), 8);
        pick(edit.findViewById(R.id.minute_picker), 5);
        row(edit.getWindow().getDecorView(), R.id.week_recycler_view, 5).performClick();
        edit.findViewById(R.id.ring_count_layout).performClick();
        // The second item reads "Three times" and reaches the clock as 3 at byte 5.
        chooseItem(1);
        assertEquals("Three times", text(edit.getWindow().getDecorView(), R.id.ring_count));
        ok(edit);

        assertEquals("08:05", row(0, R.id.alarm_time));
        assertEquals("Alarm1, Mon Tue Wed Thu Fri Sat ", row(0, R.id.alarm_loop));
        waitFor(() -> clock.alarmTime(0).equals("08:05"));
        // Six days are ticked, Mon to Sat, and 0x3f has its six low bits set.
        assertEquals(0x3f, clock.getAlarm(0)[4]);
        assertEquals(3, clock.getAlarm(0)[5]);

        // What the clock holds reads back as the same row.
        BleSend.getAlarmInfo();
        waitFor(() -> row(0, R.id.alarm_ring).equals("Ring: Birds") && row(0, R.id.alarm_time).equals("08:05"));
        assertEquals("Alarm1, Mon Tue Wed Thu Fri Sat ", row(0, R.id.alarm_loop));
    }

    @Test
    public void uncheckingEveryDayMakesTheAlarmRingOnce() {
        Activity edit = edit(0);
        // Rows 0 to 4 are the ticked Mon to Fri. With none ticked, the row reads "Once" and byte 4
        // becomes 0x80.
        for (int day = 0; day < 5; day++) {
            row(edit.getWindow().getDecorView(), R.id.week_recycler_view, day).performClick();
        }
        ok(edit);
        assertEquals("Alarm1, Once", row(0, R.id.alarm_loop));
        waitFor(() -> clock.getAlarm(0)[4] == (byte) 0x80);
    }

    @Test
    public void aMemoAlarmTakesItsDateFromTheDatePicker() {
        Activity edit = edit(1);
        assertEquals(View.GONE, edit.findViewById(R.id.week_repeat_layout).getVisibility());
        assertEquals("2027-03-15", text(edit.getWindow().getDecorView(), R.id.date_text));
        edit.findViewById(R.id.date_layout).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2028, 0, 9) is 9 January 2028. It shows as
        // 2028-01-09 and is sent as the ASCII text "280109" from byte 6.
        dialog.updateDate(2028, 0, 9);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ok(edit);

        assertEquals("Memo: 2028-01-09", row(1, R.id.alarm_loop));
        waitFor(() -> new String(clock.getAlarm(1), 6, 6, StandardCharsets.US_ASCII).equals("280109"));
    }

    @Test
    public void aWakeAlarmSendsItsVolumeWhenTheDragEnds() {
        Activity edit = edit(2);
        // A wake alarm hides the ring count and shows a volume bar instead.
        assertEquals(View.GONE, edit.findViewById(R.id.ring_count_layout).getVisibility());
        SeekBar volume = edit.findViewById(R.id.widget_seek_bar);
        assertEquals(12, volume.getProgress());
        drag(volume, 20);
        // The end of the drag sends setting 1011 at once, before OK, with 20 as the hex text "14".
        waitFor(() -> "14".equals(clock.getSetting("1011")));
        ok(edit);
        // OK then stores 20 at byte 6 and turns the alarm on, though it started off.
        waitFor(() -> clock.getAlarm(2)[6] == 20 && clock.alarmEnabled(2));
    }

    @Test
    public void backLeavesTheRowAndTheClockUnchanged() {
        Activity edit = edit(0);
        pick(edit.findViewById(R.id.hour_picker), 11);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnResult(edit, main, editIntent);
        // Back returns RESULT_CANCELED, so the row keeps 07:30. The idle lets any stray send
        // arrive before the clock is checked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("07:30", row(0, R.id.alarm_time));
        idle(300);
        assertEquals("07:30", clock.alarmTime(0));
    }

    @Test
    public void theChosenRingIsPlayedThenSentWithTheAlarm() {
        Activity edit = edit(0);
        edit.findViewById(R.id.ring_name_layout).performClick();
        Intent ringIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity ring = StartApp.startActivity(ringIntent);
        View screen = ring.getWindow().getDecorView();
        waitFor(() -> count(screen, R.id.recycler_ring) == 4);

        // Row 0 is a folder. Opening it shows two rows and sets the left text to "Alarms", and the
        // left button then goes back to the root's four rows.
        row(screen, R.id.recycler_ring, 0).performClick();
        waitFor(() -> count(screen, R.id.recycler_ring) == 2);
        assertEquals("Alarms", text(screen, R.id.title_bar_left_text));
        assertEquals("Bell", text(row(screen, R.id.recycler_ring, 1), R.id.file_name));
        screen.findViewById(R.id.title_bar_left_layout).performClick();
        waitFor(() -> count(screen, R.id.recycler_ring) == 4);

        // Past sequence number 127 the requests still go out and their listings still show.
        for (int i = 0; i < 14; i++) {
            row(screen, R.id.recycler_ring, 0).performClick();
            waitFor(() -> count(screen, R.id.recycler_ring) == 2);
            screen.findViewById(R.id.title_bar_left_layout).performClick();
            waitFor(() -> count(screen, R.id.recycler_ring) == 4);
        }
        // Row 2 starts a preview of ring b00000000001 on the clock. The right button stops it and
        // closes with that ring, named Morning, as the result.
        row(screen, R.id.recycler_ring, 2).performClick();
        waitFor(() -> "b00000000001".equals(clock.getPlaying()));
        screen.findViewById(R.id.title_bar_right_layout).performClick();
        waitFor(() -> clock.getPlaying() == null);
        returnResult(ring, edit, ringIntent);
        assertEquals("Morning", text(edit.getWindow().getDecorView(), R.id.ring_name));
        ok(edit);

        assertEquals("Ring: Morning", row(0, R.id.alarm_ring));
        // The ring is kept in bytes 17 to 22, and its name in UTF-16BE from byte 23 to the end.
        waitFor(() -> com.renleTia.intelliClock.util.HexUtil.encodeHexStr(Arrays.copyOfRange(clock.getAlarm(0), 17, 23)).equals("b00000000001"));
        byte[] record = clock.getAlarm(0);
        assertEquals("Morning", new String(record, 23, record.length - 23, StandardCharsets.UTF_16BE));
    }

    /** Opens the ring screen of the first alarm and previews its last root file. */
    private Activity previewARing() {
        Activity edit = edit(0);
        edit.findViewById(R.id.ring_name_layout).performClick();
        Activity ring = StartApp.startActivity(shadowOf(edit).getNextStartedActivityForResult().intent);
        View screen = ring.getWindow().getDecorView();
        waitFor(() -> count(screen, R.id.recycler_ring) == 4);
        row(screen, R.id.recycler_ring, 3).performClick();
        waitFor(() -> "b00000000002".equals(clock.getPlaying()));
        return ring;
    }

    @Test
    public void theRingScreensLeftButtonAtTheRootStopsThePreviewAndCloses() {
        Activity ring = previewARing();
        ring.findViewById(R.id.title_bar_left_layout).performClick();
        waitFor(() -> clock.getPlaying() == null);
        assertTrue(ring.isFinishing());
        // A null result intent means no ring is handed back.
        assertNull(shadowOf(ring).getResultIntent());
    }

    @Test
    public void aClosedRingScreenHearsNoMoreBroadcasts() throws Exception {
        int receivers = receivers();
        // A full create-to-destroy cycle must leave the registered receiver count where it was.
        Robolectric.buildActivity(RingEditActivity.class).setup().pause().stop().destroy();
        assertEquals(receivers, receivers());
    }

    @Test
    public void backOnTheRingScreenStopsThePreviewAndCloses() {
        Activity ring = previewARing();
        ring.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back ends the preview as the left button does at the root.
        waitFor(() -> clock.getPlaying() == null);
        assertTrue(ring.isFinishing());
    }
}
