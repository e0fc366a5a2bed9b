/*
 * Brings a Knox container's restrictions in line with RestrictionSettings, for the restriction,
 * container configuration, RCP and application policies. Each step compares the desired value with
 * the device's value, calls a setter only on a difference, counts a success and records the
 * outcome in one shared results map. Several steps run only at or above a KnoxApiLevel, and
 * totalCount grows only for steps that actually run. Three private helpers handle the data-sync
 * lists, the external storage whitelist and contacts sharing. Each helper writes its own entries
 * into the same map and returns one combined result. A SecurityException from any step skips every
 * later step and the applied flag.
 */
package app.restriction;

import knox.provider.BasePolicy;
import app.knox.KnoxContainerController;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import knox.provider.KnoxProviderUtils;
import knox.provider.SubProfileValue;
import knox.provider.PolicyReporter;

import android.content.pm.Signature;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContainerRestrictionApplier extends BasePolicy<KnoxContainerController> {
    public ContainerRestrictionApplier(KnoxContainerController containerManager) {
        super(containerManager);
    }

    @Override
    public void loadConfig() {
        // apply() casts getConfig() to RestrictionSettings, so this must run before apply().
        setConfig(RestrictionSettings.load());
    }

    @Override
    public void apply() {
        LogUtil.info(TAG, "Attempt to apply restriction policy.");
        RestrictionSettings restrictionSettings = (RestrictionSettings) getConfig();
        try {
            KnoxContainerManager knoxContainerManager = getController().getContainerManager();
            RestrictionPolicy restrictionPolicy = knoxContainerManager.getRestrictionPolicy();
            ContainerConfigurationPolicy containerConfigurationPolicy = knoxContainerManager.getContainerConfigurationPolicy();
            int succeededCount = 0;
            // This counts only the steps that run. On API level 15 or 16 it reaches 12: eight
            // unconditional steps, plus Bluetooth, NFC, external storage and the admin setting. On
            // level 20 or higher it reaches 14.
            int totalCount = 0;
            HashMap<String, Boolean> results = new HashMap<String, Boolean>();

            boolean isGetShareListAllowed = restrictionSettings.isShareListAllowed();
            totalCount++;
            boolean ret = false;
            // The setter is called only on a difference, and a value that already matches counts
            // as a success. Every step below follows this pattern.
            if (isGetShareListAllowed != restrictionPolicy.isShareListAllowed()) {
                ret = restrictionPolicy.allowShareList(isGetShareListAllowed);
                LogUtil.debug(TAG, "actually allowShareList:" + isGetShareListAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Allow share list:" + isGetShareListAllowed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_allow_sharelist", ret);

            boolean isGetCameraAllowed = restrictionSettings.isCameraAllowed();
            totalCount++;
            ret = false;
            if (isGetCameraAllowed != restrictionPolicy.isCameraEnabled(false)) {
                ret = restrictionPolicy.setCameraState(isGetCameraAllowed);
                LogUtil.debug(TAG, "actually setCameraState:" + isGetCameraAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Allow camera:" + isGetCameraAllowed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_allow_camera", ret);

            boolean isGetSecureKeypadUsed = restrictionSettings.isSecureKeypadUsed();
            totalCount++;
            ret = false;
            if (isGetSecureKeypadUsed != containerConfigurationPolicy.isUseSecureKeypadEnabled()) {
                ret = containerConfigurationPolicy.setUseSecureKeypad(isGetSecureKeypadUsed);
                LogUtil.debug(TAG, "actually setUseSecureKeypad:" + isGetSecureKeypadUsed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Use secure keypad:" + isGetSecureKeypadUsed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_use_securekeypad", ret);

            // Below API level 17 the USB step is neither counted nor written, so its results key
            // is absent rather than false.
            if (KnoxApiLevel.isApiLevelAtLeast17()) {
                boolean isGetUsbAccessEnabled = restrictionSettings.isUsbAccessEnabled();
                totalCount++;
                ret = false;
                if (isGetUsbAccessEnabled != containerConfigurationPolicy.isUsbAccessEnabled()) {
                    ret = containerConfigurationPolicy.enableUsbAccess(isGetUsbAccessEnabled, null);
                    LogUtil.debug(TAG, "actually enableUsbAccess:" + isGetUsbAccessEnabled);
                } else {
                    ret = true;
                }
                LogUtil.info(TAG, "enableUsbAccess:" + isGetUsbAccessEnabled + ", result=" + ret);
                if (ret) {
                    succeededCount++;
                }
                results.put("knox_restriction_enable_usb_access", ret);
            }

            boolean isGetScreenCaptureAllowed = restrictionSettings.isScreenCaptureAllowed();
            totalCount++;
            ret = false;
            if (isGetScreenCaptureAllowed != restrictionPolicy.isScreenCaptureEnabled(false)) {
                ret = restrictionPolicy.setScreenCapture(isGetScreenCaptureAllowed);
                LogUtil.debug(TAG, "actually setScreenCapture:" + isGetScreenCaptureAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "setScreenCapture:" + isGetScreenCaptureAllowed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_set_screen_capture", ret);

            // One RCPPolicy instance serves the two move-files steps and both data-sync lists.
            RCPPolicy rcpPolicy = knoxContainerManager.getRCPPolicy();
            boolean isGetMoveFilesToContainerAllowed = restrictionSettings.isMoveFilesToContainerAllowed();
            totalCount++;
            ret = false;
            if (isGetMoveFilesToContainerAllowed != rcpPolicy.isMoveFilesToContainerAllowed()) {
                ret = rcpPolicy.allowMoveFilesToContainer(isGetMoveFilesToContainerAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "allowMoveFilesToContainer:" + isGetMoveFilesToContainerAllowed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_set_allow_move_files_to_container", ret);

            boolean isGetMoveFilesToOwnerAllowed = restrictionSettings.isMoveFilesToOwnerAllowed();
            totalCount++;
            ret = false;
            if (isGetMoveFilesToOwnerAllowed != rcpPolicy.isMoveFilesToOwnerAllowed()) {
                ret = rcpPolicy.allowMoveFilesToOwner(isGetMoveFilesToOwnerAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "allowMoveFilesToOwner:" + isGetMoveFilesToOwnerAllowed + ", result=" + ret);
            if (ret) {
                succeededCount++;
            }
            results.put("knox_restriction_set_allow_move_files_to_owner", ret);

            // The disallow list is applied with target false. The helper writes per-entry keys
            // (prefix plus subValue), and the combined result goes under the bare prefix key here.
            boolean syncRlt = applyDataSyncPolicy(rcpPolicy, restrictionSettings.getDisallowDataSyncList(), false, results, "knox_restriction_set_disallow_change_data_sync");
            totalCount++;

            ret = syncRlt;
            results.put("knox_restriction_set_disallow_change_data_sync", ret);
            if (ret) {
                succeededCount++;
            }

            // This runs after the disallow list with target true, so a pair active in both lists
            // ends up allowed whenever this setter succeeds.
            syncRlt = applyDataSyncPolicy(rcpPolicy, restrictionSettings.getAllowDataSyncList(), true, results, "knox_restriction_set_allow_change_data_sync");
            totalCount++;

            ret = syncRlt;
            results.put("knox_restriction_set_allow_change_data_sync", ret);
            if (ret) {
                succeededCount++;
            }

            // isSupport is reused below for the API level 11 check.
            boolean isSupport = KnoxApiLevel.isApiLevelAtLeast15();
            LogUtil.info(TAG, "isSupported: " + isSupport);
            if (isSupport) {
                boolean isGetBluetoothEnabled = restrictionSettings.isBluetoothEnabled();
                totalCount++;
                ret = false;
                if (isGetBluetoothEnabled != containerConfigurationPolicy.isBluetoothEnabled()) {
                    ret = containerConfigurationPolicy.enableBluetooth(isGetBluetoothEnabled, null);
                    LogUtil.debug(TAG, "actually enableBluetooth:" + isGetBluetoothEnabled);
                } else {
                    ret = true;
                }
                LogUtil.info(TAG, "enableBluetooth:" + isGetBluetoothEnabled + ", result=" + ret);
                if (ret) {
                    succeededCount++;
                }
                results.put("knox_restriction_enable_bluetooth", ret);

                boolean isGetNfcEnabled = restrictionSettings.isNfcEnabled();
                totalCount++;
                ret = false;
                if (isGetNfcEnabled != containerConfigurationPolicy.isNFCEnabled()) {
                    ret = containerConfigurationPolicy.enableNFC(isGetNfcEnabled, null);
                    LogUtil.debug(TAG, "actually enableNFC:" + isGetNfcEnabled);
                } else {
                    ret = true;
                }
                LogUtil.info(TAG, "enableNFC:" + isGetNfcEnabled + ", result=" + ret);
                if (ret) {
                    succeededCount++;
                }
                results.put("knox_restriction_enable_nfc", ret);
            }

            // External storage counts as one step however many packages it touches; per-package
            // outcomes appear only in results.
            if (KnoxApiLevel.isApiLevelAtLeast13()) {
                totalCount++;
                if (applyExternalStorage(containerConfigurationPolicy, results)) {
                    succeededCount++;
                }
            }

            if (KnoxApiLevel.isApiLevelAtLeast20()) {
                totalCount++;
                if (applyContactsSharing(containerConfigurationPolicy, results)) {
                    succeededCount++;
                }
            }

            isSupport = KnoxApiLevel.isApiLevelAtLeast11();
            LogUtil.debug(TAG, "isSupported: " + isSupport);
            if (isSupport) {
                boolean isPreventNewAdminInstallation = restrictionSettings.isPreventNewAdminInstallation();
                totalCount++;
                ApplicationPolicy applicationPolicy = knoxContainerManager.getApplicationPolicy();
                ret = false;
                // The setting holds the AllowOtherAdminAppInstallation value (policy key 5214),
                // whatever its name says, so differing values mean the device differs from it.
                if (applicationPolicy.isNewAdminInstallationEnabled(false) != isPreventNewAdminInstallation) {
                    LogUtil.debug(TAG, "preventNewAdminInstallation " + isPreventNewAdminInstallation);
                    // Worked case: if the device reports true and the setting holds false, the
                    // values differ and preventNewAdminInstallation(true) is called.
                    ret = applicationPolicy.preventNewAdminInstallation(!isPreventNewAdminInstallation);
                } else {
                    ret = true;
                }
                LogUtil.debug(TAG, "preventNewAdminInstallation result: " + ret);
                if (ret) {
                    succeededCount++;
                }
                results.put("knox_restriction_allow_other_admin_app_installation", ret);
            }
            // This is reached even after partial failures; the counts in the report carry those
            // failures, not the applied flag.
            restrictionSettings.setApplied(true);
            PolicyReporter.report("knox_restriction",
                    totalCount,
                    succeededCount,
                    results);
        } catch (SecurityException e) {
            // A SecurityException skips setApplied, so the policy stays marked as changed.
            // Only a failure status is reported, with no counts.
            LogUtil.warn(TAG, "Failed to apply restriction policy. \n" + e);
            PolicyReporter.report("knox_restriction", false);
        }
    }

    /**
     * Syncs each active entry of one data-sync list to the target value actualPolicy and writes a
     * result for each into results. It returns true only when every counted entry ends at the
     * target. Entries with status 1 have their pair set to false and their stored sub-profile
     * value deleted, and they are not counted.
     */
    private boolean applyDataSyncPolicy(RCPPolicy rcpPolicy, List<SubProfileValue> list, boolean actualPolicy, HashMap<String, Boolean> results, String perfix) {
        boolean ret = true;
        int totalCount = 0;
        int successCount = 0;
        // A null list makes no calls and returns true, so the caller counts the step as a success.
        if (list == null) {
            LogUtil.debug(TAG, "return as syncList is null");
            return ret;
        }
        for (SubProfileValue entry : list) {
            String mixKey = entry.subValue;
            // split takes a regex, so the pipe is escaped. An entry with no pipe is skipped and
            // not counted, and for "a|b|c" only "a" and "b" are used.
            String[] mixKeyArray = mixKey.split("\\|");
            if (mixKeyArray == null || mixKeyArray.length < 2) {
                continue;
            }
            String appName = mixKeyArray[0];
            String appCapacity = mixKeyArray[1];
            boolean rlt = false;
            LogUtil.debug(TAG, "appName: " + appName + " property: " + appCapacity + " staus: " + entry.status);
            List<String> appNameList = new ArrayList<String>();
            appNameList.add(appName);
            if (entry.status == 1) {
                // This setter's return value is ignored, and the entry is deleted whatever the
                // call's outcome.
                rcpPolicy.setAllowChangeDataSyncPolicy(appNameList, appCapacity, false);
                KnoxProviderUtils.deleteSubProfileValue(entry);
            } else {
                totalCount += 1;
                // Only entries that are not status 1 are counted. For two entries where one
                // already matches and the other's setter fails, totalCount is 2 and successCount
                // is 1, so the method returns false.
                if (rcpPolicy.getAllowChangeDataSyncPolicy(appName, appCapacity) != actualPolicy) {
                    rlt = rcpPolicy.setAllowChangeDataSyncPolicy(appNameList, appCapacity, actualPolicy);
                } else {
                    rlt = true;
                }
                if (rlt) {
                    successCount += 1;
                }
                // Only counted entries reach the map, under keys such as perfix plus "pkg|cap".
                if (results != null) {
                    LogUtil.debug(TAG, "[" + perfix + mixKey + "]" + rlt);
                    results.put(perfix + mixKey, rlt);
                }
            }
        }
        // An empty list, or a list whose entries were all skipped or were status 1, gives 0 == 0
        // and so returns true.
        if (totalCount == successCount) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Makes the container's external storage and its whitelist match
     * getExternalStorageWhitelist(). With a non-empty list, storage is enabled, extra packages are
     * removed and missing ones are added. With an empty list, storage is disabled and the
     * whitelist is cleared.
     */
    private boolean applyExternalStorage(ContainerConfigurationPolicy containerConfigurationPolicy, HashMap<String, Boolean> results) {
        boolean ret = false;
        RestrictionSettings restrictionSettings = (RestrictionSettings) getConfig();
        List<String> externalWhiteList = restrictionSettings.getExternalStorageWhitelist();
        if (externalWhiteList.size() > 0) {
            // enable
            ret = true;
            // ret starts true, so it becomes false only when the enable call or a later add fails.
            if (!containerConfigurationPolicy.isExternalStorageEnabled()) {
                ret = containerConfigurationPolicy.enableExternalStorage(true);
                LogUtil.debug(TAG, "set enableExternalStorage to true, result: " + ret);
            }
            // get existing whiteList
            List<String> existingWhiteList = containerConfigurationPolicy.getPackagesFromExternalStorageWhiteList();
            if (existingWhiteList != null) {
                // remove unwilling
                for (String packageName : existingWhiteList) {
                    // The result of each removal is only logged and never changes the return
                    // value.
                    if (!externalWhiteList.contains(packageName)) {
                        boolean removeRet = containerConfigurationPolicy.removePackageFromExternalStorageWhiteList(packageName);
                        LogUtil.debug(TAG, "remove " + packageName + " From whiteList result " + removeRet);
                    }
                }
            }
            // add package
            boolean addRet = true;
            for (String packageName : externalWhiteList) {
                addRet = true;
                // When the device returns no list, every package is added. A package already
                // present gets true in results without a call.
                if (existingWhiteList == null || (!existingWhiteList.contains(packageName))) {
                    // The package is added with an empty Signature array.
                    addRet = containerConfigurationPolicy.addPackageToExternalStorageWhiteList(packageName, new Signature[0]);
                    // The &= keeps any earlier failure, so one failed enable or add makes the
                    // method return false.
                    ret &= addRet;
                }
                results.put("knox_restriction_allow_sdcard_whiteList" + packageName, addRet);
                LogUtil.debug(TAG, "add to whiteList " + packageName + " ret: " + addRet);
            }
        } else {
            // An already-disabled storage counts as success without a call.
            if (containerConfigurationPolicy.isExternalStorageEnabled()) {
                ret = containerConfigurationPolicy.enableExternalStorage(false);
                LogUtil.debug(TAG, "set enableExternalStorage to false, result: " + ret);
            } else {
                ret = true;
            }

            List<String> existingWhiteList = containerConfigurationPolicy.getPackagesFromExternalStorageWhiteList();
            if (existingWhiteList != null && existingWhiteList.size() > 0) {
                // When entries exist, the clear call's result becomes the return value in place of
                // the disable result.
                ret = containerConfigurationPolicy.clearPackagesFromExternalStorageWhiteList();
                LogUtil.debug(TAG, "clear package from external storage : " + ret);
            }
        }
        return ret;
    }

    /**
     * Sets contacts sharing to the desired value only when the device differs, and records the
     * outcome under one key. It returns true when the values already match.
     */
    private boolean applyContactsSharing(ContainerConfigurationPolicy containerConfigurationPolicy, HashMap<String, Boolean> results) {
        LogUtil.debug(TAG, "enableContactsSharing" + "-start");
        RestrictionSettings restrictionSettings = (RestrictionSettings) getConfig();
        boolean isGetContactsSharingEnabled = restrictionSettings.isContactsSharingEnabled();
        boolean isEnabledBefore = containerConfigurationPolicy.isContactsSharingEnabled();
        LogUtil.debug(TAG, "enableContactsSharing" + "-before: " + "cloud: " + isGetContactsSharingEnabled + ", device: " + isEnabledBefore);
        boolean ret = true;
        if (isGetContactsSharingEnabled != isEnabledBefore) {
            ret = containerConfigurationPolicy.setContactsSharingEnabled(isGetContactsSharingEnabled);
            LogUtil.debug(TAG, "enableContactsSharing" + "-after" + " cloud: "+isGetContactsSharingEnabled+", result: "+ret);
        } else {
            ret = true;
        }
        results.put("knox_restriction_allow_contacts_sharing", ret);
        LogUtil.debug(TAG, "enableContactsSharing" + "-end: " + ret);
        return ret;
    }
}
