/*
 * Decides whether a VPN client app is installed and recent enough, checking the device package
 * manager and, when the KnoxContainerOwned preference is set on a qualifying Knox API level, the
 * Knox container's ApplicationPolicy. minVersionCodes holds per-package minimum version codes, and
 * a package without an entry is never reported old. Container lookups fall back to false or 0 when
 * the policy manager is not a KnoxContainerController, the ApplicationPolicy is null or a
 * SecurityException is thrown.
 */
package app.vpn2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.util.GenericUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.HashMap;

public final class VpnClientReleaseManager {
    private static VpnClientReleaseManager instance = null;
    /**
     * Filled once by the constructor with a single package entry.
     */
    private HashMap<String, Integer> minVersionCodes = new HashMap<>();

    public static VpnClientReleaseManager getInstance() {
        if (instance == null) {
            instance = new VpnClientReleaseManager();
        }
        return instance;
    }

    private VpnClientReleaseManager() {
        minVersionCodes.put("com.mocana.vpn.android", 2030600);
    }

    /**
     * Matches package IDs by exact string; a null installed list gives false.
     */
    private boolean isInstalledInKnoxContainer(String packageName) {
        boolean isPackageInstalledInKnoxContainer = false;

        try {
            ContainerManagerBase kcm = SamsungAgentManager.getInstance().getPolicyManager();
            if (!(kcm instanceof KnoxContainerController)) {
                LogUtil.info("VpnClientReleaseManager", "checkKnox2ContainerAppExist " + kcm);
                return false;
            }
            ApplicationPolicy applicationPolicy = ((KnoxContainerController) kcm)
                    .getContainerManager().getApplicationPolicy();
            if (applicationPolicy == null) {
                LogUtil.debug("VpnClientReleaseManager", "kcm.getApplicationPolicy() return null");
                return false;
            }
            String[] installedAppsList = applicationPolicy.getInstalledApplicationsIDList();
            if (installedAppsList != null) {
                for (String installedPackage : installedAppsList) {
                    if (installedPackage.equals(packageName)) {
                        isPackageInstalledInKnoxContainer = true;
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.warnWithCause("VpnClientReleaseManager",
                    "checkKnox2ContainerAppExist", e);
        }
        LogUtil.debug("VpnClientReleaseManager",
                "checkKnox2ContainerAppExist, result = " + isPackageInstalledInKnoxContainer);
        return isPackageInstalledInKnoxContainer;
    }

    private int getDeviceAppVersionCode(String packageName) {
        // Stays 0 when the package is not found, so a missing app counts as older than any
        // positive minimum.
        int versionCode = 0;
        try {
            PackageInfo packageinfo = IdentityApplication.getInstance().getPackageManager().
                    getPackageInfo(packageName, 0);

            if (packageinfo != null) {
                versionCode = packageinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug("VpnClientReleaseManager", e.getMessage());
        }
        LogUtil.debug("VpnClientReleaseManager",
                "getDeviceAppVersionCode, result = " + versionCode);
        return versionCode;
    }

    private int getKnoxAppVersionCode(String packageName) {
        // Stays 0 when the container policy is unavailable, which isVpnClientOld then treats as
        // too old.
        int appVersionCode = 0;

        try {
            ContainerManagerBase kcm = SamsungAgentManager.getInstance().getPolicyManager();
            if (!(kcm instanceof KnoxContainerController)) {
                return 0;
            }
            ApplicationPolicy applicationPolicy = ((KnoxContainerController) kcm)
                    .getContainerManager().getApplicationPolicy();
            if (applicationPolicy != null) {
                appVersionCode = applicationPolicy.getApplicationVersionCode(packageName);
            }
        } catch (SecurityException e) {
            LogUtil.warnWithCause("VpnClientReleaseManager", "getKnox2ContainerAppVersionCode", e);
        }

        LogUtil.debug("VpnClientReleaseManager", "getKnox2ContainerAppVersionCode, result = " + appVersionCode);
        return appVersionCode;
    }

    public boolean isVpnClientExist(String packageName) {
        boolean isVpnClientExist = GenericUtil.isPackageInstalled(packageName);
        if (KnoxApiLevel.isApiLevelAtLeast11()
                && PrefUtils.getBoolean("KnoxContainerOwned", false)) {
            // The non-short-circuit & runs the container lookup even when the device check is
            // already false; the result is true only if both are true.
            isVpnClientExist = isVpnClientExist
                    & isInstalledInKnoxContainer(packageName);
        }
        LogUtil.debug("VpnClientReleaseManager", "isVpnClientExist, result = " + isVpnClientExist);
        return isVpnClientExist;
    }

    public boolean isVpnClientOld(String packageName) {
        boolean isVpnClientOld = false;
        if (minVersionCodes.get(packageName) != null
                && minVersionCodes.get(packageName) > 0) {
            // With the minimum 2030600, device version code 2030500 is old and 2030600 is not.
            isVpnClientOld = (getDeviceAppVersionCode(packageName) < minVersionCodes.get(packageName));
            // The container check can only turn the result to old, never back: a device version of
            // 2030600 with a container version of 0 still returns true.
            if (KnoxApiLevel.isApiLevelAbove11()
                    && PrefUtils.getBoolean("KnoxContainerOwned", false)
                    && getKnoxAppVersionCode(packageName) < minVersionCodes.get(packageName)) {
                isVpnClientOld = true;
            }
        }
        LogUtil.debug("VpnClientReleaseManager", "isVpnClientOld, result = " + isVpnClientOld);
        return isVpnClientOld;
    }
}
