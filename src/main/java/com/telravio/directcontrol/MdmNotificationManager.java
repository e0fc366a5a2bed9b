package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.billing.BillingPolicy;
import app.policy6.ProfileController;
import app.database.DBAdapter;
import app.log.LogUtil;
import app.playstore.PlayStorePolicy;
import app.prefs.PrefUtils;
import app.vpn.KnoxEnterpriseVpnManager;
import app.vpn2.KnoxVpn2Manager;

import exchange2.KnoxExchangeManager;

import java.io.Serializable;
import java.util.HashMap;

import knox.containercert.KnoxContainerCertificateManager;
import knox.timakeystore.TimaKeyStorePolicy;

import org.apache.commons.lang3.StringUtils;

import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

/**
 * Knox status notifications from the agent (manifest receiver MdmNotificationManager$MdmNotificationReceiver).
 */
public class MdmNotificationManager {

// Handles MDM notification update broadcasts
public static class MdmNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the update action is handled. Anything else, including a null intent, just logs a
        // warning.
        if (intent != null && StringUtils.equals(intent.getAction(), "com.telravio.directcontrol.ACTION_MDM_NOTIFICATION_UPDATE")) {
            // Make sure enrollment is already finished.
            String status = PrefUtils.getString("STATUS", "");
            // Status must match exactly. An unset status reads as "" and stops processing here.
            String clientStatus = "LOGGED IN SETTINGS";
            if (!status.equals(clientStatus)) {
                return;
            }
            String knoxServiceId = intent.getStringExtra("extra_id");
            // A certificate update only reloads certificates and stores no status.
            if (StringUtils.equals(knoxServiceId, "knox_container_certificate")) {
                KnoxContainerCertificateManager.getInstance().reloadCertificates();
            } else {
                // A missing extra_status is saved as 0. The service's own status is saved with a
                // null parent, and its detail entries are saved under the service id.
                int serviceStatus = intent.getIntExtra("extra_status", 0);
                DBAdapter dbAdapter = DBAdapter.getInstance();
                dbAdapter.saveKnoxStatus(null, knoxServiceId, serviceStatus);
                Serializable details = intent.getSerializableExtra("extra_details");
                if (details != null) {
                    // extra_details must be a HashMap of String to Boolean. Each true is stored as
                    // 1 and each false as 3.
                    HashMap<String, Boolean> map = (HashMap<String, Boolean>) details;
                    for (String key : map.keySet()) {
                        int detailStatus = map.get(key) ? 1 : 3;
                        dbAdapter.saveKnoxStatus(knoxServiceId, key, detailStatus);
                    }
                }
                if (StringUtils.equals(knoxServiceId, "knox_billing")) {
                    BillingPolicy.getInstance().reloadBilling();
                } else if (StringUtils.equals(knoxServiceId, "knox_timakeystore")) {
                    TimaKeyStorePolicy.getInstance().loadState();
                    ProfileController profileManager = PolicyManagerHolder.getManager();
                    // Reload the certificate profile as well
                    AbstractPolicyController certificatePolicy = profileManager.getPolicy("com.telravio.mobile.certificate.androidforwork.devicezso.");
                    // The certificate profile may not be installed, so a null controller is
                    // skipped.
                    if (certificatePolicy != null) {
                        certificatePolicy.loadPolicies();
                    }
                } else if (StringUtils.equals(knoxServiceId, "knox_googleplay")) {
                    PlayStorePolicy.getInstance().updateState();
                } else if (StringUtils.equals(knoxServiceId, "knox_exchange")) {
                    KnoxExchangeManager.getInstance().reloadAccounts();
                }
                // Reload VPN
                else if (StringUtils.equals(knoxServiceId, "knox_vpn_account")) {
                    // Both Knox VPN profile lists reload. The two policy-update
                    // broadcasts then go out in this order, with content types 116 then 108.
                    KnoxEnterpriseVpnManager.getInstance().reloadProfiles();
                    KnoxVpn2Manager.getInstance().reloadProfiles();
                    Intent vpnDisconnectIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    vpnDisconnectIntent.putExtra(
                            "content type",
                            116);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast((vpnDisconnectIntent));
                    Intent vpnClientCertificateNotifyIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    vpnClientCertificateNotifyIntent.putExtra(
                            "content type",
                            108);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast((vpnClientCertificateNotifyIntent));

                }
            }
        } else {
            LogUtil.warn("MdmNotificationReceiver", "Unknown action received");
        }
    }
}
}
