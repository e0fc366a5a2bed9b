package app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.TenantDisabledActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.broadcast.LocalBroadcaster;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import mgmt.ManagementServer;
import notification.AdminEmailNotification;
import notification.BaseNotification;
import start.Enrolled;

/** The behaviours the main drawer and the admin lock screen ask for act on those screens. */
@RunWith(RobolectricTestRunner.class)
public class BehaviorHandlersTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static ActivityController<MainDrawerActivity> main() {
        ActivityController<MainDrawerActivity> main = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        started(); // drop what the start itself opened
        return main;
    }

    /** The last screen started by anything, or null. */
    private static Intent started() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void broadcast(Intent intent) {
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adminLockOpensTheLockScreenWhichShowsAdminMessages() throws Exception {
        MainDrawerActivity screen = main().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        PrefUtils.setInt("admin_lock_status", 1);
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        Intent lock = started();
        assertNotNull(lock);
        assertEquals(AdminAppLockActivity.class.getName(), lock.getComponent().getClassName());

        BaseNotification message = new AdminEmailNotification("AdminEmail",
                "{\"AdminEmail\":\"it@example.com\",\"Message\":\"Call IT\"}",
                BaseNotification.formatDate(System.currentTimeMillis()));
        AdminAppLockActivity locked = Robolectric.buildActivity(AdminAppLockActivity.class,
                new Intent().putExtra("NOTIFICATION", message)).setup().get();
        assertFalse(locked.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Call IT", shadowOf(dialog).getMessage().toString());
        locked.onBackPressed(); // no kiosk policy: back leaves
        assertTrue(locked.isFinishing());
    }

    @Test
    public void tenantDisabledSendsToItsScreen() {
        main();
        broadcast(new Intent("com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED"));
        assertNull(started()); // the tenant is still enabled

        AppLockUtils.setTenantEnabled(false);
        broadcast(new Intent("com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED"));
        assertEquals(TenantDisabledActivity.class.getName(), started().getComponent().getClassName());

        Robolectric.buildActivity(MainDrawerActivity.class).setup(); // found on the next resume too
        assertEquals(TenantDisabledActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void unenrollmentShowsProgressThenReturnsToLogin() {
        MainDrawerActivity screen = main().get();
        broadcast(new Intent("ACTION_UNENROLLMENT"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        broadcast(new Intent("ACTION_UNENROLLMENT_CLEAN_COMPLETED"));
        Intent login = started();
        assertEquals(Identity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loggedOutScreenReturnsToLogin() {
        PrefUtils.setString("STATUS", "");
        MainDrawerActivity screen = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        assertEquals(Identity.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordExpiryAsksToChangeIt() {
        main();
        broadcast(new Intent("com.telravio.directcontrol.passwordnotification.passwordexpiry").putExtra("daysExpiry", 3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your password expires in 3 days.", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = started();
        assertEquals(IdentitySettings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("showChangePassword", false));
    }
    @Test
    public void cloudMdmOnlyWarnsAndOkUnenrolls() {
        main();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // the tenant turns device management off while the screen is open
        PrefUtils.setBoolean("PREF_TELRAVIO_AS_MDM", false);
        broadcast(new Intent("com.telravio.directcontrol.action.ACTION_MDM_FEATURE_CHANGED"));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.telravio.mdm.samsung.R.string.dialog_unenroll_for_mdm_changed),
                shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // unenrollment has begun
        assertEquals("PROCESSING", app.policy6.KeyValueStore.get("STATUS"));
        assertEquals("", PrefUtils.getString("STATUS", "x"));
    }

    /** The command loop as the system runs it. */
    static class Loop extends com.telravio.directcontrol.command.ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    /** The banner that a message notification from the server puts over the screen. */
    private android.view.View banner(MainDrawerActivity screen) {
        server.queueCommand("SendMessageNotification", "", "{\"AdminEmail\":\"it@acme.test\",\"Message\":\"Update your phone\"}");
        Robolectric.buildService(Loop.class).create().get().run();
        ShadowLooper.idleMainLooper();
        android.view.View banner = null;
        for (android.view.View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(screen.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(com.telravio.mdm.samsung.R.id.notification_new_action_text) != null) {
                banner = window.findViewById(com.telravio.mdm.samsung.R.id.notification_new_action_text);
            }
        }
        assertNotNull(banner);
        assertEquals(screen.getString(com.telravio.mdm.samsung.R.string.message_notification_title),
                ((android.widget.TextView) banner).getText().toString());
        return (android.view.View) banner.getParent();
    }

    @Test
    public void newNotificationShowsABannerThatOpensIt() throws Exception {
        banner(main().get()).performClick();
        Intent opened = started();
        assertEquals(com.telravio.directcontrol.activity.NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(opened.getParcelableExtra("NOTIFICATION"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void onTabletsTheBannerOpensTheNotificationsOnTheMainScreen() throws Exception {
        banner(main().get()).performClick();
        Intent opened = started();
        assertEquals(MainDrawerActivity.class.getName(), opened.getComponent().getClassName());
        MainDrawerActivity shown = Robolectric.buildActivity(MainDrawerActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shown.getSupportFragmentManager().findFragmentByTag("notifications")
                instanceof app.authentication.NotificationFragment);
    }
}
