package exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.telravio.directcontrol.DAReceiver;

import app.policy6.ProfileControllerTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** An Exchange payload on a work profile becomes the managed settings of the mail app. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAfwTest {
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void enrollAsProfileOwner() throws Exception {
        ProfileControllerTest.newProcess();
        dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getComponentName(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gmail);
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    @Test
    public void exchangeAccountIsPushedToTheMailAppAndRemovedWithItsProfile() throws Exception {
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.androidforwork", "com.telravio.mobile.androidforwork.payload",
                "\"EnableManagedProfiles\":true"));
        String id = "com.telravio.mobile.exchange.eas.androidforwork.Ex";
        assertTrue(ProfileControllerTest.install(id, "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.androidforwork\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\","
                        + "\"Host\":\"mail.corp.com\",\"AuthDomain\":\"CORP\",\"SSL\":true,\"name\":\"Ex\""));
        PolicyManagerHolder.getManager().loadPolicies();
        Bundle settings = dpm.getApplicationRestrictions(admin, "com.google.android.gm");
        assertEquals("a@corp.com", settings.getString("email_address"));
        assertEquals("mail.corp.com", settings.getString("exchange_host"));

        PolicyManagerHolder.getManager().installPolicy(id);
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(null, dpm.getApplicationRestrictions(admin, "com.google.android.gm").getString("email_address"));
    }
}
