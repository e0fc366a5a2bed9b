package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.Menu;

import com.telravio.directcontrol.appstore.AppsUpdateService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;

import mgmt.ManagementServer;
import start.Enrolled;

/** An in-house app of the catalogue whose APK is already downloaded goes straight to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {
    /** The catalogue job as the system runs it. */
    static class Catalogue extends AppsUpdateService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Mobile").put("MobileAppType", "Android")
                .put("_RowKey", "row-7").put("Name", "Notes").put("Description", "Notes").put("Icon", "/icons/notes.png")
                .put("MobileAppPackageId", "com.example.notes").put("MobileAppSource", "InHouse").put("Version", 3)
                .put("Destination", "Device")));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void downloadedApkIsHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(Catalogue.class).create().get().run();
        byte[] apk = "PK apk bytes".getBytes();
        Files.write(new File(app.getExternalCacheDir(), "com.example.notes_3.apk").toPath(), apk);

        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class,
                new Intent(app, AppDetailsActivity.class).putExtra("row_key", "row-7")).setup().get();
        shadowOf(details).clickMenuItem(0); // install
        Intent installer = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // the installer reads the APK through the app's file provider
        try (Cursor shared = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            shared.moveToFirst();
            assertEquals("com.example.notes_3.apk", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void appMissingFromTheCacheOpensWithoutAnAction() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(Catalogue.class).create().get().run();
        ActivityController<AppDetailsActivity> details = Robolectric.buildActivity(AppDetailsActivity.class,
                new Intent(app, AppDetailsActivity.class).putExtra("row_key", "row-gone")).setup();
        Menu menu = new RoboMenu(details.get());
        details.get().onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        details.pause().stop().destroy();
    }
}
