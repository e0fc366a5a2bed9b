/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.KnoxContainerManager): a plain device model for builds and tests, not the maker's code.
   The device holds its containers here: each has its own set of policy objects, a status (91 active, 93 creating,
   94 removing, 95 locked) and is announced with the CONTAINER_STATE_CHANGED broadcast. */
package com.samsung.android.knox.container;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnoxContainerManager {
    static final int STATUS_ACTIVE = 91;
    static final int STATUS_CREATING = 93;
    static final int STATUS_REMOVING = 94;
    static final int STATUS_LOCKED = 95;
    /** Error: no configuration type of that name. */
    static final int ERROR_INVALID_TYPE = -1014;
    /** Error: no container of that id. */
    static final int ERROR_NO_CONTAINER = -1;

    private static final Map<String, KnoxConfigurationType> TYPES = new LinkedHashMap<>();
    private static final Map<Integer, KnoxContainerManager> CONTAINERS = new LinkedHashMap<>();
    private static int nextId = 100;

    static {
        TYPES.put("knox-b2b", new KnoxConfigurationType("knox-b2b"));
        TYPES.put("knox-b2b-lwc", new LightweightConfigurationType("knox-b2b-lwc"));
    }

    private final int containerId;
    private int status = STATUS_ACTIVE;
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final ContainerConfigurationPolicy containerConfigurationPolicy = new ContainerConfigurationPolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final EnterpriseBillingPolicy enterpriseBillingPolicy = new EnterpriseBillingPolicy();
    private final Firewall firewall = new Firewall();

    private KnoxContainerManager(int containerId) {
        this.containerId = containerId;
    }

    /** The manager of an existing container, or null (used by EnterpriseKnoxManager). */
    public static synchronized KnoxContainerManager get(int containerId) {
        return CONTAINERS.get(containerId);
    }

    public static synchronized boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        if (type == null || type.getName() == null || TYPES.containsKey(type.getName())) {
            return false;
        }
        TYPES.put(type.getName(), type);
        return true;
    }

    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        return TYPES.get(name);
    }

    /** Creates a container of the named configuration type at once; its id, or a negative error. */
    public static int createContainer(String typeName) {
        int id;
        synchronized (KnoxContainerManager.class) {
            if (!TYPES.containsKey(typeName)) {
                return ERROR_INVALID_TYPE;
            }
            id = nextId++;
            CONTAINERS.put(id, new KnoxContainerManager(id));
        }
        announce(id, STATUS_ACTIVE, STATUS_CREATING);
        return id;
    }

    public static int removeContainer(int containerId) {
        synchronized (KnoxContainerManager.class) {
            if (CONTAINERS.remove(containerId) == null) {
                return ERROR_NO_CONTAINER;
            }
        }
        announce(containerId, STATUS_REMOVING, STATUS_ACTIVE);
        return 0;
    }

    public static synchronized List<Integer> getContainers() {
        return new ArrayList<>(CONTAINERS.keySet());
    }

    private static void announce(int containerId, int newState, int oldState) {
        Context context = EnterpriseDeviceManager.getContext();
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("containerid", containerId);
        bundle.putInt("container_new_state", newState);
        bundle.putInt("container_old_state", oldState);
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.CONTAINER_STATE_CHANGED").putExtra("intent", bundle));
    }

    public synchronized int getStatus() {
        return CONTAINERS.get(containerId) == this ? status : ERROR_NO_CONTAINER;
    }

    public boolean lock() {
        synchronized (this) {
            if (getStatus() != STATUS_ACTIVE) return false;
            status = STATUS_LOCKED;
        }
        announce(containerId, STATUS_LOCKED, STATUS_ACTIVE);
        return true;
    }

    public boolean unlock() {
        synchronized (this) {
            if (getStatus() != STATUS_LOCKED) return false;
            status = STATUS_ACTIVE;
        }
        announce(containerId, STATUS_ACTIVE, STATUS_LOCKED);
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public BasePasswordPolicy getBasePasswordPolicy() { return basePasswordPolicy; }
    public BrowserPolicy getBrowserPolicy() { return browserPolicy; }
    public CertificatePolicy getCertificatePolicy() { return certificatePolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public ClientCertificateManager getClientCertificateManagerPolicy() { return clientCertificateManager; }
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() { return containerConfigurationPolicy; }
    public DeviceAccountPolicy getDeviceAccountPolicy() { return deviceAccountPolicy; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public EmailPolicy getEmailPolicy() { return emailPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public RCPPolicy getRCPPolicy() { return rcpPolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() { return advancedRestrictionPolicy; }
    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() { return enterpriseBillingPolicy; }
    public Firewall getFirewall() { return firewall; }
}
