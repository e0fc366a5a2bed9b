package app.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DBAdapter;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import billing.EnterpriseBillingSettingController;

/**
 * The Knox policies that the MDM side stores reach the container through the container controller, as the
 * agent binder (PolicyServiceStub) runs them: by sync type, or all pending ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerPoliciesTest {
    private LegacyKnoxContainerController controller;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        SamsungAgentManager.getInstance();
        KnoxContainerManager.createContainer("knox-b2b");
        controller = new LegacyKnoxContainerController();
    }

    private static void store(int type, int key, String value, String changedFlag) {
        ContentValues row = new ContentValues();
        row.put("profiletype", type);
        row.put("policykey", key);
        row.put("policyvalue", value);
        List<ContentValues> rows = new ArrayList<>();
        rows.add(row);
        DBAdapter.getInstance().insertAll("profile", rows);
        PrefUtils.setBoolean(changedFlag, true);
    }

    private KnoxContainerManager container() {
        return controller.getContainerManager();
    }

    @Test
    public void browserSettingsReachTheContainerBrowser() {
        store(5, 5101, "false", "KNOX_BROWSER_POLICY_CHANGED");
        controller.applyPendingPolicies();
        assertFalse(container().getBrowserPolicy().getJavaScriptSetting());
        assertTrue(container().getBrowserPolicy().getCookiesSetting());
        assertEquals(Integer.valueOf(1), DBAdapter.getInstance().getKnoxStatusMap("knox_browser").get("knox_browser_javascript"));
        assertFalse(PrefUtils.getBoolean("KNOX_BROWSER_POLICY_CHANGED", true));
    }

    @Test
    public void multifactorSyncEnforcesItInTheContainer() {
        store(28, 6001, "true", "KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED");
        assertTrue(controller.syncKnoxPolicy(122));
        assertTrue(container().getPasswordPolicy().isMultifactorAuthenticationEnforced());
    }

    @Test
    public void deviceRestrictionSyncPreventsOtherAdminApps() {
        Application app = RuntimeEnvironment.getApplication();
        store(37, 10001, "false", "KNOX_DEVICE_RESTRICTION_POLICY_CHANGED");
        assertTrue(controller.syncKnoxPolicy(126));
        assertFalse(EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().isNewAdminInstallationEnabled(false));
    }

    /** CC mode that the device supports but has off is switched on by the advanced-restrictions sync. */
    @Test
    public void advancedRestrictionSyncSwitchesOnSupportedCcMode() {
        // the device the Knox stand-in serves, with this app as its admin and its storage encrypted
        android.content.Context device = EnterpriseDeviceManager.getContext();
        org.robolectric.Shadows.shadowOf(device.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setActiveAdmin(new android.content.ComponentName(device, com.telravio.directcontrol.DAReceiver.class));
        EnterpriseDeviceManager.getInstance(device).getDeviceSecurityPolicy().setInternalStorageEncryption(true);
        EnterpriseDeviceManager.getInstance(device).getDeviceSecurityPolicy().setExternalStorageEncryption(true);
        KnoxConfigCloningController cloning = new KnoxConfigCloningController();
        store(27, 5902, "{\"CCModeEnable\":true}", "garlaro_policy_changed");
        knox.provider.KnoxProviderUtils.setGarlaRoPolicyChanged(true);
        assertTrue(cloning.syncKnoxPolicy(121));
        assertEquals(4, cloning.getContainerManager().getAdvancedRestrictionPolicy().getCCModeState());
    }

    @Test
    public void billingPayloadIsStoredForTheContainer() throws Exception {
        NSDictionary apn = new NSDictionary();
        apn.put("name", "internet");
        apn.put("MCC", "310");
        apn.put("MNC", "260");
        NSDictionary payload = new NSDictionary();
        payload.put("id", "com.telravio.mobile.enterprisebillingsetting.knox.payload");
        payload.put("ProfileName", "p1");
        payload.put("APN", new NSArray(apn));
        NSDictionary profile = new NSDictionary();
        profile.put("content", new NSArray(payload));
        assertTrue(EnterpriseBillingSettingController.getInstance().apply(profile));
        JSONObject stored = new JSONObject(EnterpriseBillingSettingController.getInstance().getPolicyValue());
        assertEquals("p1", stored.getString("ProfileName"));
        assertEquals("260", stored.getJSONArray("APN").getJSONObject(0).getString("MNC"));
        assertTrue(PrefUtils.getBoolean("KNOX_BILLING_SETTING_CHANGED", false));
    }

    /** The device-account payload's lists keep their meaning in the container: its whitelist is what may be added. */
    @Test
    @SuppressWarnings("unchecked")
    public void deviceAccountListsKeepTheirMeaningInTheContainer() throws Exception {
        // the account types of the device the Knox stand-in serves
        org.robolectric.Shadows.shadowOf(android.accounts.AccountManager.get(EnterpriseDeviceManager.getContext())).addAuthenticator("com.google");
        NSDictionary payload = new NSDictionary();
        payload.put("ContainerAccountsAdditionWhiteList", new NSArray(new com.dd.plist.NSString("a@corp.com")));
        payload.put("ContainerAccountsAdditionBlackList", new NSArray(new com.dd.plist.NSString(".*")));
        app.dravador.DeviceAccountManager.getInstance().saveProfile(payload);
        controller.applyPendingPolicies();

        java.lang.reflect.Field state = com.samsung.android.knox.accounts.DeviceAccountPolicy.class.getDeclaredField("state");
        state.setAccessible(true);
        java.util.Map<String, Object> lists = (java.util.Map<String, Object>) state.get(container().getDeviceAccountPolicy());
        assertEquals(String.valueOf(lists), java.util.Arrays.asList("a@corp.com"), lists.get("accountsadditionwhitelist:com.google"));
        assertEquals(java.util.Arrays.asList(".*"), lists.get("accountsadditionblacklist:com.google"));
    }
}
