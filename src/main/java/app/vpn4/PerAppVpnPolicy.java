/*
 * Applies per-app VPN assignments for one container user in two passes over the configured
 * LockSetting entries. Entries with policyStatus 1 are first unmapped from their VPN through the
 * vendor API from bindVendor, then deleted from storage. Every other entry is then mapped, unless
 * it is already recorded as applied and the vendor still lists it. Per-package outcomes, the
 * number of entries to apply and the number now in effect are reported once at the end.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.knox.Knox1ContainerController;
import app.log.LogUtil;
import app.vpn3.LockSetting;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class PerAppVpnPolicy<M extends ContainerManagerBase> extends VpnVendorBinder<M, LockSetting> {

    protected PerAppVpnPolicy(M controller, boolean containerMode) {
        super(controller, containerMode);
    }

    /**
     * Returns false when a vendor cannot be bound in the second pass or a SecurityException or
     * IllegalArgumentException stops the run; a failed add call alone leaves it true and only
     * shows in the status map.
     */
    @Override
    protected boolean applyPolicies(List<LockSetting> profiles, boolean container) {
        boolean applied = true;
        // Keyed by "knox_vpn_name" plus the package name, so two entries for one package share a
        // key and the later one wins.
        Map<String, Boolean> status = new HashMap<String, Boolean>();
        int totalVpn = 0;
        int effectiveVpn = 0;

        try {
            int userId = getController().getContainerId();

            // remove removed profiles
            buildVendorPackageMap();
            // Rebuilding first makes lookups see the stored VPN lists as they are now; a VPN name
            // missing from them yields a null vendor, and bindVendor returns null for it.
            for (LockSetting vpn : profiles) {
                // state 1 marks a removed profile: drop its package mapping and its stored entry
                if (vpn.policyStatus == 1) {
                    // If no vendor binds here, the unmapping is skipped, but the stored entry is
                    // still deleted below.
                    String vendor = getVendorPackage(vpn.vpnName);
                    VpnNativeApi vpnPolicy = bindVendor(vendor);
                    if (vpnPolicy != null) {
                        if ("*".equals(vpn.packageName)) {
                            int result = vpnPolicy.removeAllContainerPackagesFromVpn(userId, vpn.vpnName);
                            LogUtil.debug(tag,
                                          "Try to remove previous All-APP-VPN policy for profile: "
                                          + vpn.vpnName + ", result=" + result);
                        } else {
                            int result = vpnPolicy.removeContainerPackagesFromVpn(userId, new String[]{vpn.packageName}, vpn.vpnName);
                            LogUtil.debug(tag,
                                          "Try to remove previous Per-APP-VPN policy for profile: "
                                          + vpn.packageName + ":" + vpn.vpnName + ", result=" + result);
                        }
                    }

                    // remove profile from DB
                    if (container) {
                        // The container flag, taken from containerMode by apply(), chooses which
                        // stored list the entry is deleted from.
                        KnoxProviderUtils.deletePerAppVpn(vpn);
                    } else {
                        KnoxProviderUtils.deletePerAppVpn2(vpn);
                    }
                }
            }

            // All removals run before any add, so a removed "*" entry for a VPN cannot undo
            // packages this run adds to the same VPN.
            for (LockSetting vpn : profiles) {
                // every profile not marked as removed gets applied
                if (vpn.policyStatus != 1) {
                    // Counted before binding, so entries whose vendor fails add to the total but
                    // never to effectiveVpn.
                    totalVpn++;
                    String vendor = getVendorPackage(vpn.vpnName);

                    VpnNativeApi vpnPolicy = bindVendor(vendor);

                    if (vpnPolicy == null) {
                        // cannot bind vpn vendor
                        LogUtil.warn(tag, "Cannot bind vpn vendor, vendorPkg=" + vendor);
                        status.put("knox_vpn_name" + vpn.packageName, false);
                        applied = false;
                        continue;
                    }

                    // If the pkgList is same, no need update.
                    String[] pkgList = vpnPolicy.getAllContainerPackagesInVpnProfile(userId, vpn.vpnName);
                    if (pkgList != null) {
                        LogUtil.debug(tag, "pkgList map to vpn[" + vpn.vpnName + "] is:" + Arrays.asList(pkgList).toString());
                    } else {
                        LogUtil.debug(tag, "pkgList map to vpn[" + vpn.vpnName + "] is null");
                    }
                    // Skips entries recorded as applied (status 2) whose mapping the vendor still
                    // reports. A "*" entry needs only a non-null list, even an empty one. A single
                    // package must appear as is under KnoxContainerController, or prefixed under
                    // Knox1ContainerController, e.g. "com.a" matches "sec_container_1.com.a".
                    // Under other controllers it is never skipped. Skipped entries count as
                    // effective but get no status entry and no activation.
                    if (vpn.policyStatus == 2 && pkgList != null &&
                        ("*".equals(vpn.packageName) ||
                         ((!"*".equals(vpn.packageName)) && Arrays.asList(pkgList).contains(vpn.packageName)
                          && getController() instanceof KnoxContainerController) ||
                         ((!"*".equals(vpn.packageName)) && (Arrays.asList(pkgList).contains("sec_container_1." + vpn.packageName))
                          && getController() instanceof Knox1ContainerController))) {
                        effectiveVpn++;
                        LogUtil.debug(tag, "pkg[" + vpn.packageName + "]mapping to vpn[" + vpn.vpnName + "]is exist, so no need update");
                        continue;
                    }

                    int result;
                    if ("*".equals(vpn.packageName)) {
                        result = vpnPolicy.addAllContainerPackagesToVpn(userId, vpn.vpnName);
                    } else {
                        result = vpnPolicy.addContainerPackagesToVpn(userId, new String[]{vpn.packageName}, vpn.vpnName);
                    }

                    // A vendor result of 0 is success; any other code is logged as failure and
                    // leaves the stored status unchanged.
                    status.put("knox_vpn_name" + vpn.packageName, result == 0);
                    if (result == 0) {
                        effectiveVpn++;
                        // record the applied status
                        if (container) {
                            KnoxProviderUtils.updatePerAppVpnStatus(vpn, 2);
                        } else {
                            KnoxProviderUtils.updatePerAppVpn2Status(vpn, 2);
                        }
                        LogUtil.info(tag, "Apply vpn policy successful: packageName=" + vpn.packageName + ", profile=" + vpn.vpnName + ", result=" + result);
                    } else {
                        LogUtil.info(tag, "Apply vpn policy failed: packageName=" + vpn.packageName + ", profile=" + vpn.vpnName + ", result=" + result);
                    }

                    // enable/activate VPN
                    result = vpnPolicy.activateVpnProfile(vpn.vpnName, true);
                    // Activation follows success and failure alike; its result only reaches the
                    // debug log and changes neither the counts nor the return value.
                    LogUtil.debug(tag, "Activate vpn profile: " + result);
                }
            }
        } catch (SecurityException e) {
            // An exception ends both passes, leaving later entries unprocessed; the report below
            // still runs with the counts so far.
            LogUtil.warn(tag, "Failed to apply generic per-app-vpn policy. \n" + e);
            applied = false;
        } catch (IllegalArgumentException e) {
            LogUtil.warn(tag, "Failed to apply generic per-app-vpn policy. \n" + e);
            applied = false;
        }

        PolicyReporter.report("knox_vpn", totalVpn, effectiveVpn, status);
        return applied;
    }
}
