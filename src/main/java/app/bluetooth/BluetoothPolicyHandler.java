/*
 * Applies and reverts Bluetooth restrictions through the BluetoothManager that
 * BluetoothManagerProvider returns. That manager is null off SAFE devices, so isLoadable and
 * prepareRemoval return false there without touching anything. createPolicy flattens each plist
 * entry into a string, and isLoadable parses it back: scalar keys through Boolean.valueOf, list
 * keys by splitting on commas, with the outcome written into policyResult as well as returned.
 * UUID and device lists are only edited while the matching restriction is active, so load and
 * removal both switch it on first, and removal switches it off again afterwards.
 */
package app.bluetooth;

import app.log.LogUtil;
import app.util.SimplePolicy;

import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.List;
import java.util.Map;

import policy.CachedPolicyController;

/**
 * Turns Bluetooth payload entries into cached policies in table 15. isLoadable applies each
 * policy, and prepareRemoval reverts it.
 */
public final class BluetoothPolicyHandler extends CachedPolicyController {

    /**
     * Must stay equal to the table id that createPolicy hard-codes into each SimplePolicy it
     * builds.
     */
    @Override
    protected int getTableId() {
        return 15;
    }

    @Override
    protected SimplePolicy createPolicy(int clientKey, NSObject object) {
        // Stays null and is what the method returns for a key it does not know.
        SimplePolicy policy = null;
        String policyValue;
        // Scalar keys keep the plist value's string form. List keys are joined with commas so that
        // isLoadable and prepareRemoval can split them back apart. Key 1002 falls to default.
        switch(clientKey) {
            case 1000:
            case 1001:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1011:
                // isLoadable reads these with Boolean.valueOf, which yields true only for the text
                // true in any letter case, so a stored 1 or yes loads as false.
                policyValue = object.toString();
                break;
            // Unknown keys, 1002 among them, leave policyValue null, which makes the method return
            // null instead of a policy.
            default:
                policyValue = null;
                LogUtil.warn(this.logTag, "Unknown clientKey: " + clientKey);
                break;
            // The default label sits mid-switch, but Java matches labels by value, and the break
            // above keeps unknown keys from falling into this group.
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1012:
            case 1013:
                // The comma separator has to match the one splitString uses in isLoadable and
                // prepareRemoval; as the last group it needs no break.
                policyValue = PListUtils.joinNSArray(object, ",");
        }

        return policyValue != null ? new SimplePolicy(clientKey, 15, policyValue, false, true) : policy;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String policyName) {
        // Looks up the key map for a payload name in BluetoothPolicyUtility.payloadMaps; a name
        // without an entry yields null.
        return BluetoothPolicyUtility.payloadMaps.get(policyName);
    }

    @Override
    protected boolean isLoadable(SimplePolicy policyToLoad) {
        // The manager is fetched on each call; null means a non-SAFE device, and the policy does
        // not load.
        BluetoothManager bluetoothManager = BluetoothManagerProvider.getBluetoothManager();
        if (bluetoothManager == null) {
            LogUtil.debug(this.logTag, "bluetoothManager is null, probably it is a non-SAFE, return...");
            return false;
        } else {
            switch(policyToLoad.policyKey) {
                case 1000:
                    // Example: a stored false passes false to setOutgoingCallsAllowed, and
                    // policyResult takes whatever that call returns.
                    policyToLoad.policyResult = bluetoothManager.setOutgoingCallsAllowed(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "allowOutgoingCalls: " + policyToLoad.policyResult);
                    break;
                case 1001:
                    policyToLoad.policyResult = bluetoothManager.setDesktopConnectivityState(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setDesktopConnectivityState: " + policyToLoad.policyResult);
                    break;
                // An unknown key leaves policyResult as it was, and that earlier value is what the
                // method returns.
                default:
                    LogUtil.warn(this.logTag, "Unknown policyKey: " + policyToLoad.policyKey);
                    break;
                case 1003:
                    policyToLoad.policyResult = bluetoothManager.setDiscoverableState(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setDiscoverableState: " + policyToLoad.policyResult);
                    break;
                case 1004:
                    policyToLoad.policyResult = bluetoothManager.setBluetoothDataTransfer(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setAllowBluetoothDataTransfer: " + policyToLoad.policyResult);
                    break;
                case 1005:
                    policyToLoad.policyResult = bluetoothManager.setPairingState(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setPairingState: " + policyToLoad.policyResult);
                    break;
                case 1006:
                    policyToLoad.policyResult = bluetoothManager.setLimitedDiscoverableState(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setLimitedDiscoverableState: " + policyToLoad.policyResult);
                    break;
                case 1007:
                    // The UUID list can only change while the restriction is active: if it is off
                    // it is switched on, then queried again, and only that second query decides
                    // whether the list is touched.
                    boolean isRestrictionActivated = bluetoothManager.isUuidRestrictionActive();
                    LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated: " + isRestrictionActivated);
                    if (!isRestrictionActivated) {
                        isRestrictionActivated = bluetoothManager.setUuidRestrictionActive(true);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(true): " + isRestrictionActivated);
                        isRestrictionActivated = bluetoothManager.isUuidRestrictionActive();
                        LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated after: " + isRestrictionActivated);
                    }

                    if (isRestrictionActivated) {
                        // The comma-joined value built by createPolicy is split back into the UUID
                        // entries it was made from.
                        policyToLoad.policyResult = bluetoothManager.addUuidsToWhiteList(PListUtils.splitString(policyToLoad.policyValue, ","));
                        LogUtil.debug(this.logTag, "addBluetoothUUIDsToWhiteList: " + policyToLoad.policyResult);
                    } else {
                        // Without an active restriction the whitelist is left unchanged and the
                        // policy fails.
                        policyToLoad.policyResult = false;
                    }
                    break;
                case 1008:
                    // Same activation and re-query steps as the whitelist case, ending in a
                    // blacklist addition.
                    boolean isRestrictionActivated1 = bluetoothManager.isUuidRestrictionActive();
                    LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated: " + isRestrictionActivated1);
                    if (!isRestrictionActivated1) {
                        isRestrictionActivated1 = bluetoothManager.setUuidRestrictionActive(true);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(true): " + isRestrictionActivated1);
                        isRestrictionActivated1 = bluetoothManager.isUuidRestrictionActive();
                        LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated after: " + isRestrictionActivated1);
                    }

                    if (isRestrictionActivated1) {
                        policyToLoad.policyResult = bluetoothManager.addUuidsToBlackList(PListUtils.splitString(policyToLoad.policyValue, ","));
                        LogUtil.debug(this.logTag, "addBluetoothUUIDsToBlackList: " + policyToLoad.policyResult);
                    } else {
                        policyToLoad.policyResult = false;
                    }
                    break;
                case 1009:
                    // The device restriction takes the setter's return as its state. When
                    // activation fails, the policy fails.
                    boolean restrictionActivated = bluetoothManager.isDeviceRestrictionActive();
                    LogUtil.debug(this.logTag, "bluetoothManager.isBluetoothDeviceRestrictionActive: " + restrictionActivated);
                    if (!restrictionActivated) {
                        restrictionActivated = bluetoothManager.setDeviceRestrictionActive(true);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(true): " + restrictionActivated);
                    }

                    if (restrictionActivated) {
                        policyToLoad.policyResult = bluetoothManager.addDevicesToWhiteList(PListUtils.splitString(policyToLoad.policyValue, ","));
                        LogUtil.debug(this.logTag, "addBluetoothDevicesToWhiteList: " + policyToLoad.policyResult);
                    } else {
                        policyToLoad.policyResult = false;
                    }
                    break;
                case 1010:
                    // Same device-restriction steps as 1009, but the entries go to the device
                    // blacklist.
                    boolean restrictionActivated2 = bluetoothManager.isDeviceRestrictionActive();
                    LogUtil.debug(this.logTag, "bluetoothManager.isBluetoothDeviceRestrictionActive: " + restrictionActivated2);
                    if (!restrictionActivated2) {
                        restrictionActivated2 = bluetoothManager.setDeviceRestrictionActive(true);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(true): " + restrictionActivated2);
                    }

                    if (restrictionActivated2) {
                        policyToLoad.policyResult = bluetoothManager.addDevicesToBlackList(PListUtils.splitString(policyToLoad.policyValue, ","));
                        LogUtil.debug(this.logTag, "addBluetoothDevicesToWhiteList: " + policyToLoad.policyResult);
                    } else {
                        policyToLoad.policyResult = false;
                    }
                    break;
                case 1011:
                    // Follows the stored flag here, whereas removal always turns the log off.
                    policyToLoad.policyResult = bluetoothManager.setBluetoothLogEnabled(Boolean.valueOf(policyToLoad.policyValue));
                    LogUtil.debug(this.logTag, "setBluetoothLogEnabled: " + policyToLoad.policyResult);
                    break;
                case 1012:
                    // Every entry must be an integer profile id, since Integer.valueOf throws
                    // NumberFormatException for anything else.
                    List<String> listToAdd = PListUtils.splitString(policyToLoad.policyValue, ",");
                    // Starts true so that the AND in the loop ends false if any single profile
                    // fails.
                    policyToLoad.policyResult = true;

                    // Every profile is applied, even after an earlier failure.
                    for (String enableProfile : listToAdd) {
                        boolean previous = policyToLoad.policyResult;
                        // The non-short-circuit & still runs setProfileEnabled for each entry;
                        // example: returns true, false, true give running results true, false,
                        // false.
                        policyToLoad.policyResult = bluetoothManager.setProfileEnabled(true, Integer.valueOf(enableProfile)) & previous;
                    }
                    break;
                case 1013:
                    List<String> listToDisable = PListUtils.splitString(policyToLoad.policyValue, ",");
                    // Same accumulation as 1012 with each profile switched off; as the last case
                    // it needs no break.
                    policyToLoad.policyResult = true;

                    for (String disableProfile : listToDisable) {
                        boolean previous = policyToLoad.policyResult;
                        policyToLoad.policyResult = bluetoothManager.setProfileEnabled(false, Integer.valueOf(disableProfile)) & previous;
                    }
            }

            // The result is kept on the policy and also returned to the caller.
            LogUtil.debug(this.logTag, "loadPolicy " + policyToLoad.policyKey + " result: " + policyToLoad.policyResult);
            return policyToLoad.policyResult;
        }
    }

    // Reverts the policy; only the list restrictions report their result.
    @Override
    protected boolean prepareRemoval(SimplePolicy policyToSave) {
        // Scalar cases never assign result, so they return true whatever their setter reports.
        boolean result = true;
        BluetoothManager bluetoothManager = BluetoothManagerProvider.getBluetoothManager();
        if (bluetoothManager == null) {
            LogUtil.debug(this.logTag, "bluetoothManager is null, probably it is a non-SAFE, return...");
            return false;
        } else {
            switch(policyToSave.policyKey) {
                case 1000:
                    // Removal ignores the stored value and sets the allowing state, true, back.
                    bluetoothManager.setOutgoingCallsAllowed(true);
                    break;
                case 1001:
                    bluetoothManager.setDesktopConnectivityState(true);
                    break;
                // Profiles enabled by 1012 stay enabled when the policy is removed.
                case 1012:
                    break;
                case 1003:
                    bluetoothManager.setDiscoverableState(true);
                    break;
                case 1004:
                    bluetoothManager.setBluetoothDataTransfer(true);
                    break;
                case 1005:
                    bluetoothManager.setPairingState(true);
                    break;
                case 1006:
                    bluetoothManager.setLimitedDiscoverableState(true);
                    break;
                case 1007:
                    // The UUID restriction is switched on so its list can be edited, then switched
                    // off again below.
                    boolean isRestrictionActivated = bluetoothManager.isUuidRestrictionActive();
                    LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated: " + isRestrictionActivated);
                    if (!isRestrictionActivated) {
                        boolean activated = bluetoothManager.setUuidRestrictionActive(true);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(true): " + activated);
                        isRestrictionActivated = bluetoothManager.isUuidRestrictionActive();
                        LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated after: " + isRestrictionActivated);
                    }

                    // If it still is not active, nothing is removed and result stays true.
                    if (isRestrictionActivated) {
                        result = bluetoothManager.removeUuidsFromWhiteList(PListUtils.splitString(policyToSave.policyValue, ","));
                        LogUtil.debug(this.logTag, "removeBluetoothUUIDsFromWhiteList: " + result);
                        // This overwrites the removal's return, so the reported result is that of
                        // deactivating the whole UUID restriction.
                        result = bluetoothManager.setUuidRestrictionActive(false);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(false): " + result);
                    }
                    break;
                case 1008:
                    boolean isRestrictionActivated1 = bluetoothManager.isUuidRestrictionActive();
                    LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated: " + isRestrictionActivated1);
                    if (!isRestrictionActivated1) {
                        boolean activated = bluetoothManager.setUuidRestrictionActive(true);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(true): " + activated);
                        isRestrictionActivated1 = bluetoothManager.isUuidRestrictionActive();
                        LogUtil.debug(this.logTag, "isBluetoothUUIDRestrictionActivated after: " + isRestrictionActivated1);
                    }

                    // Same steps as 1007, applied to the UUID blacklist.
                    if (isRestrictionActivated1) {
                        result = bluetoothManager.removeUuidsFromBlackList(PListUtils.splitString(policyToSave.policyValue, ","));
                        LogUtil.debug(this.logTag, "removeBluetoothUUIDsFromBlackList: " + result);
                        result = bluetoothManager.setUuidRestrictionActive(false);
                        LogUtil.debug(this.logTag, "activateBluetoothUUIDRestriction(false): " + result);
                    }
                    break;
                case 1009:
                    // As in isLoadable, the setter's return is taken as the device restriction
                    // state without a second query.
                    boolean restrictionActivated = bluetoothManager.isDeviceRestrictionActive();
                    LogUtil.debug(this.logTag, "bluetoothManager.isBluetoothDeviceRestrictionActive: " + restrictionActivated);
                    if (!restrictionActivated) {
                        restrictionActivated = bluetoothManager.setDeviceRestrictionActive(true);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(true): " + restrictionActivated);
                    }

                    if (restrictionActivated) {
                        result = bluetoothManager.removeDevicesFromWhiteList(PListUtils.splitString(policyToSave.policyValue, ","));
                        LogUtil.debug(this.logTag, "removeBluetoothDevicesFromWhiteList: " + result);
                        // Overwrites the removal result; the reported value is that of turning the
                        // device restriction off.
                        result = bluetoothManager.setDeviceRestrictionActive(false);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(false): " + result);
                    }
                    break;
                case 1010:
                    // Same steps as 1009, applied to the device blacklist.
                    boolean restrictionActivated2 = bluetoothManager.isDeviceRestrictionActive();
                    LogUtil.debug(this.logTag, "bluetoothManager.isBluetoothDeviceRestrictionActive: " + restrictionActivated2);
                    if (!restrictionActivated2) {
                        restrictionActivated2 = bluetoothManager.setDeviceRestrictionActive(true);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(true): " + restrictionActivated2);
                    }

                    if (restrictionActivated2) {
                        result = bluetoothManager.removeDevicesFromBlackList(PListUtils.splitString(policyToSave.policyValue, ","));
                        LogUtil.debug(this.logTag, "removeBluetoothDevicesFromBlackList: " + result);
                        result = bluetoothManager.setDeviceRestrictionActive(false);
                        LogUtil.debug(this.logTag, "bluetoothManager.activateBluetoothDeviceRestriction(false): " + result);
                    }
                    break;
                case 1011:
                    bluetoothManager.setBluetoothLogEnabled(false);
                    break;
                case 1013:
                    // Re-enables each profile that 1013 disabled; failures are only counted for
                    // the log, and result stays true.
                    List<String> listToReset = PListUtils.splitString(policyToSave.policyValue, ",");
                    int fail = 0;

                    for (String listId : listToReset) {
                        if (!bluetoothManager.setProfileEnabled(true, Integer.valueOf(listId))) {
                            ++fail;
                        }
                    }

                    LogUtil.debug(this.logTag, "reset Bluetooth profile from disable to enable number of fail: " + fail);
                    break;
                default:
                    // Unknown keys are only logged and return the initial true.
                    LogUtil.debug(this.logTag, "policy not found, policy=" + policyToSave.policyValue + ", value=" + policyToSave.policyValue);
            }

            return result;
        }
    }
}
