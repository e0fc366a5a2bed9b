/*
 * Handles Knox SIM change broadcasts while the user is logged in. It reads the SimChangeInfo
 * extra, queues a SimCardRemoval device-activity report when removal auditing is on, and reapplies
 * the default APN for operations 2 and 3. It then stores the operation code, which the next
 * broadcast reads so that a removal already seen with operation 1 is not reported again.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import apn.proxy.ApnController;
import policy2.PolicyManagerHolder;
import app.log.LogUtil;
import policy.AbstractPolicyController;
import app.prefs.PrefUtils;
import security.policy.SecuritySafePolicyController;
import app.util.AppLockUtils;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.samsung.android.knox.deviceinfo.SimChangeInfo;

import java.util.HashSet;
import java.util.Set;

public class SimChangedReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "SimChangedReceiver";

    private void onSimInsertedOrChanged(SimChangeInfo simChangeInfo) {
        if (isSimInsertedOrChanged(simChangeInfo)) {
            refreshApnSettings();
        }
    }

    private void reportSimRemoval(SimChangeInfo simChangeInfo) {
        if (!SecuritySafePolicyController.getInstance().isSimRemovalAuditEnabled()) {
            return;
        }

        // init the default value to 3
        int oldOperation = PrefUtils.getInt("pref_is_sim_card_removed", 3);
        // only report sim card removed if the sim card removed still not reported
        if (isSimRemoved(simChangeInfo) && oldOperation != 1) {
            Set<String> reportItemSet = PrefUtils.getStringSet("pref_device_activities_need_report", new HashSet<>());
            // Reporting is triggered only when SimCardRemoval is not already pending in the set,
            // so repeated removals before a report trigger once.
            if (!reportItemSet.contains("SimCardRemoval")) {
                // add the sim card removal report type to pref
                reportItemSet.add("SimCardRemoval");
                PrefUtils.setStringSet("pref_device_activities_need_report", reportItemSet);

                ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.DEVICE_ACTIVITIES);
            }
        }

    }

    private boolean isSimInsertedOrChanged(SimChangeInfo simChangeInfo) {
        if (simChangeInfo == null) {
            return false;
        }
        LogUtil.info(LOG_TAG, "isSimInsertedOrChanged => SimChangeInfo operation: " + simChangeInfo.changeOperation);
        // Operation 2 also counts as a removal in isSimRemoved, so one broadcast can both report
        // removal and refresh the APN.
        return (simChangeInfo.changeOperation == 2
                || simChangeInfo.changeOperation == 3);
    }

    private boolean isSimRemoved(SimChangeInfo simChangeInfo) {
        if (simChangeInfo == null) {
            LogUtil.info(LOG_TAG, "isSimRemoved => simChangeInfo is null");
            return false;
        }

        LogUtil.info(LOG_TAG, "isSimRemoved => SimChangeInfo operation: " + simChangeInfo.changeOperation);
        return (simChangeInfo.changeOperation == 1
                || simChangeInfo.changeOperation == 2);
    }

    private void refreshApnSettings() {
        // Only a registered APN policy controller that is an ApnController reapplies its default
        // APN; otherwise nothing happens.
        AbstractPolicyController apnController = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.enterpriseapnsetting.safe");
        if (apnController != null && apnController instanceof ApnController) {
            ((ApnController) apnController).reapplyDefaultApn();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (!AppLockUtils.isLoggedIn()) {
            return;
        }

        LogUtil.info(LOG_TAG, "receiver action: " + intent.getAction());
        // The extra is checked for both presence and type, so a missing or foreign extra is only
        // logged and no operation is stored.
        if (intent.hasExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO")
                && intent.getParcelableExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO") instanceof SimChangeInfo) {
            SimChangeInfo simChangeInfo = intent.getParcelableExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO");
            reportSimRemoval(simChangeInfo);
            onSimInsertedOrChanged(simChangeInfo);
            //set the operation to pref
            PrefUtils.setInt("pref_is_sim_card_removed", simChangeInfo.changeOperation);
        } else {
            LogUtil.warn(LOG_TAG, "extra doesn't contain or the class not match SimChangeInfo");
        }
    }
}
