package app.bluetooth;

import android.os.RemoteException;

import com.telravio.directcontrol.IdentityApplication;

import java.util.List;

import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;

import app.knox.aidl.AgentService;

import app.log.LogUtil;

/**
 * The class of bluetooth policy manager
 * It implements the BluetoothManager interface
 */
public final class BluetoothPolicyManager implements BluetoothManager {

    /**
     * Settings handle fetched once, when the single instance is built, from the application-wide
     * instance rather than from a caller's context.
     */
    private MdmSettings session;

    /**
     * The instance
     */
    private static BluetoothPolicyManager instance;
    /**
     * The object of agent service
     */
    private static AgentService service;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private BluetoothPolicyManager() {
        session = MdmSettings.getInstance(IdentityApplication.getInstance());
    }

    /**
     * The method to get instance
     *
     * @return - the instance of class
     */
    public static BluetoothPolicyManager getInstance() {
        // The instance is created on the first call and returned unchanged on every later call.
        if (instance == null) {
            instance = new BluetoothPolicyManager();
        }
        // This is refreshed on every call, not only the first, and stored in a static field shared
        // by every caller. Every method below uses the agent service fetched by the most recent
        // getInstance call anywhere, and treats a null one as unavailable.
        service = SamsungAgentManager.getInstance().getAgentService();
        return instance;
    }

    /**
     * The method of setting UUID restriction active to control whether the device can send and receive data with the selected UUIDs
     *
     * @param active - whether to set active
     * @return - whether operation was successful
     */
    @Override
    public boolean setUuidRestrictionActive(boolean active) {
        // Every policy method here follows the same pattern. With no agent service, or when the
        // remote call throws RemoteException, it logs and returns false without retrying, so false
        // does not tell a refused request from an unreachable service. The log text says
        // activateBluetoothUUIDRestriction, not the method name, so search logs by that name.
        LogUtil.debug("BluetoothPolicyManagerSAFE", "activateBluetoothUUIDRestriction-begin enable: " + active);
        boolean result = false;
        // The service is read from the static field at call time, so a later getInstance call that
        // found no service turns this method into a plain false.
        if (null != service) {
            try {
                result = service.activateBluetoothUuidRestriction(active);
            } catch (RemoteException e) {
                // Only the message is logged. The exception is not rethrown and the caller sees
                // only the false result.
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "activateBluetoothUUIDRestriction-end");
        return result;
    }

    /**
     * The method of setting Allow Bluetooth data transfer to control whether the sending or receiving
     * of data through Bluetooth profiles is allowed
     *
     * @param allow - whether to allow Bluetooth data transfer
     * @return - whether operation was successful
     */
    @Override
    public boolean setBluetoothDataTransfer(boolean allow) {
        // Logged as setAllowBluetoothDataTransfer, not by the method name.
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setAllowBluetoothDataTransfer-begin enable: " + allow);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setAllowBluetoothDataTransfer(allow);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setAllowBluetoothDataTransfer-end");
        return result;
    }

    /**
     * The method of setting Discoverable state to allow visibility of the device to other devices
     *
     * @param enabled - whether the device is discoverable
     * @return - whether operation was successful
     */
    @Override
    public boolean setDiscoverableState(boolean enabled) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setDiscoverableState-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setDiscoverableState(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setDiscoverableState-end");
        return result;
    }

    /**
     * The method of adding Bluetooth UUIDs to the black list so that the device can not send or receive data
     * with these UUIDs
     *
     * @param uuids - the list of Bluetooth UUIDs
     * @return - whether operation was successful
     */
    @Override
    public boolean addUuidsToBlackList(List<String> uuids) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothUUIDsToBlackList-begin");
        boolean result = false;
        if (null != service) {
            try {
                // The list is forwarded exactly as given. This method does not check for null,
                // empty or duplicate entries, so what the agent service does with them decides the
                // result.
                result = service.addBluetoothUUIDsToBlackList(uuids);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothUUIDsToBlackList-end");
        return result;
    }

    /**
     * The method of adding Bluetooth UUIDs to the white list so that the device can only send and receive data
     * with these UUIDs
     *
     * @param uuids - the list of Bluetooth UUIDs
     * @return - whether operation was successful
     */
    @Override
    public boolean addUuidsToWhiteList(List<String> uuids) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothUUIDsToWhiteList-begin");
        boolean result = false;
        if (null != service) {
            try {
                // Forwarded as given, like the black list call. Nothing here checks whether a UUID
                // is also on the black list.
                result = service.addBluetoothUUIDsToWhiteList(uuids);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothUUIDsToWhiteList-end");
        return result;
    }

    /**
     * The method of setting device restriction active to control whether the device can be connected to with the selected device
     *
     * @param active - whether to set active
     * @return - whether operation was successful
     */
    @Override
    public boolean setDeviceRestrictionActive(boolean active) {
        // Logged as activateBluetoothDeviceRestriction.
        LogUtil.debug("BluetoothPolicyManagerSAFE", "activateBluetoothDeviceRestriction-begin enable: " + active);
        boolean result = false;
        if (null != service) {
            try {
                result = service.activateBluetoothDeviceRestriction(active);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "activateBluetoothDeviceRestriction-end");
        return result;
    }

    /**
     * The method of setting the pairing state to start/stop pairing the device with other devices
     *
     * @param enabled - whether to enable pairing state
     * @return - whether operation was successful
     */
    @Override
    public boolean setPairingState(boolean enabled) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setPairingState-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setPairingState(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setPairingState-end");
        return result;
    }

    /**
     * The method of setting the profile state to activate/deactivate the Bluetooth profile
     *
     * @param enabled - whether to enable Bluetooth profile
     * @param profile - the Bluetooth profile
     * @return - whether operation was successful
     */
    @Override
    public boolean setProfileEnabled(boolean enabled, int profile) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setProfileState-begin enable: " + enabled + " profile: " + profile);
        boolean result = false;
        if (null != service) {
            try {
                // The profile value is forwarded unchanged.
                // BluetoothPolicyUtility.getPolicySummary labels the single-bit values 1 to 512 as
                // HSP through BPP.
                result = service.setProfileState(enabled, profile);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setProfileState-end");
        return result;
    }

    /**
     * The method of setting to allow the Bluetooth log
     *
     * @param enabled - whether to store the Bluetooth log
     * @return - whether operation was successful
     */
    @Override
    public boolean setBluetoothLogEnabled(boolean enabled) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setBluetoothLogEnabled-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setBluetoothLogEnabled(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setBluetoothLogEnabled-end");
        return result;
    }

    /**
     * The method of removing Bluetooth devices from the white list
     *
     * @param bdAddrs - the list of Bluetooth device addresses
     * @return - whether operation was successful
     */
    @Override
    public boolean removeDevicesFromWhiteList(List<String> bdAddrs) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothDevicesFromWhiteList-begin");
        boolean result = false;
        if (null != service) {
            try {
                // Entries are Bluetooth device addresses as strings. Their format is not checked
                // before the remote call.
                result = service.removeBluetoothDevicesFromWhiteList(bdAddrs);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothDevicesFromWhiteList-end");
        return result;
    }

    /**
     * The method of removing Bluetooth devices from the black list
     *
     * @param bdAddrs - the list of Bluetooth device addresses
     * @return - whether operation was successful
     */
    @Override
    public boolean removeDevicesFromBlackList(List<String> bdAddrs) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothDevicesFromBlackList-begin");
        boolean result = false;
        if (null != service) {
            try {
                result = service.removeBluetoothDevicesFromBlackList(bdAddrs);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothDevicesFromBlackList-end");
        return result;
    }

    /**
     * The method of adding Bluetooth devices to the white list so that you can establish a connection
     * only with the selected devices
     *
     * @param bdAddrs - the list of Bluetooth device addresses
     * @return - whether operation was successful
     */
    @Override
    public boolean addDevicesToWhiteList(List<String> bdAddrs) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothDevicesToWhiteList-begin");
        boolean result = false;
        if (null != service) {
            try {
                result = service.addBluetoothDevicesToWhiteList(bdAddrs);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothDevicesToWhiteList-end");
        return result;
    }

    /**
     * The method of removing Bluetooth UUIDs from the white list
     *
     * @param uuids - the list of Bluetooth UUIDs
     * @return - whether operation was successful
     */
    @Override
    public boolean removeUuidsFromWhiteList(List<String> uuids) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothUUIDsFromWhiteList-begin");
        boolean result = false;
        if (null != service) {
            try {
                result = service.removeBluetoothUUIDsFromWhiteList(uuids);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothUUIDsFromWhiteList-end");
        return result;
    }

    /**
     * The method of whether UUID restriction active is activated to check the UUID scanning state
     *
     * @return - whether UUID restriction is active
     */
    @Override
    public boolean isUuidRestrictionActive() {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "isBluetoothUUIDRestrictionActive-begin");
        boolean result = false;
        if (null != service) {
            try {
                // False here also results from an unavailable agent service or a failed remote
                // call, so it does not prove that the restriction is off.
                result = service.isBluetoothUUIDRestrictionActive();
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "isBluetoothUUIDRestrictionActive-end");
        return result;
    }

    /**
     * The method of setting the device Limited Discoverable state to allow visibility of the device with paired devices
     *
     * @param enabled - whether to allow Limited Discoverable state
     * @return - whether operation was successful
     */
    @Override
    public boolean setLimitedDiscoverableState(boolean enabled) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setLimitedDiscoverableState-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setLimitedDiscoverableState(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setLimitedDiscoverableState-end");
        return result;
    }

    /**
     * The method of setting desktop connectivity state to control the connection with a desktop device
     *
     * @param enabled - whether the device is connected to a desktop device
     * @return - whether operation was successful
     */
    @Override
    public boolean setDesktopConnectivityState(boolean enabled) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setDesktopConnectivityState-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.setDesktopConnectivityState(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "setDesktopConnectivityState-end");
        return result;
    }

    /**
     * The method of adding Bluetooth devices to the black list so that you cannot establish a connection
     * with the selected devices
     *
     * @param bdAddrs - the list of Bluetooth device addresses
     * @return - whether operation was successful
     */
    @Override
    public boolean addDevicesToBlackList(List<String> bdAddrs) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothDevicesToBlackList-begin");
        boolean result = false;
        if (null != service) {
            try {
                result = service.addBluetoothDevicesToBlackList(bdAddrs);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "addBluetoothDevicesToBlackList-end");
        return result;
    }

    /**
     * The method of whether device restriction active is activated to check the device scanning state
     *
     * @return - whether device restriction is active
     */
    @Override
    public boolean isDeviceRestrictionActive() {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "isBluetoothDeviceRestrictionActive-begin");
        boolean result = false;
        if (null != service) {
            try {
                // As with the UUID check, false may mean the service was unreachable rather than
                // that device restriction is off.
                result = service.isBluetoothDeviceRestrictionActive();
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "isBluetoothDeviceRestrictionActive-end");
        return result;
    }

    /**
     * The method of removing Bluetooth UUIDs from the black list
     *
     * @param uuids - the list of Bluetooth UUIDs
     * @return - whether operation was successful
     */
    @Override
    public boolean removeUuidsFromBlackList(List<String> uuids) {
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothUUIDsFromBlackList-begin");
        boolean result = false;
        if (null != service) {
            try {
                result = service.removeBluetoothUUIDsFromBlackList(uuids);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "removeBluetoothUUIDsFromBlackList-end");
        return result;
    }

    /**
     * The method of setting outgoing calls allowed to allow or disallow dialing
     *
     * @param enabled - whether the outgoing calls are allowed
     * @return - whether operation was successful
     */
    @Override
    public boolean setOutgoingCallsAllowed(boolean enabled) {
        // Logged as allowOutgoingCalls, not by the method name.
        LogUtil.debug("BluetoothPolicyManagerSAFE", "allowOutgoingCalls-begin enable: " + enabled);
        boolean result = false;
        if (null != service) {
            try {
                result = service.allowOutgoingCalls(enabled);
            } catch (RemoteException e) {
                LogUtil.debug("BluetoothPolicyManagerSAFE", e.getMessage());
            }
        }
        LogUtil.debug("BluetoothPolicyManagerSAFE", "allowOutgoingCalls-end");
        return result;
    }
}
