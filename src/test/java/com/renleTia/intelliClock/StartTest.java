/*
 * Launches the app through its splash screen with Bluetooth and GPS on, then checks that the first
 * fragment is the visible connect tab with its title and search texts, and that the application
 * holds a BleProfileService.
 */
package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renleTia.intelliClock.activity.MainActivity;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.stubs.StartApp;

import org.junit.Test;

public class StartTest extends Ui {

    @Test
    public void splashOpensTheConnectTabWithTheServiceBound() {
        StartApp.system(true, true);
        MainActivity main = StartApp.launch();

        // Relies on the connect tab being the fragment manager's first fragment.
        View connect = main.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(connect.isShown());
        assertEquals("Connect", ((TextView) connect.findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals("Search alarm", ((TextView) connect.findViewById(R.id.search_button_text)).getText().toString());
        assertTrue(App.getInstance().getService() instanceof BleProfileService);
    }
}
