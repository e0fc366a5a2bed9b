/*
 * Declares the Bluetooth restriction operations that BluetoothPolicyHandler drives: on/off
 * switches, activation of UUID and device restrictions, and edits to their whitelists and
 * blacklists. Every method returns a boolean, which the handler treats as the call's success and
 * stores as the policy result.
 */
package app.bluetooth;

import java.util.List;

public interface BluetoothManager {
    boolean setUuidRestrictionActive(boolean active);
    boolean isUuidRestrictionActive();
    boolean addUuidsToWhiteList(List<String> uuids);
    boolean addUuidsToBlackList(List<String> uuids);
    boolean removeUuidsFromBlackList(List<String> uuids);
    boolean setDeviceRestrictionActive(boolean active);
    boolean isDeviceRestrictionActive();
    boolean addDevicesToBlackList(List<String> devices);
    boolean addDevicesToWhiteList(List<String> devices);
    boolean removeDevicesFromWhiteList(List<String> devices);
    boolean setBluetoothDataTransfer(boolean allow);
    boolean removeUuidsFromWhiteList (List<String> uuids);
    boolean removeDevicesFromBlackList (List<String> devices);
    boolean setDiscoverableState (boolean enabled);
    boolean setLimitedDiscoverableState (boolean enabled);
    boolean setOutgoingCallsAllowed(boolean enabled);
    boolean setPairingState(boolean enabled);
    /**
     * The profile is an integer id that the handler parses from each entry of the stored
     * comma-joined list.
     */
    boolean setProfileEnabled(boolean enabled, int profile);
    boolean setDesktopConnectivityState (boolean enabled);
    boolean setBluetoothLogEnabled (boolean enabled);
}
