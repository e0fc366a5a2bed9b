package com.telravio.directcontrol.conflictclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.FreshProcess;
import start.ProgramStart;

/** Started while not enrolled, the program finds the previous client installed and asks to uninstall it. */
@RunWith(RobolectricTestRunner.class)
public class ConflictClientHandlingActivityTest {
    @Test
    public void previousClientInstalledAsksToUninstallIt() throws Exception {
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo previous = new PackageInfo();
        previous.packageName = "com.telravio.directcontrol";
        shadowOf(app.getPackageManager()).installPackage(previous);

        Robolectric.buildActivity(Class.forName(ProgramStart.launcherIntent().getComponent().getClassName())
                .asSubclass(android.app.Activity.class), ProgramStart.launcherIntent()).setup();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
            assertNotNull("conflict screen not started", started);
        } while (!ConflictClientHandlingActivity.class.getName().equals(started.getComponent().getClassName()));

        Robolectric.buildActivity(ConflictClientHandlingActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.uninstall_previous_client, app.getString(R.string.product_name)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
