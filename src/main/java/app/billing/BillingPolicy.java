/*
 * Pushes the configured billing profile into the Knox container's enterprise billing policy and
 * reports the outcome. apply() calls applyBillingSetting, which first unbinds whatever profile is
 * bound to all apps. It then either reconciles the device profiles with the one built from the
 * JSON, binds it to all apps and activates it, or removes every available profile when nothing
 * could be built. The config is marked applied only when no SecurityException escapes, and a
 * report is always sent afterwards.
 */
package app.billing;

import app.knox.ContainerManagerBase;
import app.knox.SeLinuxManagerHolder;

import com.samsung.android.knox.net.billing.EnterpriseApn;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import knox.provider.BasePolicy;
import knox.provider.PolicyReporter;

/**
 * Applies the Knox billing profile (APN list) configured by the client.
 */
public final class BillingPolicy extends BillingPolicyBase<ContainerManagerBase> {

    public BillingPolicy(ContainerManagerBase containerManager) {
        super(containerManager);
    }

    /** The billing policy of the current Knox container controller. */
    public static BillingPolicy getInstance() {
        // Reuses the controller's stored policy when it is a BillingPolicy; otherwise a new
        // instance is created and not stored back, so later calls build another.
        ContainerManagerBase controller = SeLinuxManagerHolder.getInstance();
        BasePolicy policy = controller.getPasswordPolicy();
        return policy instanceof BillingPolicy ? (BillingPolicy) policy : new BillingPolicy(controller);
    }

    /** Loads the stored billing profile and applies it to the container. */
    public void reloadBilling() {
        applyPolicy(true);
    }

    public boolean isActive() {
        // Reflects only whether the Knox API level is supported, not whether a profile is
        // configured or applied.
        return isEnabled();
    }

    /** The configured billing profile (JSON), or null when none is set. */
    public String getLicenseKey() {
        // loadConfig replaces the config on each call, so this returns the currently stored JSON:
        // null when no provider values exist or key 8001 is absent.
        loadConfig();
        return ((BillingConfig) getConfig()).getProfileJson();
    }

    @Override
    public void apply() {
        // Counts successful settings; with the single billing setting it ends as 0 or 1.
        int result = 0;

        // If a SecurityException interrupts applyBillingSetting before its final put, this map is
        // reported empty.
        HashMap<String, Boolean> successresultmap = new HashMap<String, Boolean>();
        try{
            result += applyBillingSetting(successresultmap);

            // This runs only when no SecurityException was thrown, even if some profile steps
            // returned false. It clears the changed flag, so isApplied becomes true again.
            getConfig().setApplied(true);
        } catch (SecurityException ex) {
            LogUtil.warn(TAG, "Failed to apply billing policies " + ex);
        }

        // Runs after the catch, so a report goes out on failure too, then with result 0.
        PolicyReporter.report("knox_billing", 1, result, successresultmap);
    }

    /**
     * Returns null when there is no JSON or on any JSONException; a missing key makes getString or
     * getJSONArray throw, so one bad APN entry discards the whole profile. Example:
     * {"ProfileName":"corp","APN":[{"name":"net","MCC":"001","MNC":"01"}]} yields profile "corp"
     * with one APN, built as (name, mcc, mnc).
     */
    private EnterpriseBillingProfile buildProfile() {
        BillingConfig cfg = (BillingConfig)getConfig();
        String jsonStr = cfg.getProfileJson();

        EnterpriseBillingProfile profile = null;
        if (jsonStr != null) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String profileName = json.getString("ProfileName");
                JSONArray apnList = json.getJSONArray("APN");

                if (apnList == null || profileName == null) {
                    LogUtil.error(TAG, "Missing either ProfileName or APN feild");
                } else {
                    List<EnterpriseApn> apns = new ArrayList<EnterpriseApn>();

                    int num = apnList.length();
                    for ( int i = 0; i < num; i++ ) {
                        JSONObject apnJson = apnList.getJSONObject(i);
                        String apnName = apnJson.getString("name");
                        String mnc = apnJson.getString("MNC");
                        String mcc = apnJson.getString("MCC");

                        LogUtil.debug(TAG, "num: " + i + " name: " + apnName + " mnc: " + mnc + " mcc " + mcc);
                        EnterpriseApn apn = new EnterpriseApn(apnName, mcc, mnc);
                        apns.add(apn);
                    }

                    profile = new EnterpriseBillingProfile(profileName);
                    profile.addApnsToProfile(apns);
                }
            } catch (JSONException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }
        return profile;
    }

    /**
     * Walks the device profiles, updating the one whose name equals the new name and removing all
     * others, then creates the profile if no name matched. The return is the outcome of the last
     * call made: with available [B, A] and new B, it is removeProfile(A), not the update. A null
     * list leads straight to creation; a null profile returns false.
     */
    private boolean updateProfile(EnterpriseBillingPolicy beBillingPolicy, EnterpriseBillingProfile newProfile) {
        boolean result = false;
        if (newProfile != null) {
            String newName = newProfile.getProfileName();
            List<String> avaiableProfile;
            LogUtil.debug(TAG, "profileName: " + newName);
            avaiableProfile = beBillingPolicy.getAvailableProfiles();

            // whether a profile with the new name already exists
            boolean found = false;
            if (avaiableProfile != null) {

                for (String profileName : avaiableProfile) {
                    LogUtil.debug(TAG, "avaiable: " + profileName);
                    if (profileName.equals(newName) == true) {
                        result = beBillingPolicy.updateProfile(newProfile);
                        LogUtil.debug(TAG, "update profile: " + profileName);
                        found = true;
                    } else {
                        result = beBillingPolicy.removeProfile(profileName);
                        LogUtil.debug(TAG, "remove profile " + profileName);
                    }
                }
            }
            if (found == false) {
                result = beBillingPolicy.createProfile(newProfile);
                LogUtil.debug(TAG, "create profile success: " + result);
            }
        } else {
            LogUtil.debug(TAG, "profile is null");
        }
        return result;
    }

    private int applyBillingSetting(HashMap<String, Boolean> successresultmap) {
        int result = 0;
        // When the container exposes no billing policy, nothing changes and the map records false.
        EnterpriseBillingPolicy beBillingPolicy = getController().getContainerManager().getEnterpriseBillingPolicy();
        if (beBillingPolicy != null) {

            boolean result2 = false;
            // "*" stands for all apps; the same one-element list is used to unbind here and to
            // bind later.
            EnterpriseBillingProfile oldProfile = beBillingPolicy.getBoundedProfile("*");
            LogUtil.debug(TAG, "bindedProfile: " + oldProfile);

            if (oldProfile != null) {
                List<String> packages;
                // remove the binded profiles.
                String oldProfileName = oldProfile.getProfileName();
                packages = new ArrayList<String>();
                packages.add("*");

                // If no new profile is built, result2 keeps this unbind outcome, because the
                // removal branch never assigns it. Example: no JSON, bound profile unbound
                // successfully, so result is 1; no bound profile, so result is 0 even if every
                // removal succeeds.
                result2 = beBillingPolicy.unbindAppsFromProfile(oldProfileName, packages);
                LogUtil.debug(TAG, "unbind Profile:" + oldProfileName + " result: " + result2);
            }

            boolean isActivated = false;
            EnterpriseBillingProfile newProfile = buildProfile();
            if (newProfile != null) {
                result2 = updateProfile(beBillingPolicy, newProfile);
                LogUtil.debug(TAG, "updateBillingProfile " + result2);

                String newProfileName = newProfile.getProfileName();
                // Binding is tried only when the update or create succeeded.
                if (result2 == true) {
                    // bound apps
                    List<String> packages = new ArrayList<String>();
                    packages.add("*");
                    result2 = beBillingPolicy.bindAppsToProfile(newProfileName, packages);
                    LogUtil.debug(TAG, "bind profile : " + newProfileName + " result: " + result2);
                }

                if (result2 == true) {

                    // Activation is requested only when the profile is inactive; if already
                    // active, result2 keeps the bind outcome.
                    isActivated = beBillingPolicy.isProfileActive(newProfileName);
                    if (isActivated  == false) {

                        result2 = beBillingPolicy.activateProfile(newProfile.getProfileName(), true);
                    }
                    LogUtil.debug(TAG, "activate profile: " + newProfileName + " isActivated: " + isActivated + " result: " + result2);
                }
            } else {
                // remove the avail profiles
                List<String> avaiableProfile;
                avaiableProfile = beBillingPolicy.getAvailableProfiles();
                if (avaiableProfile != null) {
                    for (String profileName : avaiableProfile) {
                        isActivated = beBillingPolicy.isProfileActive(profileName);
                        boolean removed = beBillingPolicy.removeProfile(profileName);
                        LogUtil.debug(TAG, "Profile " + profileName + " remove " + removed + " isActivate: " + isActivated);
                    }
                }
            }

            // One success at most, so the map entry is true exactly when result is 1.
            if (result2 == true) {
                result++;
            }
        }
        successresultmap.put("knox_billing_setting", result > 0);
        return result;
    }
}
