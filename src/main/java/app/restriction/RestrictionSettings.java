/*
 * Holds the desired restriction values that the container appliers read: boolean flags, two
 * data-sync entry lists and an external storage package whitelist. load() builds an instance from
 * the provider's policy values by numeric key, and missing keys keep the constructor defaults. The
 * applied state is not kept in a field. It lives in the provider's "restriction policy changed"
 * flag, inverted, so isApplied() and setApplied() read and write that flag directly.
 */
package app.restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;
import knox.provider.SubProfileValue;

public class RestrictionSettings extends BaseConfig {
    private boolean cameraAllowed;
    private boolean moveFilesToContainerAllowed;
    private boolean moveFilesToOwnerAllowed;
    private boolean preventNewAdminInstallation;
    private boolean screenCaptureAllowed;
    private boolean secureKeypadUsed;
    private boolean shareListAllowed;
    private boolean bluetoothEnabled;
    private boolean nfcEnabled;
    private boolean usbAccessEnabled;
    private boolean contactsSharingEnabled;
    private List<SubProfileValue> disallowDataSyncList;
    private List<SubProfileValue> allowDataSyncList;
    private List<String> externalStorageWhitelist;

    /**
     * secureKeypadUsed, screenCaptureAllowed and moveFilesToOwnerAllowed are not set here, so they
     * default to false. Both data-sync lists stay null until load() or a setter fills them.
     */
    public RestrictionSettings() {
        cameraAllowed = true;
        shareListAllowed = true;
        moveFilesToContainerAllowed = true;
        bluetoothEnabled = true;
        nfcEnabled = true;
        usbAccessEnabled = true;
        contactsSharingEnabled = true;
        preventNewAdminInstallation = true;
        // The whitelist starts empty rather than null, so getExternalStorageWhitelist() returns a
        // list on a new instance.
        externalStorageWhitelist = new ArrayList<String>();
    }

    /**
     * Reads the container restriction policy from the provider: the values by policy key (5201 to
     * 5214, "true"/"false"; a missing key keeps its default) and the data-sync and external
     * storage lists from the sub-profile values.
     */
    public static RestrictionSettings load() {
        RestrictionSettings settings = new RestrictionSettings();
        Map<Integer, String> values = KnoxProviderUtils.getRestrictionPolicies();
        settings.shareListAllowed = flag(values, 5201, settings.shareListAllowed);
        settings.cameraAllowed = flag(values, 5202, settings.cameraAllowed);
        settings.secureKeypadUsed = flag(values, 5203, settings.secureKeypadUsed);
        settings.screenCaptureAllowed = flag(values, 5204, settings.screenCaptureAllowed);
        settings.moveFilesToContainerAllowed = flag(values, 5205, settings.moveFilesToContainerAllowed);
        settings.moveFilesToOwnerAllowed = flag(values, 5206, settings.moveFilesToOwnerAllowed);
        settings.bluetoothEnabled = flag(values, 5209, settings.bluetoothEnabled);
        settings.nfcEnabled = flag(values, 5210, settings.nfcEnabled);
        settings.usbAccessEnabled = flag(values, 5212, settings.usbAccessEnabled);
        settings.contactsSharingEnabled = flag(values, 5213, settings.contactsSharingEnabled);
        settings.preventNewAdminInstallation = flag(values, 5214, settings.preventNewAdminInstallation);
        // Both data-sync lists are kept with their status 1 entries, which the applier handles by
        // deleting them. The whitelist below is filtered here instead.
        settings.allowDataSyncList = KnoxProviderUtils.getSubProfileValues(5207);
        settings.disallowDataSyncList = KnoxProviderUtils.getSubProfileValues(5208);
        for (SubProfileValue value : KnoxProviderUtils.getSubProfileValues(5211)) {
            // Status 1 entries never reach the whitelist. When the remaining list is non-empty,
            // the applier removes such packages from the device whitelist because they are absent
            // from this list.
            if (value.status != 1) {
                settings.externalStorageWhitelist.add(value.subValue);
            }
        }
        return settings;
    }

    /**
     * Boolean.parseBoolean returns true only for "true", in any case. So "TRUE" gives true, "yes"
     * gives false, and a missing key gives defaultValue.
     */
    private static boolean flag(Map<Integer, String> values, int key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The stored list itself is returned, so changes made through it alter this configuration.
     */
    public List<SubProfileValue> getDisallowDataSyncList() {
        return disallowDataSyncList;
    }

    public List<String> getExternalStorageWhitelist() {
        return externalStorageWhitelist;
    }

    public List<SubProfileValue> getAllowDataSyncList() {
        return allowDataSyncList;
    }

    public boolean isCameraAllowed() {
        return cameraAllowed;
    }

    public boolean isMoveFilesToContainerAllowed() {
        return moveFilesToContainerAllowed;
    }

    public boolean isMoveFilesToOwnerAllowed() {
        return moveFilesToOwnerAllowed;
    }

    public boolean isPreventNewAdminInstallation() {
        return preventNewAdminInstallation;
    }

    public boolean isShareListAllowed() {
        return shareListAllowed;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public boolean isContactsSharingEnabled() {
        return contactsSharingEnabled;
    }

    public boolean isNfcEnabled() {
        return nfcEnabled;
    }

    public boolean isScreenCaptureAllowed() {
        return screenCaptureAllowed;
    }

    public boolean isUsbAccessEnabled() {
        return usbAccessEnabled;
    }

    public boolean isSecureKeypadUsed() {
        return secureKeypadUsed;
    }

    public void setBluetoothEnabled(boolean isBluetoothEnabled) {
        bluetoothEnabled = isBluetoothEnabled;
    }

    public void setCameraAllowed(boolean isCameraAllowed) {
        cameraAllowed = isCameraAllowed;
    }

    /**
     * The setters store the given reference as is, and null is accepted.
     */
    public void setDisallowDataSyncList(List<SubProfileValue> list) {
        disallowDataSyncList = list;
    }

    public void setMoveFilesToContainerAllowed(boolean isMoveFilesToContainerAllowed) {
        moveFilesToContainerAllowed = isMoveFilesToContainerAllowed;
    }

    public void setMoveFilesToOwnerAllowed(boolean isMoveFilesToOwnerAllowed) {
        moveFilesToOwnerAllowed = isMoveFilesToOwnerAllowed;
    }

    public void setPreventNewAdminInstallation(boolean isPreventNewAdminInstallation) {
        preventNewAdminInstallation = isPreventNewAdminInstallation;
    }

    public void setExternalStorageWhitelist(List<String> list) {
        externalStorageWhitelist = list;
    }

    public void setNfcEnabled(boolean isNfcEnabled) {
        nfcEnabled = isNfcEnabled;
    }

    public void setScreenCaptureAllowed(boolean isScreenCaptureAllowed) {
        screenCaptureAllowed = isScreenCaptureAllowed;
    }

    public void setSecureKeypadUsed(boolean isSecureKeypadUsed) {
        secureKeypadUsed = isSecureKeypadUsed;
    }

    public void setShareListAllowed(boolean isShareListAllowed) {
        shareListAllowed = isShareListAllowed;
    }

    public void setAllowDataSyncList(List<SubProfileValue> list) {
        allowDataSyncList = list;
    }

    public void setContactsSharingEnabled(boolean isContactsSharingEnabled) {
        contactsSharingEnabled = isContactsSharingEnabled;
    }

    @Override
    public boolean isApplied() {
        // Applied means the provider's changed flag is clear.
        return !KnoxProviderUtils.isRestrictionPolicyChanged();
    }

    @Override
    public void setApplied(boolean isPolicyApplied) {
        // setApplied(true) clears the changed flag, and false sets it.
        KnoxProviderUtils.setRestrictionPolicyChanged(!isPolicyApplied);
    }
}
