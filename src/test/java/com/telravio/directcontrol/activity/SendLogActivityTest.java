package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sending the log by mail from the send-log screen: the zipped logs go to a mail app through the file provider. */
@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

    @Test
    public void logZipIsSharedWithAMailApp() throws Exception {
        Robolectric.buildActivity(SendLogActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText address = (EditText) ((android.view.ViewGroup) Shadows.shadowOf(dialog).getView()).getChildAt(0);
        address.setText("admin@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            ShadowLooper.idleMainLooper();
            chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("admin@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(zip), zip.getPath().endsWith(".zip"));
    }
}
