package com.telravio.directcontrol.appmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.lang.reflect.Field;
import java.util.List;

/** A bookmark's shortcut handed to the foreground service is asked of the launcher to be pinned. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutForegroundServiceTest {
    @Test
    public void createShortcutPinsItAndStops() throws Exception {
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

        // the launcher, once it has pinned the shortcut, sends back the callback it was handed
        pinCallback().send();
        Intent callback = shadowOf(app).getNextStartedService();
        assertEquals(ShortcutForegroundService.class.getName(), app.getPackageManager().resolveService(callback, 0).serviceInfo.name);
        assertEquals("bookmark-1", callback.getStringExtra("id"));
    }

    /** The service PendingIntent that came with the pin request (the notification's is an activity's). */
    @SuppressWarnings("unchecked")
    private static PendingIntent pinCallback() throws ReflectiveOperationException {
        Field created = ShadowPendingIntent.class.getDeclaredField("createdIntents");
        created.setAccessible(true);
        for (PendingIntent pending : (List<PendingIntent>) created.get(null)) {
            if (shadowOf(pending).isService()) {
                return pending;
            }
        }
        return null;
    }
}
