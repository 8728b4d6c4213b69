package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renleTia.intelliClock.activity.ColorActivity;
import com.renleTia.intelliClock.activity.ConnectFragment;
import com.renleTia.intelliClock.activity.CountdownActivity;
import com.renleTia.intelliClock.activity.CountdownNewActivity;
import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.activity.SettingFragment;
import com.renleTia.stubs.ClockStandIn;
import com.renleTia.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class SettingTest extends Ui {
    /**
     * The clock, activity and tab view are set anew before each test and shared by the helpers
     * below.
     */
    private ClockStandIn clock;
    private MainActivity main;
    private View settings;

    @Before
    public void openTheSettingsTab() {
        clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        main = Ui.connect(clock);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        idle(0);
        settings = tab(main, SettingFragment.class);
    }

    /**
     * Returns the row at this position of the settings list.
     */
    private View row(int position) {
        return row(settings, R.id.recycler_setting, position);
    }

    /** Waits until the clock has taken these frames, in this order, since the mark. */
    private void clockTakes(int mark, String... frames) {
        // Waits for at least the expected number of new frames, then idles 200 ms so that a late
        // extra frame is also in the list compared below.
        waitFor(() -> clock.getFrames().size() >= mark + frames.length);
        idle(200);
        // The whole tail after the mark must match, not just its start.
        assertEquals(Arrays.asList(frames), clock.getFrames().subList(mark, clock.getFrames().size()));
    }

    @Test
    public void eachRowOfTheProductShowsItsTitleAndTheClocksValue() {
        // There are fourteen rows. By position, 0 and 1 are switches, 2 to 5 action sheets, 6 to 8
        // seek bars, 9 a number input, 10 the stopwatch, and 11 to 13 open screens.
        assertEquals(14, count(settings, R.id.recycler_setting));
        assertEquals("Display", text(row(0), R.id.setting_switch_text));
        assertTrue(((Switch) row(0).findViewById(R.id.setting_switch)).isChecked());
        assertFalse(((Switch) row(1).findViewById(R.id.setting_switch)).isChecked());
        assertEquals("White", text(row(5), R.id.setting_action_sheet_value));
        assertEquals(40, ((SeekBar) row(6).findViewById(R.id.setting_seek_bar)).getProgress());
        assertEquals("10 min", text(row(7), R.id.setting_seek_bar_view_value));
        assertEquals(2, ((SeekBar) row(8).findViewById(R.id.setting_seek_bar_step)).getProgress());
        assertEquals("Number", text(row(9), R.id.setting_input_number_text));
        assertEquals("Countdown", text(row(12), R.id.setting_click_text));
    }

    @Test
    public void switchesSendTheirCodeWithOneOrZero() {
        int mark = clock.getFrames().size();
        ((Switch) row(0).findViewById(R.id.setting_switch)).setChecked(false);
        ((Switch) row(1).findViewById(R.id.setting_switch)).setChecked(true);
        // Unchecking row 0 sends 00 under 1001 and checking row 1 sends 01 under 1005, one frame
        // per change.
        clockTakes(mark, "1001 00", "1005 01");
        assertEquals("01", clock.getSetting("1005"));
    }

    /** Scrolls the list to its end and back to the top as a finger does, so rows are drawn again. */
    private void scrollDownAndBack() {
        RecyclerView list = settings.findViewById(R.id.recycler_setting);
        // Scrolls ten steps of 100 px down, then ten back up, idling between steps so that the
        // list lays out and rebinds rows.
        for (int dy : new int[]{100, -100}) {
            for (int i = 0; i < 10; i++) {
                list.scrollBy(0, dy);
                idle(20);
            }
        }
    }

    @Test
    public void rowsDrawnAgainAfterScrollingSendNothingAndShowTheValuesSet() {
        int mark = clock.getFrames().size();
        // Scrolling before any change shows that binding rows sends nothing, so only the five
        // changes below may reach the clock.
        scrollDownAndBack();
        ((Switch) row(0).findViewById(R.id.setting_switch)).setChecked(false);
        ((Switch) row(1).findViewById(R.id.setting_switch)).setChecked(true);
        row(3).findViewById(R.id.setting_action_sheet_layout).performClick();
        chooseItem(1);
        drag(row(6).findViewById(R.id.setting_seek_bar), 75);
        drag(row(8).findViewById(R.id.setting_seek_bar_step), 3);
        scrollDownAndBack();
        // Dragging row 6 to 75 sends 4b, which is 75 in hex.
        clockTakes(mark, "1001 00", "1005 01", "1013 01", "1002 4b", "1032 63");
        assertFalse(((Switch) row(0).findViewById(R.id.setting_switch)).isChecked());
        assertTrue(((Switch) row(1).findViewById(R.id.setting_switch)).isChecked());
        assertEquals("Fahrenheit", text(row(3), R.id.setting_action_sheet_value));
        assertEquals(75, ((SeekBar) row(6).findViewById(R.id.setting_seek_bar)).getProgress());
        assertEquals(3, ((SeekBar) row(8).findViewById(R.id.setting_seek_bar_step)).getProgress());
    }

    @Test
    public void rowsDrawnAgainAfterScrollingShowOnlyTheirOwnParts() {
        scrollDownAndBack();
        // Only the stopwatch row shows buttons, and only the last three rows open a screen.
        for (int i = 0; i < 11; i++) {
            // Row 10, the stopwatch, is the only row whose button layout is visible.
            assertEquals(i == 10 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.setting_btn_layout).getVisibility());
            row(i).performClick();
        }
        idle(0);
        // Clicking rows 0 to 10 starts no activity, unlike rows 11 to 13, which open uses.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rowsOnScreenTakeTheClocksValuesWhenTheyArriveAfterAReconnect() {
        // The rows are drawn from the config when the clock is known; its settings come later.
        View connect = tab(main, ConnectFragment.class);
        click(connect, R.id.search_button);
        click(connect, R.id.search_button);
        // Waits until the clock has taken two frames starting with 5009, then idles before the
        // rows are checked.
        waitFor(() -> clock.getFrames().stream().filter(f -> f.startsWith("5009")).count() == 2);
        idle(300);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        // Row 1 must show the clock's value, off, as it did before the reconnect.
        assertFalse(((Switch) row(1).findViewById(R.id.setting_switch)).isChecked());
    }

    @Test
    public void actionSheetsSendTheChosenRow() {
        int mark = clock.getFrames().size();
        // Display mode offers only the modes in showMode, and sends the mode's own index.
        row(2).findViewById(R.id.setting_action_sheet_layout).performClick();
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // List position 2 sends mode 03 and shows Auto cycle, so list positions and mode numbers
        // differ.
        chooseItem(2);
        assertEquals("Auto cycle", text(row(2), R.id.setting_action_sheet_value));
        row(3).findViewById(R.id.setting_action_sheet_layout).performClick();
        chooseItem(1);
        row(4).findViewById(R.id.setting_action_sheet_layout).performClick();
        chooseItem(2);
        row(5).findViewById(R.id.setting_action_sheet_layout).performClick();
        chooseItem(1);
        assertEquals("Pink", text(row(5), R.id.setting_action_sheet_value));
        // Row 3 at position 1 sends 1013 01, row 4 at position 2 sends 1050 02, and choosing Pink
        // sends a 2001 frame.
        clockTakes(mark, "1003 03", "1013 01", "1050 02", "2001 ff808000");
    }

    @Test
    public void seekBarsSendTheirValueWhenTheDragEnds() {
        int mark = clock.getFrames().size();
        // A touch that leaves the thumb where it was sends that value.
        drag(row(6).findViewById(R.id.setting_seek_bar), 40);
        drag(row(6).findViewById(R.id.setting_seek_bar), 75);
        SeekBar minutes = row(7).findViewById(R.id.setting_seek_bar_view);
        assertEquals(60, minutes.getMax());
        // Zero shows as Close and sends 00, while 25 shows as 25 min and sends 19, which is 25 in
        // hex.
        drag(minutes, 0);
        assertEquals("Close", text(row(7), R.id.setting_seek_bar_view_value));
        drag(minutes, 25);
        assertEquals("25 min", text(row(7), R.id.setting_seek_bar_view_value));
        drag(row(8).findViewById(R.id.setting_seek_bar_step), 3);
        // Each drag sends exactly one frame, five in all.
        clockTakes(mark, "1002 28", "1002 4b", "1004 00", "1004 19", "1032 63");
    }

    @Test
    public void theStopwatchStartsPausesAndClearsOnce() {
        int mark = clock.getFrames().size();
        // Start sends 01 and turns the label to Pause, and the next click sends 02 and turns it
        // back.
        click(row(10), R.id.setting_btn_start);
        assertEquals("Pause", text(row(10), R.id.setting_btn_start));
        click(row(10), R.id.setting_btn_start);
        assertEquals("Start", text(row(10), R.id.setting_btn_start));
        click(row(10), R.id.setting_btn_clear);
        // The second clear adds no frame, so only one 2004 00 is expected.
        click(row(10), R.id.setting_btn_clear);
        clockTakes(mark, "2004 01", "2004 02", "2004 00");
    }

    /**
     * Clicks the row and returns the activity it started. Used for rows 11 to 13.
     */
    private Activity open(int position) {
        row(position).performClick();
        idle(0);
        return started(main);
    }

    @Test
    public void theColourScreenSetsTheModesAndSendsColours() {
        ColorActivity color = (ColorActivity) open(11);
        Switch loop = color.findViewById(R.id.color_loop_switch);
        Switch week = color.findViewById(R.id.color_week_switch);
        // The colour screen opens with loop on and week off.
        assertTrue(loop.isChecked());
        assertFalse(week.isChecked());

        int mark = clock.getFrames().size();
        // Turning week on turns loop off and sends three frames, which are checked in order.
        week.setChecked(true);
        assertFalse(loop.isChecked());
        idle(200);
        clockTakes(mark, "1014 01", "1017 00", "1017 00");

        mark = clock.getFrames().size();
        // Picking the sixth colour bar turns week off and sends the colour, followed by two 1014
        // 00 frames.
        row(color.getWindow().getDecorView(), R.id.recycler_color_bar, 5).findViewById(R.id.color_bar).performClick();
        idle(200);
        assertFalse(week.isChecked());
        clockTakes(mark, "2001 ff5500", "1014 00", "1014 00");

        mark = clock.getFrames().size();
        click(color.getWindow().getDecorView(), R.id.color_white_layout);
        // The white option sends a single 2001 frame.
        clockTakes(mark, "2001 ffffff00");
    }

    @Test
    public void theCountdownSendsMinutesAndSecondsAndClears() {
        CountdownActivity countdown = (CountdownActivity) open(12);
        NumberPicker minutes = countdown.findViewById(R.id.minute_picker);
        NumberPicker seconds = countdown.findViewById(R.id.second_picker);
        View start = countdown.findViewById(R.id.count_down_start);
        int mark = clock.getFrames().size();
        pick(minutes, 75);
        pick(seconds, 30);
        click(countdown.getWindow().getDecorView(), R.id.count_down_start);
        click(countdown.getWindow().getDecorView(), R.id.count_down_clear);
        assertEquals(0, minutes.getValue());
        // 75 minutes and 30 seconds go out as 00, 4b and 1e, which are 75 and 30 in hex. Clear
        // resets the minute picker and sends zeros.
        clockTakes(mark, "2002 004b1e", "2002 000000");

        pick(minutes, 1);
        // After the clear, one minute enables start and zero minutes disables it again.
        assertTrue(start.isEnabled());
        pick(minutes, 0);
        assertFalse(start.isEnabled());
    }

    @Test
    public void theCountdownWithHoursStartsPausesResumesRestartsAndClears() {
        CountdownNewActivity countdown = (CountdownNewActivity) open(13);
        View screen = countdown.getWindow().getDecorView();
        // Start stays disabled until a time is picked.
        assertFalse(screen.findViewById(R.id.count_down_start).isEnabled());
        int[] ids = {R.id.hundred_picker, R.id.ten_picker, R.id.one_picker, R.id.hour_picker, R.id.minute_picker, R.id.second_picker};
        int[] values = {1, 2, 5, 1, 2, 3};
        for (int i = 0; i < ids.length; i++) {
            // Hundreds, tens and ones of 1, 2 and 5 give 125, sent as 7d, followed by hours,
            // minutes and seconds 1, 2 and 3 sent as 01 02 03.
            pick(countdown.findViewById(ids[i]), values[i]);
        }
        int mark = clock.getFrames().size();
        click(screen, R.id.count_down_start);
        assertEquals("Pause", text(screen, R.id.count_down_start));
        // The clicks after the first alternate between pause (02) and resume (01). Resume sends no
        // time, and an even number of clicks leaves the label at Start.
        click(screen, R.id.count_down_start);
        click(screen, R.id.count_down_start);
        click(screen, R.id.count_down_start);
        assertEquals("Start", text(screen, R.id.count_down_start));
        // Restart sends 03 with the full picked time and runs again, so the label shows Pause.
        click(screen, R.id.count_down_restart);
        assertEquals("Pause", text(screen, R.id.count_down_start));
        click(screen, R.id.count_down_clear);
        // Clear sends 00 with a zeroed time, after which start and restart are both disabled.
        clockTakes(mark, "2003 01007d010203", "2003 02", "2003 01", "2003 02", "2003 03007d010203", "2003 000000000000");
        assertFalse(screen.findViewById(R.id.count_down_start).isEnabled());
        assertFalse(screen.findViewById(R.id.count_down_restart).isEnabled());
    }
}
