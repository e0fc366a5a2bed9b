package com.telravio.directcontrol.appmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bookmark's shortcut handed to the foreground service is asked of the launcher to be pinned. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutForegroundServiceTest {
    @Test
    public void createShortcutPinsItAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutInfo shortcut = new ShortcutInfo.Builder(app, "bookmark-1").setShortLabel("Wiki")
                .setIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://wiki.example.com"))).build();
        Intent start = new Intent(app, ShortcutForegroundService.class)
                .setAction("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_CREATE_SHORTCUT")
                .putExtra("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.EXTRA_SHORTCUT", shortcut);

        ShortcutForegroundService service = Robolectric.buildService(ShortcutForegroundService.class, start)
                .create().startCommand(0, 1).get();
        assertEquals(1, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        assertEquals("bookmark-1", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
