/*
 * Applies and removes policy key 826, a battery-optimization whitelist given as a comma-separated
 * package list in policyValue, and passes every other key to the superclass. Each listed package
 * gets a subvalue row with status 1 when the manager added it, 0 when it refused, and 2 when the
 * package is not installed. enforcePolicy rebuilds the rows for the whole list,
 * applyPolicyForPackage updates the row for one package, and undoPolicy takes the listed packages
 * off the whitelist and deletes the rows.
 */
package app.policy4;

import android.content.ContentValues;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.util.GenericUtil;
import app.util.SimplePolicy;

import java.util.ArrayList;
import java.util.List;

public class AppBatteryOptPolicyHandler extends ApplicationPolicyController {
    private static final String TAG = "d";

    //region Applying
    @Override
    protected void enforcePolicy(ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        // The null check runs before the key test, so a null manager skips the superclass path as
        // well.
        if (appMgr == null) {
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }

        if (policy.policyKey != 826) {
            super.enforcePolicy(appMgr, dbAdapter, policy);
        } else {
            applyValueList(appMgr, dbAdapter, policy);
        }
    }

    @Override
    protected void applyPolicyForPackage(String pkgName, ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        if (policy.policyKey != 826) {
            super.applyPolicyForPackage(pkgName, appMgr, dbAdapter, policy);
        } else {
            applySubvalue(pkgName, appMgr, dbAdapter, policy);
        }
    }

    /**
     * Acts only when packageName is in the policy list. It then adds the package, stores its
     * status, and sets policyResult to false if any stored status for this key is 0, so rows with
     * status 2 never fail the policy. A package not in the list leaves the database untouched and
     * sends no update.
     */
    private void applySubvalue(String packageName, ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        boolean isChanged = false;
        List<String> targetPackages = splitToList(policy.policyValue, ",");
        if (targetPackages.contains(packageName)) {
            boolean isOn = appMgr.addAppPackageToBatteryOptimizationWhiteList(packageName);
            dbAdapter.insertPolicySubValue(buildPolicyValues(policy, packageName, toStatusValue(isOn)));
            policy.policyResult = !dbAdapter.getPolicySubValueStatus(policy.policyKey).containsValue(0);
            isChanged = true;
        }

        // Only insert the policy and send broadcast if the policy is in scope
        if (isChanged) {
            dbAdapter.insertPolicy("profile", policy);
            notifyPolicyUpdate();
        }
    }

    /**
     * Old rows are deleted first so that packages dropped from the list lose their status.
     * policyResult starts true and is ANDed with each add result: for "a,b,c" with a added, b
     * refused and c not installed, the rows get 1, 0 and 2 and the result is false. An empty list
     * leaves it true with no rows.
     */
    private void applyValueList(ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        List<String> values = splitToList(policy.policyValue, ",");
        List<ContentValues> newValues = new ArrayList<>();
        // Update subvalue list
        dbAdapter.deletePolicySubValues(policy.policyKey);
        policy.policyResult = true;

        for (String value : values) {
            if (GenericUtil.isPackageInstalled(value)) {
                boolean isAdded = appMgr.addAppPackageToBatteryOptimizationWhiteList(value);
                int status = toStatusValue(isAdded);
                newValues.add(buildPolicyValues(policy, value, status));
                policy.policyResult = policy.policyResult && isAdded;
            } else {
                // Package not installed
                newValues.add(buildPolicyValues(policy, value, 2));
            }
        }
        // Unlike applySubvalue, this path stores the policy without calling notifyPolicyUpdate.
        dbAdapter.insertPolicy("profile", policy);
        dbAdapter.insertPolicySubValues(newValues);
    }
    //endregion

    //region Removing
    @Override
    protected void undoPolicy(ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        if (policy.policyKey != 826) {
            super.undoPolicy(appMgr, dbAdapter, policy);
        } else {
            clearSubvalues(appMgr, dbAdapter, policy);
        }
    }

    /**
     * Removal results are ignored and the rows are deleted regardless, so a failed removal still
     * clears the stored status.
     */
    private void clearSubvalues(ApplicationPolicyManager appMgr, DBAdapter dbAdapter, SimplePolicy policy) {
        List<String> appList = splitToList(policy.policyValue, ",");
        for (String app : appList) {
            appMgr.removeAppPackageNameFromBatteryOptimizationWhiteList(app);
        }
        dbAdapter.deletePolicySubValues(policy.policyKey);
    }
    //endregion

    //region Utility Methods
    private ContentValues buildPolicyValues(SimplePolicy policy, String packageName, int status) {
        ContentValues values = new ContentValues();
        values.put("policykey", Integer.valueOf(policy.policyKey));
        values.put("policy_subvalue", packageName);
        values.put("policy_subvalue_status", Integer.valueOf(status));

        return values;
    }

    /**
     * Status 2 for a missing package is set directly in applyValueList, not through this method.
     */
    private int toStatusValue(boolean isOn) {
        return isOn ? 1 : 0;
    }

    @Override
    protected void checkPolicySupport(SimplePolicy policy) {
        String TAG = AppBatteryOptPolicyHandler.TAG;
        LogUtil.debug(TAG, "checkPolicyForSupport-begin");
        // Key 826 is marked supported without asking the superclass, and only the superclass path
        // logs the end message.
        if (policy.policyKey != 826) {
            super.checkPolicySupport(policy);
            LogUtil.debug(TAG, "checkPolicyForSupport-end");
        } else {
            policy.policySupported = true;
        }
    }
    //endregion
}
