/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.EnterpriseKnoxManager): a plain device model for builds and tests, not the maker's code.
   One per device: the device-wide Knox policies, and the managers of the containers the device holds. */
package com.samsung.android.knox;

import android.content.Context;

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

    private EnterpriseKnoxManager() {
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        EnterpriseDeviceManager.getInstance(context);
        if (instance == null) {
            instance = new EnterpriseKnoxManager();
        }
        return instance;
    }

    public AuditLog getAuditLogPolicy() { return auditLog; }
    public CertificatePolicy getCertificatePolicy() { return certificatePolicy; }
    public ClientCertificateManager getClientCertificateManagerPolicy() { return clientCertificateManager; }
    public TimaKeystore getTimaKeystorePolicy() { return timaKeystore; }
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() { return advancedRestrictionPolicy; }

    /** One VPN policy per vendor package and container (0 = the owner). */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendorPackage, int containerId) {
        return vpnPolicies.computeIfAbsent(vendorPackage + ":" + containerId, k -> new GenericVpnPolicy());
    }

    /** The manager of an existing container, or null when the device holds no such container. */
    public KnoxContainerManager getKnoxContainerManager(int containerId) {
        return KnoxContainerManager.get(containerId);
    }
}
