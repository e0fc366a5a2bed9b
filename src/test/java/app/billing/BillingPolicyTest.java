package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.telravio.directcontrol.db.KnoxProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.knox.LegacyKnoxContainerController;
import app.policy6.SamsungAgentManager;
import billing.EnterpriseBillingSettingController;

/** A stored enterprise billing payload becomes the container's active APN billing profile, bound to every app. */
@RunWith(RobolectricTestRunner.class)
public class BillingPolicyTest {
    @Test
    public void billingProfileIsCreatedBoundAndActivated() throws Exception {
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        SamsungAgentManager.getInstance();
        KnoxContainerManager.createContainer("knox-b2b");
        NSDictionary apn = new NSDictionary();
        apn.put("name", "corp.apn");
        apn.put("MCC", "310");
        apn.put("MNC", "260");
        NSDictionary payload = new NSDictionary();
        payload.put("id", "com.telravio.mobile.enterprisebillingsetting.knox.payload");
        payload.put("ProfileName", "corp");
        payload.put("APN", new NSArray(apn));
        NSDictionary profile = new NSDictionary();
        profile.put("content", new NSArray(payload));
        assertTrue(EnterpriseBillingSettingController.getInstance().apply(profile));

        LegacyKnoxContainerController controller = new LegacyKnoxContainerController();
        controller.applyPendingPolicies();
        EnterpriseBillingPolicy billing = controller.getContainerManager().getEnterpriseBillingPolicy();
        assertEquals("corp", billing.getBoundedProfile("*").getProfileName());
        assertTrue(billing.isProfileActive("corp"));
    }
}
