/*
 * Applies device-wide per-app VPN assignments from the configured WipeSetting entries, using the
 * same removal-then-apply passes as the per-app policy but with vendor calls that take no
 * container user. A "*" entry maps or unmaps all packages only under KnoxContainerController;
 * under other controllers it is treated as already in effect. Results are reported under
 * "knox_vpn" with status keys prefixed "knox_device_vpn_name".
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.log.LogUtil;
import app.vpn3.WipeSetting;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class PerDeviceAppVpnPolicy<M extends ContainerManagerBase> extends VpnVendorBinder<M, WipeSetting> {

    protected PerDeviceAppVpnPolicy(M controller, boolean containerMode) {
        super(controller, containerMode);
    }

    protected boolean isBindRequired() {
        return false;
    }

    /**
     * Returns false when a vendor cannot be bound in the apply pass or a SecurityException or
     * IllegalArgumentException stops the run; failed add calls only show in the status map.
     */
    @Override
    protected boolean applyPolicies(List<WipeSetting> profiles, boolean container) {
        boolean applied = true;
        Map<String, Boolean> status = new HashMap<String, Boolean>();
        int totalVpn = 0;
        int effectiveVpn = 0;

        try {

            buildVendorPackageMap();
            for (WipeSetting vpn : profiles) {
                // state 1 marks a removed profile: drop its package mapping and its stored entry
                if (vpn.policyStatus == 1) {
                    String vendor = getVendorPackage(vpn.vpnName);
                    VpnNativeApi vpnPolicy = bindVendor(vendor);

                    // The stored entry is deleted only when a vendor binds, so an entry whose
                    // vendor is unavailable stays stored with status 1.
                    if (vpnPolicy != null) {
                        if (vpn.packageName.equals("*")) {
                            // On other controllers a "*" removal makes no vendor call, yet the
                            // stored entry is still deleted.
                            if (getController() instanceof KnoxContainerController) {
                                int result = vpnPolicy.removeAllPackagesFromVpn(vpn.vpnName);
                                LogUtil.debug(tag, "Try to remove previous All-Device-APP-VPN policy for profile: " + vpn.vpnName + ", result=" + result);
                            }
                        } else {
                            int result = vpnPolicy.removePackagesFromVpn(new String[]{vpn.packageName}, vpn.vpnName);
                            LogUtil.debug(tag, "Try to remove previous Per-Device-APP-VPN policy for profile: " + vpn.packageName + ":" + vpn.vpnName + ", result=" + result);
                        }

                        // remove profile from DB
                        if (container) {
                            KnoxProviderUtils.deletePerDeviceAppVpn(vpn);
                        } else {
                            KnoxProviderUtils.deletePerDeviceAppVpn2(vpn);
                        }
                    }
                }
            }

            // Runs after all removals, so no removal in this list can undo an add made in this
            // run.
            for (WipeSetting vpn : profiles) {
                // every profile not marked as removed gets applied
                if (vpn.policyStatus != 1) {
                    totalVpn++;
                    String vendor = getVendorPackage(vpn.vpnName);

                    VpnNativeApi vpnPolicy = bindVendor(vendor);

                    if (vpnPolicy == null) {
                        // cannot bind vpn vendor
                        LogUtil.warn(tag, "Cannot bind vpn vendor, vendorPkg=" + vendor);
                        status.put("knox_device_vpn_name" + vpn.packageName, false);
                        applied = false;
                        continue;
                    }

                    // If the pkgList is same, no need update.
                    String[] pkgList = vpnPolicy.getAllPackagesInVpnProfile(vpn.vpnName);
                    if (pkgList != null) {
                        LogUtil.debug(tag, "pkgList map to vpn[" + vpn.vpnName + "] is:" + Arrays.asList(pkgList).toString());
                    } else {
                        LogUtil.debug(tag, "pkgList map to vpn[" + vpn.vpnName + "] is null");
                    }
                    // Skip test for entries recorded as applied: a "*" entry needs a non-null
                    // package list and KnoxContainerController, with the list's contents
                    // unchecked; a single package must appear in the list. Skipped entries count
                    // as effective, get no status entry and are not activated.
                    if (vpn.policyStatus == 2 &&
                        ((vpn.packageName.equals("*") && pkgList != null
                          && getController() instanceof KnoxContainerController) ||
                         (!vpn.packageName.equals("*") && pkgList != null
                          && Arrays.asList(pkgList).contains(vpn.packageName)))) {
                        effectiveVpn++;
                        LogUtil.debug(tag, "pkg[" + vpn.packageName + "]mapping to vpn[" + vpn.vpnName + "]is exist, so no need update");
                        continue;
                    }

                    int result;
                    if (vpn.packageName.equals("*")) {
                        // Under any other controller a "*" entry counts as effective with no
                        // vendor call, no status entry and no activation, so effectiveVpn can
                        // equal totalVpn with nothing changed.
                        if (getController() instanceof KnoxContainerController) {
                            result = vpnPolicy.addAllPackagesToVpn(vpn.vpnName);
                        } else {
                            effectiveVpn++;
                            continue;
                        }
                    } else {
                        result = vpnPolicy.addPackagesToVpn(new String[]{vpn.packageName}, vpn.vpnName);
                    }

                    // 0 is success; the status map gets this entry's outcome, and success also
                    // stores status 2 so the next run can skip it.
                    status.put("knox_device_vpn_name" + vpn.packageName, result == 0);
                    if (result == 0) {
                        effectiveVpn++;
                        // record the applied status
                        if (container) {
                            KnoxProviderUtils.updatePerDeviceAppVpnStatus(vpn, 2);
                        } else {
                            KnoxProviderUtils.updatePerDeviceAppVpn2Status(vpn, 2);
                        }
                        LogUtil.info(tag, "Apply vpn policy successful: packageName=" + vpn.packageName + ", vpnName=" + vpn.vpnName + ", result=" + result);
                    } else {
                        LogUtil.info(tag, "Apply vpn policy failed: packageName=" + vpn.packageName + ", vpnName=" + vpn.vpnName + ", result=" + result);
                    }

                    // enable/activate VPN
                    result = vpnPolicy.activateVpnProfile(vpn.vpnName, true);
                    // Activation follows success and failure alike; its result is only logged.
                    LogUtil.debug(tag, "Activate vpn profile: " + result);
                }
            }
        } catch (SecurityException e) {
            // An exception ends both passes at once, and the report below still runs with the
            // counts gathered so far.
            LogUtil.warn(tag, "Failed to apply generic per-device-app-vpn policy. \n" + e);
            applied = false;
        } catch (IllegalArgumentException e) {
            LogUtil.warn(tag, "Failed to apply generic per-device-app-vpn policy. \n" + e);
            applied = false;
        }

        // Uses the same report key as the per-app policy; only the status key prefix differs.
        PolicyReporter.report("knox_vpn", totalVpn, effectiveVpn, status);

        return applied;
    }
}
