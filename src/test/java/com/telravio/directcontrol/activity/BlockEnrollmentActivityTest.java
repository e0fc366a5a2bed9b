package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.CrossProfileApps;
import android.os.UserHandle;
import android.widget.Button;

import com.telravio.directcontrol.Identity;
import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCrossProfileApps;
import org.robolectric.shadows.ShadowPackageManager;

import start.ProgramStart;

/**
 * A device whose work profile already holds the agent is not enrolled again: the start shows the block screen,
 * whose button opens the agent in the work profile; once the profile is gone the screen hands over to the login.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockEnrollmentActivityTest {
    /** An activity that answers the "configured" intent, as the agent of a work profile does across profiles. */
    private static ComponentName handler(ShadowPackageManager packages, String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Configured");
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, new IntentFilter("com.telravio.directcontrol.afw.configured"));
        return component;
    }

    @Test
    public void existingWorkProfileBlocksEnrollmentAndOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the work profile's agent answers the "configured" intent across profiles
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        handler(packages, app.getPackageName());
        ComponentName forwarder = handler(packages, "android");
        UserHandle work = UserHandle.of(10);
        ShadowCrossProfileApps profiles = shadowOf(app.getSystemService(CrossProfileApps.class));
        profiles.addTargetUserProfile(work);

        Activity screen = ProgramStart.launch(ProgramStart.launcherIntent());
        assertEquals(BlockEnrollmentActivity.class, screen.getClass());
        Button open = screen.findViewById(R.id.closebutton);
        assertEquals(screen.getString(R.string.action_open), open.getText().toString());
        open.performClick();
        ShadowCrossProfileApps.StartedMainActivity started = profiles.peekNextStartedMainActivity();
        assertEquals(Identity.class.getName(), started.getComponentName().getClassName());
        assertEquals(work, started.getUserHandle());

        // the profile is made again, under another user, while the screen is away
        profiles.clearNextStartedActivities();
        ActivityController<BlockEnrollmentActivity> shown =
                Robolectric.buildActivity(BlockEnrollmentActivity.class).setup();
        UserHandle remade = UserHandle.of(11);
        profiles.clearTargetUserProfiles();
        profiles.addTargetUserProfile(remade);
        shown.pause().stop().restart().start().resume();
        shown.get().findViewById(R.id.closebutton).performClick();
        assertEquals(remade, profiles.peekNextStartedMainActivity().getUserHandle());

        // the profile is removed while the screen is away
        packages.clearIntentFilterForActivity(forwarder);
        ActivityController<BlockEnrollmentActivity> again =
                Robolectric.buildActivity(BlockEnrollmentActivity.class).setup();
        assertEquals(LoginMfaActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, again.get().isFinishing());
    }
}
