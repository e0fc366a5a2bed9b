package afw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;

import app.prefs.PrefUtils;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.afw.AdminPolicyComplianceActivity;
import com.telravio.directcontrol.afw.ProvisioningModeActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Managed provisioning: the mode the setup wizard asks for, and the end of provisioning as a device owner. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Test
    public void managedProfileIsChosenWhenFullyManagedIsNotAllowed() {
        Intent ask = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE).putIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
                new ArrayList<>(Arrays.asList(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)));
        Activity activity = Robolectric.buildActivity(ProvisioningModeActivity.class, ask).setup().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                Shadows.shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
    }

    @Test
    public void deviceOwnerKeepsTheAdminsServerAndOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("LOGINURL", "https://mdm.example.com/");
        extras.putString("prefs_value", "{\"telravio_user\":\"alice\"}");
        extras.putString("login_password", "secret");

        ComponentName admin = completeDeviceOwnerProvisioning(app, extras);

        assertEquals("https://mdm.example.com/", PrefUtils.getString("LOGINURL", ""));
        assertArrayEquals(new String[] {app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertEquals(LoginMfaActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Extras with neither a username nor prefs_value still end in the login screen. */
    @Test
    public void deviceOwnerWithoutPrefsValueOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("LOGINURL", "https://mdm.example.com/");

        completeDeviceOwnerProvisioning(app, extras);

        assertEquals(LoginMfaActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Makes this app the device owner and hands the admin extras to its receiver, as setup does. */
    private static ComponentName completeDeviceOwnerProvisioning(Application app, PersistableBundle extras) {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = DAReceiver.getComponentName(app);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setDeviceOwner(admin);
        new DAReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        return admin;
    }

    /** The setup wizard's compliance step is answered at once. */
    @Test
    public void adminPolicyComplianceIsAnsweredOk() {
        Activity activity = Robolectric.buildActivity(AdminPolicyComplianceActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** A work profile made on a device without Knox: the device-level enrollment gives way to it. */
    @Test
    public void provisionedWorkProfileUnenrollsTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        com.telravio.directcontrol.PendingJobs.clear();
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals("", PrefUtils.getString("STATUS", null));
        assertTrue(com.telravio.directcontrol.PendingJobs.has(1014));
    }
}
