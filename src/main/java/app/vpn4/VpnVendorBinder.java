/*
 * Base for VPN policies whose apply() passes the config's list items and the containerMode flag to
 * the subclass's applyPolicies and stores the returned flag on the config. Vendor VPN APIs are
 * bound device-wide or for a container. After install and cache checks, a bind registers a
 * receiver for the bind-result broadcast, gets the API from the subclass's createPolicy, and waits
 * up to three seconds on bindLock for a recorded result. The API is cached only on a true result.
 * VPN names are also mapped to vendor packages from the stored generic and IPsec lists.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.knox5.SamsungAgent;
import app.log.LogUtil;
import app.vpn3.KnoxPremiumVpnPolicy;
import app.vpn3.ListPolicy;
import app.vpn3.VpnProfile;
import knox.provider.BaseConfig;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class VpnVendorBinder<M extends ContainerManagerBase, T> extends BasePolicy<M> {
    /**
     * Bound device-wide APIs by vendor package; an entry is dropped when its package is found
     * uninstalled, so a reinstalled vendor is bound afresh.
     */
    private Map<String, VpnNativeApi> appVendorPolicies = new HashMap<String, VpnNativeApi>();
    /**
     * Same cache for container binds, checked against the controller's installed applications.
     */
    private Map<String, VpnNativeApi> containerVendorPolicies = new HashMap<String, VpnNativeApi>();
    /**
     * VPN name to vendor package; null until first built, then replaced whole by each rebuild.
     */
    private Map<String, String> vendorPackages;
    /**
     * Bind results per vendor name as received by vendorBindReceiver; a stored true lets a later
     * bind skip the wait.
     */
    private Map<String, Boolean> appBindResults = new HashMap<String, Boolean>();
    private Map<String, Boolean> containerBindResults = new HashMap<String, Boolean>();
    /**
     * Guards both result maps and is the monitor the bind methods wait on and the receivers
     * notify.
     */
    private Object bindLock = new Object();

    private boolean containerMode;

    /**
     * Records device-wide bind results; a missing status extra counts as a failed bind.
     */
    private BroadcastReceiver vendorBindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.samsung.android.mdm.VPN_BIND_RESULT")) {
                String vendorName = intent.getStringExtra("vpn_bind_vendor");
                boolean bindResult = intent.getBooleanExtra("vpn_bind_status", false);

                LogUtil.debug(tag, "Vendor bind result: " + vendorName + "=" + bindResult);

                synchronized (bindLock) {
                    // notifyAll ends a pending bind wait early; the waiter then reads only the
                    // entry for its own vendor package.
                    appBindResults.put(vendorName, bindResult);
                    bindLock.notifyAll();
                }
            }
        }
    };

    /**
     * Counterpart of vendorBindReceiver for container binds, writing to containerBindResults.
     */
    private BroadcastReceiver containerBindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.samsung.android.mdm.VPN_BIND_RESULT")) {
                String vendorName = intent.getStringExtra("vpn_bind_vendor");
                boolean bindResult = intent.getBooleanExtra("vpn_bind_status", false);

                LogUtil.debug(tag, "Container vendor bind result: " + vendorName + "=" + bindResult);

                synchronized (bindLock) {
                    containerBindResults.put(vendorName, bindResult);
                    bindLock.notifyAll();
                }
            }
        }
    };

    protected VpnVendorBinder(M controller, boolean containerMode) {
        super(controller);
        this.containerMode = containerMode;
    }

    /**
     * Asks the agent application's PackageManager with no flags; a NameNotFoundException means not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = SamsungAgent.requireApplication().getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(tag, e.getMessage());
            return false;
        }
    }

    /**
     * Builds an IPsec generic profile tied to the fixed vendor package used for all IPsec VPNs,
     * copying connection, IPsec and certificate fields from the stored profile.
     */
    private GenericVpnProfile toGenericPolicy(VpnProfile profile) {
        GenericVpnProfile genericPolicy = new GenericVpnProfile();
        genericPolicy.profileName = profile.name;

        genericPolicy.profileAttributes.profileName = genericPolicy.profileName;
        genericPolicy.profileAttributes.vpnType = "ipsec";
        genericPolicy.vendorPackageName = "com.mocana.vpn.android";

        // The premium flag is read on each conversion: mode 1 when enabled, otherwise 0.
        boolean isPremium = new KnoxPremiumVpnPolicy().enabled;
        genericPolicy.vpnModeOfOperation = isPremium ? 1 : 0;

        genericPolicy.profileAttributes.host = profile.host;
        genericPolicy.profileAttributes.userAuthEnabled = profile.userAuthEnabled;
        // Inverted mapping: defaultTrouteEnabled true gives route type 0, false gives 1.
        genericPolicy.profileAttributes.vpnRouteType = profile.defaultTrouteEnabled ? 0 : 1;

        genericPolicy.ipsecParams = new GenericVpnProfile.IpsecParams();
        genericPolicy.ipsecParams.authenticationType = profile.authMethod;
        genericPolicy.ipsecParams.deadPeerDetect = profile.deadPeerDetect;
        genericPolicy.ipsecParams.forwardRoutes = profile.forwardRoutes;
        genericPolicy.ipsecParams.identity = profile.groupName;
        genericPolicy.ipsecParams.identityType = profile.ipsecIdType;
        genericPolicy.ipsecParams.ikeVersion = profile.ikeVersion;
        genericPolicy.ipsecParams.mobikeEnabled = profile.mobikeEnabled;
        genericPolicy.ipsecParams.dhGroup = profile.p1dhGroup;
        genericPolicy.ipsecParams.p1Mode = profile.p1mode;
        genericPolicy.ipsecParams.password = profile.password;
        genericPolicy.ipsecParams.pfs = profile.pfs;
        genericPolicy.ipsecParams.psk = profile.psk;
        genericPolicy.ipsecParams.splitTunnelType = profile.splitTunnelType;
        genericPolicy.ipsecParams.username = profile.userName;

        genericPolicy.userCertPath = profile.userCertPath;
        genericPolicy.userCertPassword = profile.userCertPwd;
        genericPolicy.caCertPath = profile.caCertPath;

        genericPolicy.status = profile.status;

        return genericPolicy;
    }

    @Override
    public void apply() {
        // Null when the config is not a ListPolicy; it is passed on to applyPolicies as is.
        List<T> profiles = getProfiles();

        boolean applied = applyPolicies(profiles, containerMode);

        // The subclass result becomes the config's applied flag, so one unbound vendor marks the
        // whole policy unapplied.
        getConfig().setApplied(applied);
    }

    /**
     * Apply policy in derived classes.
     *
     * @return false if a vpn vendor could not be bound, true otherwise.
     */
    protected abstract boolean applyPolicies(List<T> profiles, boolean container);

    /**
     * Bind vpn API for knox container.
     */
    protected synchronized VpnNativeApi bindContainerVendor(String vendorPackage) {
        // Needs owned containers and a KnoxContainerController, and checks installation through
        // the controller rather than the device PackageManager.
        LogUtil.info(tag, "Bind vpn vendor for container, vendor=" + vendorPackage);
        if (!getController().hasOwnContainers()) {
            LogUtil.debug(tag, "There isn't owned container");
            return null;
        }
        if (!(getController() instanceof KnoxContainerController)) {
            LogUtil.debug(tag, "It isn't knox2 device");
            return null;
        }
        // bind vendor policy
        if (vendorPackage == null) {
            return null;
        }
        if (!getController().isApplicationInstalled(vendorPackage)) {
            LogUtil.warn(tag, " container vender :" + vendorPackage + " doesn't exist");
            if (containerVendorPolicies.containsKey(vendorPackage)) {
                containerVendorPolicies.remove(vendorPackage);
            }
            return null;
        }

        // already binded
        if (containerVendorPolicies.containsKey(vendorPackage)) {
            return containerVendorPolicies.get(vendorPackage);
        }

        // The method lock serializes binds on this object; bindLock is still needed because wait
        // must hold the monitor the receiver notifies.
        synchronized (bindLock) {
            // register bind result receiver
            IntentFilter intentFilter = new IntentFilter("com.samsung.android.mdm.VPN_BIND_RESULT");
            // Registered before createPolicy so a result broadcast sent while the API is created
            // is not missed.
            SamsungAgent.requireApplication().registerReceiver(containerBindReceiver, intentFilter);

            // request bind vendor policy
            VpnNativeApi vpnPolicy = createPolicy(vendorPackage, true);

            // An API that is not ready fails the bind at once, after the receiver is unregistered.
            if (vpnPolicy.isReady()) {
                // A true result from an earlier bind skips the wait; otherwise wait releases
                // bindLock so the receiver can record the result.
                if (containerBindResults.get(vendorPackage) != null
                    && containerBindResults.get(vendorPackage) == true) {
                    LogUtil.debug(tag, "Already binded the container vendor.");
                } else {
                    // wait for bind result
                    try {
                        LogUtil.debug(tag, "Bind vpn container vendor, wait... " + vendorPackage);
                        // Returns after at most 3000 ms or on any notify, so the map check below,
                        // not how the wait ended, decides the outcome.
                        bindLock.wait(3000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the result check below still runs.
                        LogUtil.warnException(tag, e);
                    }
                }

                SamsungAgent.requireApplication().unregisterReceiver(containerBindReceiver);

                // Only a stored true caches the API; a false, missing or late result returns null,
                // so the next call tries to bind again.
                if (containerBindResults.containsKey(vendorPackage)
                    && containerBindResults.get(vendorPackage) == true) {
                    // bind success OR already binded
                    containerVendorPolicies.put(vendorPackage, vpnPolicy);
                } else {
                    LogUtil.warn(tag, "Didn't get bind result or bind failed for container vender.");
                    return null;
                }
            } else {
                LogUtil.warn(tag, "GenericVpnPolicy object is null, may because we call the EnterprisePremiumVpnPolicy before. Reboot may solve the issue");
                SamsungAgent.requireApplication().unregisterReceiver(containerBindReceiver);
                return null;
            }

            LogUtil.info(tag, "Policy object for container vender = " + vpnPolicy);

            return vpnPolicy;
        }
    }

    /**
     * Binds vpn policy.
     * <p>
     * This method waits up to three seconds for the vendor bind result.
     *
     * @return the bound vendor policy, or null if binding failed.
     */
    protected synchronized VpnNativeApi bindVendor(String vendorPackage) {
        // Same flow as bindContainerVendor for device-wide binds, without the container checks and
        // using the app-level result map and cache.
        LogUtil.info(tag, "Bind vpn vendor, vendor=" + vendorPackage);

        // bind vendor policy
        if (vendorPackage == null) {
            return null;
        }
        // Installation is checked with the device PackageManager, unlike container binds.
        if (!isPackageInstalled(vendorPackage)) {
            LogUtil.warn(tag, "vender:" + vendorPackage + " doesn't exist");
            if (appVendorPolicies.containsKey(vendorPackage)) {
                appVendorPolicies.remove(vendorPackage);
            }
            return null;
        }

        // already binded
        if (appVendorPolicies.containsKey(vendorPackage)) {
            return appVendorPolicies.get(vendorPackage);
        }

        synchronized (bindLock) {
            // register bind result receiver
            IntentFilter intentFilter = new IntentFilter("com.samsung.android.mdm.VPN_BIND_RESULT");
            SamsungAgent.requireApplication().registerReceiver(vendorBindReceiver, intentFilter);

            // request bind vendor policy
            VpnNativeApi vpnPolicy = createPolicy(vendorPackage, false);

            if (vpnPolicy.isReady()) {
                if (appBindResults.get(vendorPackage) != null
                    && appBindResults.get(vendorPackage) == true) {
                    LogUtil.debug(tag, "Already binded the vendor.");
                } else {
                    // wait for bind result
                    try {
                        LogUtil.debug(tag, "Bind vpn vendor, wait... " + vendorPackage);
                        // Bounded wait as in the container bind; a result sent after the wait ends
                        // and the receiver is unregistered is not recorded.
                        bindLock.wait(3000);
                    } catch (InterruptedException e) {
                        LogUtil.warnException(tag, e);
                    }
                }

                SamsungAgent.requireApplication().unregisterReceiver(vendorBindReceiver);

                if (appBindResults.containsKey(vendorPackage) && appBindResults.get(vendorPackage) == true) {
                    // bind success OR already binded
                    appVendorPolicies.put(vendorPackage, vpnPolicy);
                } else {
                    LogUtil.warn(tag, "Didn't get bind result or bind failed.");
                    return null;
                }
            } else {
                LogUtil.warn(tag, "GenericVpnPolicy object is null, may because we call the EnterprisePremiumVpnPolicy before. Reboot may solve the issue");
                SamsungAgent.requireApplication().unregisterReceiver(vendorBindReceiver);
                return null;
            }

            LogUtil.info(tag, "Policy object = " + vpnPolicy);

            return vpnPolicy;
        }
    }

    /**
     * Creates new vendor vpn policy
     */
    protected abstract VpnNativeApi createPolicy(String vendorPackage, boolean container);

    /**
     * Converts in list order; null or empty input gives an empty list, never null.
     */
    protected List<GenericVpnProfile> toPolicies(List<VpnProfile> profiles) {
        List<GenericVpnProfile> vpnList = new ArrayList<GenericVpnProfile>();

        if (profiles != null && profiles.size() > 0) {
            for (VpnProfile profile : profiles) {
                GenericVpnProfile genericProfile = toGenericPolicy(profile);
                vpnList.add(genericProfile);
            }
        }

        return vpnList;
    }

    /**
     * Gets the configured profiles.
     */
    protected List<T> getProfiles() {
        // Returns the items of a ListPolicy config cast to T without checking element types; any
        // other config gives null.
        BaseConfig config = getConfig();
        if (config instanceof ListPolicy) {
            return ((ListPolicy<T>) config).getItems();
        }
        return null;
    }

    /**
     * Builds the map lazily on first lookup; a name in neither stored VPN list maps to null.
     */
    protected String getVendorPackage(String vpnName) {
        if (vendorPackages == null) {
            buildVendorPackageMap();
        }

        return vendorPackages.get(vpnName);
    }

    /**
     * Builds a map of VPN-name to vendor package name.
     */
    protected void buildVendorPackageMap() {
        // Each build replaces the map, so VPNs deleted from storage stop resolving after the next
        // build.
        vendorPackages = new HashMap<String, String>();

        // generic vpn list
        List<GenericVpnProfile> vpns = KnoxProviderUtils.getGenericVpns();
        for (GenericVpnProfile vpn : vpns) {
            vendorPackages.put(vpn.profileName, vpn.vendorPackageName);
        }

        // ipsec vpn list, all served by the mocana vendor
        List<VpnProfile> vpnList = KnoxProviderUtils.getVpns();
        // IPsec names are put after generic ones, so a name stored in both lists resolves to the
        // IPsec vendor package.
        for (VpnProfile vpn : vpnList) {
            vendorPackages.put(vpn.name, "com.mocana.vpn.android");
        }
    }
}
