/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.EnterpriseKnoxManager): a plain device model for builds and tests, not the maker's code.
   One per device: the device-wide Knox policies, and the managers of the containers the device holds. */
package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.TimaKeystore;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager instance;

    private final AuditLog auditLog = new AuditLog();
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final TimaKeystore timaKeystore = new TimaKeystore();
    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();
    private Context context;

    private EnterpriseKnoxManager() {
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        EnterpriseDeviceManager.getInstance(context);
        if (instance == null) {
            instance = new EnterpriseKnoxManager();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public AuditLog getAuditLogPolicy() { return auditLog; }
    public CertificatePolicy getCertificatePolicy() { return certificatePolicy; }
    public ClientCertificateManager getClientCertificateManagerPolicy() { return clientCertificateManager; }
    public TimaKeystore getTimaKeystorePolicy() { return timaKeystore; }
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() { return advancedRestrictionPolicy; }

    /** One VPN policy per vendor package and container (0 = the owner). As on the device, the vendor's VPN service is bound
     *  and the outcome announced (VPN_BIND_RESULT) to each request: bound when the vendor app is installed. */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) {
        if (context != null) {
            boolean installed;
            try {
                context.getPackageManager().getPackageInfo(vendorPackage, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            context.sendBroadcast(new Intent("com.samsung.android.mdm.VPN_BIND_RESULT")
                    .putExtra("vpn_bind_vendor", vendorPackage).putExtra("vpn_bind_status", installed));
        }
        return vpnPolicies.computeIfAbsent(vendorPackage + ":" + containerId, k -> new GenericVpnPolicy());
    }

    /** The manager of an existing container, or null when the device holds no such container. */
    public KnoxContainerManager getKnoxContainerManager(int containerId) {
        return KnoxContainerManager.get(containerId);
    }
}
