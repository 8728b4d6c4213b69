package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renleTia.intelliClock.activity.ConnectFragment;
import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.activity.MusicFragment;
import com.renleTia.stubs.ClockStandIn;

import org.junit.Test;

public class MusicTest extends Ui {

    @Test
    public void theMusicTabBrowsesTheClocksFoldersAndPlaysAFile() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        MainActivity main = Ui.connect(clock);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_music);
        idle(0);
        View music = tab(main, MusicFragment.class);
        // The root lists four rows, and row 1 is the folder opened below.
        assertEquals(4, count(music, R.id.recycler_music));
        assertEquals("Nature", text(row(music, R.id.recycler_music, 1), R.id.dir_name));

        row(music, R.id.recycler_music, 1).performClick();
        // Opening the folder replaces the four rows with its two. The title bar then shows the
        // folder name on the left and hides the centre title.
        waitFor(() -> count(music, R.id.recycler_music) == 2);
        assertEquals("Nature", text(music, R.id.title_bar_left_text));
        assertEquals(View.GONE, music.findViewById(R.id.title_bar_title).getVisibility());
        row(music, R.id.recycler_music, 1).performClick();
        // Clicking row 1 inside the folder must reach the clock as a play command for that file's
        // id.
        waitFor(() -> "a20002000002".equals(clock.getPlaying()));

        click(music, R.id.title_bar_left_layout);
        waitFor(() -> count(music, R.id.recycler_music) == 4);
        assertEquals(View.VISIBLE, music.findViewById(R.id.title_bar_title).getVisibility());

        // The folder's listing answers an older request than the root's: only the root shows.
        row(music, R.id.recycler_music, 0).performClick();
        music.findViewById(R.id.title_bar_right_layout).performClick();
        idle(500);
        waitFor(() -> count(music, R.id.recycler_music) == 4);
        // The second pause checks that the count stays at 4, so a folder listing arriving after
        // the root's cannot have replaced it.
        idle(500);
        assertEquals(4, count(music, R.id.recycler_music));

        // Disconnect inside a folder: the list empties, and the next connect shows the root.
        row(music, R.id.recycler_music, 1).performClick();
        waitFor(() -> count(music, R.id.recycler_music) == 2);
        click(tab(main, ConnectFragment.class), R.id.search_button);
        // No wait here: the list must already be empty right after the disconnect click.
        assertEquals(0, count(music, R.id.recycler_music));
        click(tab(main, ConnectFragment.class), R.id.search_button);
        waitFor(() -> count(music, R.id.recycler_music) == 4);
        assertEquals(View.VISIBLE, music.findViewById(R.id.title_bar_title).getVisibility());
    }
}
