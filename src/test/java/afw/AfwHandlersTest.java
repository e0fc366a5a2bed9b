package afw;

import static app.policy6.ProfileControllerTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.UserManager;

import app.database.DBAdapter;
import com.telravio.directcontrol.DAReceiver;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;

import start.Enrolled;

/** The work-profile handlers, on a device where the agent is the profile owner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AfwHandlersTest.WorkProfileDevice.class)
public class AfwHandlersTest {
    private static final String CA = "MIIBeTCCAR+gAwIBAgIUA7+q7tzKaqnL/7GrVPHLzQ0SVGgwCgYIKoZIzj0EAwIwETEPMA0GA1UEAwwGQ29ycENBMCAXDTI2MTIxNjEzMzUzMloYDzIxMjYxMTIyMTMzNTMyWjARMQ8wDQYDVQQDDAZDb3JwQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARJxkuDdESW8TUQLjhHkUCoPjFYzxwKSbD61UJVG7kdEMpf7DcaeMcUIOJLbyK5/LW/uCcrLzm0PgBaIMqQP1hxo1MwUTAdBgNVHQ4EFgQUBoNvb3K47DyLB5xoSYd2/3m344AwHwYDVR0jBBgwFoAUBoNvb3K47DyLB5xoSYd2/3m344AwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiBdDKEsHqOPvHPkxC7V3VbidMyO/qbkq+gLnSMz4SSJuwIhAPihhUKgdF9MkKuX2nZEvkX84UDY0D4KCaZE7gbI+0iw";
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private UserManager users;

    @Before
    public void enrollAsProfileOwner() throws Exception {
        // no background work of an earlier test's process reaches this one's controllers
        start.FreshProcess.reset();
        app.policy6.ProfileControllerTest.newProcess();
        dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        admin = DAReceiver.getComponentName(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        users = RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
        server = Enrolled.enroll();
        // the enrollment's background reload of the controllers ends before a payload arrives
        java.lang.reflect.Field pool = app.task2.TaskExecutor.class.getDeclaredField("executor");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) pool.get(app.task2.TaskExecutor.getInstance());
        for (int i = 0; i < 400 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            Thread.sleep(25);
        }
    }

    @After
    public void stop() throws Exception {
        // pending local broadcasts reach their receivers within this test
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    @Test
    public void deviceRestrictionsBecomeUserRestrictions() throws Exception {
        assertTrue(install("com.telravio.mobile.restrictions.androidforwork", "com.telravio.mobile.restrictions.androidforwork.payload",
                "\"PermitUSBDebugging\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertTrue(results("com.telravio.mobile.restrictions.androidforwork", "com.telravio.mobile.restrictions.androidforwork.payload")
                .getJSONObject("Success").has("PermitUSBDebugging"));
    }

    /** Sharing permitted from work to personal lets work apps send to personal ones, not the reverse. */
    @Test
    public void workToPersonalSharingLetsWorkAppsReachPersonalOnes() throws Exception {
        assertTrue(install("com.telravio.mobile.restrictions.androidforwork", "com.telravio.mobile.restrictions.androidforwork.payload",
                "\"PermitDataSharingFromWorkToPersonal\":true"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(Integer.valueOf(DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT),
                ((WorkProfileDevice) Shadow.extract(dpm)).crossProfileFlags.get(android.content.Intent.ACTION_SEND));
    }

    /** Data roaming is a device-owner restriction. */
    @Test
    public void roamingOffDisallowsDataRoaming() throws Exception {
        Shadows.shadowOf(dpm).setDeviceOwner(admin);
        assertTrue(install("com.telravio.mobile.roaming.androidforwork", "com.telravio.mobile.roaming.androidforwork.payload",
                "\"RoamingDataEnabled\":false"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DATA_ROAMING));
        assertTrue(results("com.telravio.mobile.roaming.androidforwork", "com.telravio.mobile.roaming.androidforwork.payload")
                .getJSONObject("Success").has("RoamingDataEnabled"));
    }

    /** The work-profile payload stores its accounts and enables the listed system app; a key it does not know is
     *  reported NotRecognized. */
    @Test
    public void workProfilePolicyStoresItsAccountsAndEnablesSystemApps() throws Exception {
        installPackage("com.android.camera2", true);
        assertTrue(install("com.telravio.mobile.androidforwork", "com.telravio.mobile.androidforwork.payload",
                "\"EnableManagedProfiles\":true,\"LoginUsers\":[{\"UserName\":\"alice@example.com\"}],"
                        + "\"EnabledSystemAppList\":[\"com.android.camera2\"],\"Wallpaper\":true"));
        Cursor rows = DBAdapter.getInstance().queryTable("afw_profile_new", null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertTrue(rows.getString(rows.getColumnIndex("accounts")).contains("alice@example.com"));
        rows.close();
        assertTrue(Shadows.shadowOf(dpm).wasSystemAppEnabled("com.android.camera2"));
        JSONObject result = results("com.telravio.mobile.androidforwork", "com.telravio.mobile.androidforwork.payload");
        assertTrue(result.getJSONObject("Success").has("EnabledSystemAppList"));
        assertTrue(result.getJSONObject("NotRecognized").has("Wallpaper"));
    }

    private static JSONObject results(String id, String payloadId) throws Exception {
        return app.policy6.ProfileControllerTest.results(id, payloadId);
    }

    private static void installPackage(String name, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A CA certificate payload and the user-certificate payload's CA list are installed, stored and reported. */
    @Test
    public void certificatePayloadsInstallTheirCaCerts() throws Exception {
        String id = "com.telravio.mobile.certificate.androidforwork.corp";
        assertTrue(install(id, "com.telravio.mobile.certificate.androidforwork.payload",
                "\"certificateFileName\":\"corp.cer\",\"IsCaCert\":true,\"content\":\"" + CA + "\""));
        String user = "com.telravio.mobile.usercert.androidforwork";
        assertTrue(install(user, user, "\"CaCerts\":[{\"certificateFileName\":\"root.cer\",\"content\":\"" + CA + "\"}]"));
        PolicyManagerHolder.getManager().loadPolicies();

        assertTrue(dpm.hasCaCertInstalled(admin, android.util.Base64.decode(CA, 0)));
        assertEquals(1, DBAdapter.getInstance().getAfwCerts("certname=?", new String[] {"corp.cer"}).size());
        assertTrue(results(id, "com.telravio.mobile.certificate.androidforwork.payload").getJSONObject("Success").has("certificateFileName"));
        assertTrue(app.prefs.PrefUtils.getStringSet("pref_afw_usercert_names", null).contains("root.cer"));
        assertTrue(results(user, user).getJSONObject("Success").has("CaCerts"));
    }

    /** A user key pair waits for a screen lock, then the next load installs it under the keystore's alias. */
    @Test
    public void userKeyPairIsInstalledOnceTheScreenIsLocked() throws Exception {
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        org.spongycastle.asn1.x500.X500Name name = new org.spongycastle.asn1.x500.X500Name("CN=alice");
        java.security.cert.X509Certificate cert = new org.spongycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                new org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE, new java.util.Date(),
                        new java.util.Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                        .build(new org.spongycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12", new org.spongycastle.jce.provider.BouncyCastleProvider());
        p12.load(null, null);
        p12.setKeyEntry("alice-key", pair.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] {cert});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        p12.store(out, "pw".toCharArray());
        String user = "com.telravio.mobile.usercert.androidforwork";
        assertTrue(install(user, user, "\"UserCert\":{\"certificateFileName\":\"alice.p12\",\"Password\":\"pw\",\"content\":\""
                + java.util.Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}"));
        assertTrue(results(user, user).getJSONObject("Failure").has("UserCert"));

        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        Shadows.shadowOf(dpm).setActivePasswordSufficient(true);
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(cert, ((WorkProfileDevice) Shadow.extract(dpm)).keyPairs.get("alice-key"));
        assertTrue(results(user, user).getJSONObject("Success").has("UserCert"));
    }

    /** Managed configuration of one app is set for it and reported, and cleared by the profile's removal. */
    @Test
    public void appRestrictionsAreSetForTheAppAndClearedOnRemoval() throws Exception {
        String id = "com.telravio.mobile.application.restrictions.androidforwork.com.example.mail";
        String payloadId = "com.telravio.mobile.application.restrictions.androidforwork.payload";
        assertTrue(install(id, payloadId, "\"appPackageId\":\"com.example.mail\",\"appName\":\"Mail\",\"generatedDate\":\"1\","
                + "\"content\":{\"server\":{\"Type\":\"string\",\"Value\":\"mail.corp.com\"}}"));
        assertEquals("mail.corp.com", dpm.getApplicationRestrictions(admin, "com.example.mail").getString("server"));
        assertTrue(results(id, payloadId).getJSONObject("Success").length() > 0);

        assertTrue(PolicyManagerHolder.getManager().installPolicy(id));
        assertTrue(dpm.getApplicationRestrictions(admin, "com.example.mail").isEmpty());
    }

    /** The always-on VPN app named by the payload is set once it is installed. */
    @Test
    public void alwaysOnVpnIsSetForTheInstalledApp() throws Exception {
        installPackage("com.example.vpn", false);
        String id = "com.telravio.mobile.vpn.androidforwork";
        assertTrue(install(id, id + ".payload", "\"AlwaysOnVPN\":[{\"VPNClientPackage\":\"com.example.vpn\",\"LockdownEnabled\":true}]"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals("com.example.vpn", dpm.getAlwaysOnVpnPackage(admin));
        assertTrue(results(id, id + ".payload").getJSONObject("Success").has("AlwaysOnVPN"));
    }

    /** Device policy calls that Robolectric's device leaves out (CA store, key pairs, always-on VPN, cross-profile filters) or refuses (clearing an
     *  app's restrictions with null, as the platform allows). */
    @Implements(DevicePolicyManager.class)
    public static class WorkProfileDevice extends ShadowDevicePolicyManager {
        private final java.util.List<String> caCerts = new java.util.ArrayList<>();
        private String alwaysOnVpn;
        private final java.util.Map<String, java.security.cert.Certificate> keyPairs = new java.util.HashMap<>();
        private final java.util.Map<String, Integer> crossProfileFlags = new java.util.HashMap<>();

        @Implementation
        protected void addCrossProfileIntentFilter(ComponentName admin, android.content.IntentFilter filter, int flags) {
            crossProfileFlags.put(filter.getAction(0), flags);
        }

        @Implementation
        protected boolean installKeyPair(ComponentName admin, java.security.PrivateKey key, java.security.cert.Certificate cert, String alias) {
            return keyPairs.put(alias, cert) == null;
        }

        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] cert) {
            return caCerts.add(java.util.Base64.getEncoder().encodeToString(cert));
        }

        @Implementation
        protected boolean hasCaCertInstalled(ComponentName admin, byte[] cert) {
            return caCerts.contains(java.util.Base64.getEncoder().encodeToString(cert));
        }

        @Implementation
        protected void setAlwaysOnVpnPackage(ComponentName admin, String vpnPackage, boolean lockdown) {
            alwaysOnVpn = vpnPackage;
        }

        @Implementation
        protected String getAlwaysOnVpnPackage(ComponentName admin) {
            return alwaysOnVpn;
        }

        @Implementation
        @Override
        protected void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
            super.setApplicationRestrictions(admin, packageName, settings == null ? new Bundle() : settings);
        }
    }
}
