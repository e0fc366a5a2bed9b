package app.restriction;

import java.util.ArrayList;
import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyEntry;

/**
 * Restriction values to apply to the container. The applied flag is not a field here; it is kept
 * in KnoxProviderUtils as an inverted "changed" flag.
 */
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
    private List<PolicyEntry> disallowDataSyncList;
    private List<PolicyEntry> allowDataSyncList;
    private List<String> externalStorageWhitelist;

    /**
     * Camera, share list, moving files into the container, Bluetooth, NFC, USB, contacts sharing
     * and preventing new admin installation default to true. Moving files to the owner, screen
     * capture and the secure keypad default to false. The data-sync lists start null, which the
     * applier treats as nothing to apply.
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
        externalStorageWhitelist = new ArrayList<String>();
    }

    /**
     * May be null. The applier then skips the list and counts it as a success.
     */
    public List<PolicyEntry> getDisallowDataSyncList() {
        return disallowDataSyncList;
    }

    /**
     * Never null after construction unless a null list is passed to the setter. The applier reads
     * its size directly.
     */
    public List<String> getExternalStorageWhitelist() {
        return externalStorageWhitelist;
    }

    public List<PolicyEntry> getAllowDataSyncList() {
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

    public void setDisallowDataSyncList(List<PolicyEntry> list) {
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

    public void setAllowDataSyncList(List<PolicyEntry> list) {
        allowDataSyncList = list;
    }

    public void setContactsSharingEnabled(boolean isContactsSharingEnabled) {
        contactsSharingEnabled = isContactsSharingEnabled;
    }

    /**
     * Applied means the stored restriction-changed flag is false.
     */
    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isRestrictionPolicyChanged();
    }

    /**
     * Stores the inverse, so marking the policy applied clears the changed flag.
     */
    @Override
    public void setApplied(boolean isPolicyApplied) {
        KnoxProviderUtils.setRestrictionPolicyChanged(!isPolicyApplied);
    }
}
