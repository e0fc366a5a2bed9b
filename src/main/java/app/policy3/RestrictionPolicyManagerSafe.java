/*
 * Exposes device restriction controls such as camera, Wi-Fi, tethering, USB, clipboard, GPS and
 * multi-user behind the RestrictionSettings interface, mostly by forwarding each call to a remote
 * AgentService handle. Most methods first call refreshAgentService to fetch the current handle
 * from SamsungAgentManager and return false when there is none. They then make one remote call,
 * and any RemoteException is logged and swallowed, so the method returns its default value instead
 * of throwing. Several calls run only when KnoxApiLevel reports level 6 or 11. A few methods read
 * the local DBAdapter policy table instead of the agent, and forceGpsState combines the platform
 * LocationManager with a sequence of agent calls.
 */
package app.policy3;

import android.content.Context;
import android.location.LocationManager;
import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.security.AfwUtils;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;

import java.util.List;
import java.util.Map;

/**
 * Final, with a private constructor, so getInstance is the only way callers obtain the shared
 * object and its agent handle.
 */
public final class RestrictionPolicyManagerSafe implements RestrictionSettings {
    private static final String TAG = "RestrictionPolicyManagerSAFE";

    /**
     * Shared by all forwarding methods and reassigned under the instance lock on every
     * refreshAgentService call; it stays null while SamsungAgentManager has no connected service.
     */
    private AgentService agentService;
	private MdmSettings policyStore;

	/**
	 * Null until the first getInstance call creates the single instance; never reset afterwards.
	 */
	private static RestrictionPolicyManagerSafe instance = null;
	
	/**
	 * Resolves the MdmSettings store with the application context from IdentityApplication, so
	 * IdentityApplication must already be available when getInstance is first called.
	 */
	private RestrictionPolicyManagerSafe() {
	    policyStore = MdmSettings.getInstance(IdentityApplication.getInstance().getApplicationContext());
	}
	
	/**
	 * Re-reads the handle from SamsungAgentManager on every call instead of caching it once, so a
	 * service that connects, drops or reconnects between calls is seen by the next request.
	 * Returns true only when a non-null handle was obtained, which is the gate every forwarding
	 * method checks first.
	 */
	private synchronized boolean refreshAgentService() {
	    SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
	    agentService = agentManager.getAgentService();
	    return agentService != null;
	}
	
	/**
	 * Lazily builds the instance on the first call and hands back the same object on every later
	 * call.
	 */
	public static RestrictionPolicyManagerSafe getInstance() {
		if (instance == null) {
			instance = new RestrictionPolicyManagerSafe();
		}
		return instance;
	}
	
	/**
	 * Query that passes its flag unchanged to the agent's isUsbMediaPlayerAvailable and returns
	 * the agent's answer; what the flag selects is decided by the agent.
	 */
	@Override
	public boolean isUsbMediaPlayerAvailable(boolean enabled) {
		LogUtil.debug(TAG, "isUsbMediaPlayerAvailable-->Begin");
		// Default value returned when the remote call throws, so a transport failure reads the
		// same as a negative answer.
		boolean result = false;

		// The handle is fetched again right before use; with no connected agent the method returns
		// false without reaching the try block.
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		// Only RemoteException is caught here, leaving result at false; any runtime exception
		// thrown by the agent proxy propagates to the caller.
		try {
			result = agentService.isUsbMediaPlayerAvailable(enabled);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isUsbMediaPlayerAvailable-->End");
		return result;
	}
	
	/**
	 * Forwards the USB tethering flag; true means the agent reported success, while false covers a
	 * missing agent, a refused change and a failed remote call alike.
	 */
	@Override
	public boolean setUsbTethering(boolean enabled) {
		LogUtil.debug(TAG, "setUsbTethering-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setUsbTethering(enabled);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setUsbTethering-->end");
		return result;
	}

	/**
	 * Reads the background data state from the agent; because failures also yield false, false
	 * here does not prove background data is off.
	 */
	@Override
	public boolean isBackgroundDataEnabled() {
	    LogUtil.debug(TAG, "isBackgroundDataEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isBackgroundDataEnabled();
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isBackgroundDataEnabled-->End");
		return result;
	}
	
	/**
	 * Reports the agent's home key state, falling back to false when the agent is missing or the
	 * remote call fails.
	 */
	@Override
	public boolean isHomeKeyEnabled() {
	    LogUtil.debug(TAG, "isHomeKeyEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isHomeKeyEnabled();
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isHomeKeyEnabled-->End");
		return result;
	}
	
	/**
	 * Returns the agent's isWallpaperChangeAllowed answer, logged before the end marker; no local
	 * policy is consulted.
	 */
	@Override
	public boolean isWallpaperChangeAllowed() {
	    LogUtil.debug(TAG, "isWallpaperChangeAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isWallpaperChangeAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isWallpaperChangeAllowed-->End");
		return result;
	}
	
	/**
	 * Pushes the clipboard flag to the agent; the result line inside the try is logged only when
	 * the remote call returns normally.
	 */
	@Override
	public boolean setClipboardEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "setClipboardEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setClipboardEnabled(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setClipboardEnabled-->end");
		return result;
	}
	
	/**
	 * Forwards to the agent's setEnableNfc with the flag unchanged and returns whether the agent
	 * accepted it.
	 */
	@Override
	public boolean setEnableNFC(boolean enabled) {
		LogUtil.debug(TAG, "setEnableNFC-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setEnableNfc(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setEnableNFC-->end");
		return result;
	}

	/**
	 * Asks the agent to drop its incoming call restriction and logs only the outcome, with no
	 * begin or end markers around it.
	 */
	@Override
	public boolean removeIncomingCallRestriction() {
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}
		try {
			result = agentService.removeIncomingCallRestriction();
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "removeIncomingCallRestriction success: " + result);
		return result;
	}
	
	/**
	 * Query that hands its flag to the agent's isMicrophoneEnabled; the returned value is the
	 * agent's answer or false on any failure.
	 */
	@Override
	public boolean isMicrophoneEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "isMicrophoneEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isMicrophoneEnabled(enabled);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isMicrophoneEnabled-->End");
		return result;
	}
	
	/**
	 * Gated on Knox API level 6: on lower levels the agent is never called and false is returned,
	 * which a caller cannot tell apart from a refused request.
	 */
	@Override
	public boolean allowSVoice(boolean enabled) {
	    LogUtil.debug(TAG, "allowSVoice-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 // The level check sits inside the try, so it runs only after a handle was obtained; a
			 // missing agent returns false before the level is examined.
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowSVoice(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowSVoice-->end result: " + result);
		return result;
	}
	
	/**
	 * Returns the agent's factory reset permission, or false when no agent is bound or the call
	 * throws.
	 */
	@Override
	public boolean isFactoryResetAllowed() {
	    LogUtil.debug(TAG, "isFactoryResetAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isFactoryResetAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isFactoryResetAllowed-->End");
		return result;
	}
	
	/**
	 * Calls the agent's isUsbTetheringEnabled and returns its answer.
	 */
	@Override
	public boolean getUsbTetheringEnable() {
	    LogUtil.debug(TAG, "getUsbTetheringEnable-->Begin");
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isUsbTetheringEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "getUsbTetheringEnable-->End");
		return result;
	}
	
	/**
	 * Forwards the crash report flag to the agent and logs the agent's answer when the call
	 * succeeds.
	 */
	@Override
	public boolean allowGoogleCrashReport(boolean enabled) {
	    LogUtil.debug(TAG, "allowGoogleCrashReport-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowGoogleCrashReport(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowGoogleCrashReport-->end");
		return result;
	}
	
	/**
	 * Forwards the wallpaper flag; the agent's answer is returned but, unlike most setters here,
	 * not logged, only the end marker is.
	 */
	@Override
	public boolean allowWallpaperChange(boolean enabled) {
	    LogUtil.debug(TAG, "allowWallpaperChange-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowWallpaperChange(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowWallpaperChange-->end");
		return result;
	}
	
	/**
	 * Changes camera state through the agent only; isCameraEnabled in this class reads the local
	 * policy table, so it does not read back this call's outcome.
	 */
	@Override
	public boolean setCameraState(boolean enabled) {
	    LogUtil.debug(TAG, "setCameraState-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setCameraState(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setCameraState-->end");
		return result;
	}
	
	/**
	 * Passes the SD card write flag to the agent and returns the agent's success value.
	 */
	@Override
	public boolean allowSDCardWrite(boolean enabled) {
	    LogUtil.debug(TAG, "allowSDCardWrite-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowSDCardWrite(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowSDCardWrite-->end");
		return result;
	}
	
	/**
	 * Passes the Wi-Fi flag to the agent; a false return may mean refusal, no agent, or a
	 * RemoteException.
	 */
	@Override
	public boolean allowWiFi(boolean enabled) {
	    LogUtil.debug(TAG, "allowWiFi-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowWiFi(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}

		LogUtil.debug(TAG, "allowWiFi-->end");
		return result;
	}
	
	/**
	 * Reads Bluetooth tethering state from the agent, false on any failure path.
	 */
	@Override
	public boolean isBluetoothTetheringEnabled() {
	    LogUtil.debug(TAG, "isBluetoothTetheringEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isBluetoothTetheringEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isBluetoothTetheringEnabled-->End");
		return result;
	}
	
	/**
	 * Level 6 gate: below it the S Beam query is skipped and the method returns false.
	 */
	@Override
	public boolean isSBeamAllowed() {
	    LogUtil.debug(TAG, "isSBeamAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isSBeamAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isSBeamAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Sends the Android Beam flag to the agent only on Knox API level 6 or higher; otherwise
	 * returns false without a remote call.
	 */
	@Override
	public boolean allowAndroidBeam(boolean enabled) {
	    LogUtil.debug(TAG, "allowAndroidBeam-->Begin");
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowAndroidBeam(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowAndroidBeam-->end result: " + result);
		return result;
	}
	
	/**
	 * USB host storage query, skipped below API level 6 so the result stays false there.
	 */
	@Override
	public boolean isUsbHostStorageAllowed() {
	    LogUtil.debug(TAG, "isUsbHostStorageAllowed-->Begin");

		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast6()) {
			    result = agentService.isUsbHostStorageAllowed();
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isUsbHostStorageAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Forwards the background process limit flag when the API level is at least 6; the final log
	 * line includes the result in every outcome except a missing agent.
	 */
	@Override
	public boolean allowBackgroundProcessLimit(boolean enabled) {
	    LogUtil.debug(TAG, "allowBackgroundProcessLimit-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast6()) {
			    result = agentService.allowBackgroundProcessLimit(enabled);
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowBackgroundProcessLimit-->end result:" + result);
		return result;
	}
	
	/**
	 * S Beam setter with the same level 6 gate as isSBeamAllowed.
	 */
	@Override
	public boolean allowSBeam(boolean enabled) {
	    LogUtil.debug(TAG, "allowSBeam-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowSBeam(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowSBeam-->end result: " + result);
		return result;
	}
	
	/**
	 * General tethering switch, separate from the USB, Wi-Fi and Bluetooth specific setters in
	 * this class, each of which calls a different agent method.
	 */
	@Override
	public boolean setTethering(boolean enabled) {
	    LogUtil.debug(TAG, "setTethering-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setTethering(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setTethering-->end");
		return result;
	}
	
	/**
	 * Forwards the USB mass storage flag; the agent's answer is logged inside the try and
	 * returned.
	 */
	@Override
	public boolean setUsbMassStorage(boolean enabled) {
	    LogUtil.debug(TAG, "setUsbMassStorage-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setUsbMassStorage(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setUsbMassStorage-->end");
		return result;
	}
	
	/**
	 * Both the remote call and its result log are inside the level 6 check, so on older levels
	 * nothing but the begin and end markers appear.
	 */
	@Override
	public boolean allowAudioRecord(boolean enabled) {
	    LogUtil.debug(TAG, "allowAudioRecord-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowAudioRecord(enabled);
			     LogUtil.debug(TAG, "result=" + result);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowAudioRecord-->end");
		return result;
	}
	
	/**
	 * Returns the agent's power-off permission or false when unavailable.
	 */
	@Override
	public boolean isPowerOffAllowed() {
	    LogUtil.debug(TAG, "isPowerOffAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isPowerOffAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isPowerOffAllowed-->End");
		return result;
	}
	
	/**
	 * Sets USB media player availability through the agent.
	 */
	@Override
	public boolean setUsbMediaPlayerAvailability(boolean enabled) {
	    LogUtil.debug(TAG, "setUsbMediaPlayerAvailability-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setUsbMediaPlayerAvailability(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setUsbMediaPlayerAvailability-->end");
		return result;
	}
	
	/**
	 * Gated on API level 11 rather than 6: on levels 6 through 10 the query is skipped and false
	 * is returned.
	 */
	@Override
	public boolean isFirmwareRecoveryAllowed(boolean enabled) {
	    LogUtil.debug(TAG, "isFirmwareRecoveryAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast11()) {
			    result = agentService.isFirmwareRecoveryAllowed(enabled);
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isFirmwareRecoveryAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Reads Wi-Fi tethering state from the agent.
	 */
	@Override
	public boolean isWifiTetheringEnabled() {
	    LogUtil.debug(TAG, "isWifiTetheringEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isWifiTetheringEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isWifiTetheringEnabled-->End");
		return result;
	}
	
	/**
	 * Query that passes its flag through to the agent's isClipboardAllowed and returns the agent's
	 * answer.
	 */
	@Override
	public boolean isClipboardAllowed(boolean enabled) {
	    LogUtil.debug(TAG, "isClipboardAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isClipboardAllowed(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isClipboardAllowed-->End");
		return result;
	}
	
	/**
	 * Mobile data limit setter, run only on API level 6 or higher.
	 */
	@Override
	public boolean allowUserMobileDataLimit(boolean enabled) {
	    LogUtil.debug(TAG, "allowUserMobileDataLimit-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
		    if (KnoxApiLevel.isApiLevelAtLeast6()) {
		        result = agentService.allowUserMobileDataLimit(enabled);
		    }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowUserMobileDataLimit-->end result: " + result);
		return result;
	}
	
	/**
	 * Calls the agent's isBluetoothEnabled with the given flag and returns the agent's answer.
	 */
	@Override
	public boolean getBluetoothEnable(boolean enabled) {
	    LogUtil.debug(TAG, "getBluetoothEnable-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isBluetoothEnabled(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "getBluetoothEnable-->End");
		return result;
	}
	
	/**
	 * Forwards the status bar expansion flag; the result is returned without being logged.
	 */
	@Override
	public boolean allowStatusBarExpansion(boolean enabled) {
	    LogUtil.debug(TAG, "allowStatusBarExpansion-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowStatusBarExpansion(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowStatusBarExpansion-->end");
		return result;
	}
	
	/**
	 * Query that passes its flag through to the agent's isScreenCaptureEnabled.
	 */
	@Override
	public boolean isScreenCaptureEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "isScreenCaptureEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isScreenCaptureEnabled(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isScreenCaptureEnabled-->End");
		return result;
	}
	
	/**
	 * Sends the factory reset permission to the agent and returns its success value.
	 */
	@Override
	public boolean allowFactoryReset(boolean enabled) {
	    LogUtil.debug(TAG, "allowFactoryReset-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowFactoryReset(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowFactoryReset-->end");
		return result;
	}
	
	/**
	 * Background process limit query, skipped below API level 6.
	 */
	@Override
	public boolean isBackgroundProcessLimitAllowed() {
	    LogUtil.debug(TAG, "isBackgroundProcessLimitAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast6()) {
			    result = agentService.isBackgroundProcessLimitAllowed();
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isBackgroundProcessLimitAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Sets the home key state through the agent; read back through isHomeKeyEnabled, which also
	 * asks the agent.
	 */
	@Override
	public boolean setHomeKeyState(boolean enabled) {
	    LogUtil.debug(TAG, "setHomeKeyState-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setHomeKeyState(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setHomeKeyState-->end");
		return result;
	}
	
	/**
	 * Forwards the cellular data flag to the agent.
	 */
	@Override
	public boolean setCellularData(boolean enabled) {
	    LogUtil.debug(TAG, "setCellularData-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setCellularData(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setCellularData-->end");
		return result;
	}
	
	/**
	 * Returns the agent's mock location state, false on any failure path.
	 */
	@Override
	public boolean isMockLocationEnabled() {
	    LogUtil.debug(TAG, "isMockLocationEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isMockLocationEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isMockLocationEnabled-->End");
		return result;
	}
	
	/**
	 * Query that passes its flag through to the agent's isWiFiEnabled.
	 */
	@Override
	public boolean isWiFiEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "isWiFiEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isWiFiEnabled(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isWiFiEnabled-->End");
		return result;
	}
	
	/**
	 * Firmware recovery setter gated on API level 11, the same level used by
	 * isFirmwareRecoveryAllowed.
	 */
	@Override
	public boolean allowFirmwareRecovery(boolean enabled) {
	    LogUtil.debug(TAG, "allowFirmwareRecovery-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast11()) {
			    result = agentService.allowFirmwareRecovery(enabled);
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowFirmwareRecovery-->end result: " + result);
		return result;
	}
	
	/**
	 * Forwards the Wi-Fi tethering flag to the agent.
	 */
	@Override
	public boolean setWifiTethering(boolean enabled) {
	    LogUtil.debug(TAG, "setWifiTethering-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setWifiTethering(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setWifiTethering-->end");
		return result;
	}
	
	/**
	 * Query that hands its flag to the agent's isSettingsChangesAllowed and returns the answer.
	 */
	@Override
	public boolean isSettingsChangesAllowed(boolean enabled) {
			LogUtil.debug(TAG, "isSettingsChangesAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isSettingsChangesAllowed(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isSettingsChangesAllowed-->End");
		return result;
	}
	
	/**
	 * Clipboard share query, skipped below API level 6.
	 */
	@Override
	public boolean isClipboardShareAllowed() {
	    LogUtil.debug(TAG, "isClipboardShareAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
		    if (KnoxApiLevel.isApiLevelAtLeast6()) {
		        result = agentService.isClipboardShareAllowed();
		    }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isClipboardShareAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Query for killing activities on leave, run only on API level 6 or higher.
	 */
	@Override
	public boolean isKillingActivitiesOnLeaveAllowed() {
	    LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isKillingActivitiesOnLeaveAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Audio record query under the level 6 gate; the result and end marker are logged as separate
	 * lines.
	 */
	@Override
	public boolean isAudioRecordAllowed() {
	    LogUtil.debug(TAG, "isAudioRecordAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isAudioRecordAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isAudioRecordAllowed-->End");
		return result;
	}
	
	/**
	 * Safe mode setter, skipped below API level 6 so the result stays false there.
	 */
	@Override
	public boolean allowSafeMode(boolean enabled) {
	    LogUtil.debug(TAG, "allowSafeMode-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
			}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowSafeMode(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowSafeMode-->end result: " + result);
		return result;
	}
	
	/**
	 * Forwards the stop-system-app flag when API level 6 or higher is reported.
	 */
	@Override
	public boolean allowStopSystemApp(boolean enabled) {
	    LogUtil.debug(TAG, "allowStopSystemApp-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowStopSystemApp(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowStopSystemApp-->end result: " + result);
		return result;
	}
	
	/**
	 * Answers from the local policy table only, without refreshing or calling the agent, so it
	 * works with no agent bound.
	 */
	@Override
	public boolean isCameraEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "isCameraEnabled-->Begin");

			// Read from the local policy store; an empty value means enabled
			boolean isRestricted = false;
			// Policy type 2 is the same type read by isLogoutAllowed and both
			// isDatabasePolicyAllowed methods; this method uses key 21.
			DBAdapter dbA = DBAdapter.getInstance();
			// Requires getPolicyValueMap to return a non-null map, since get is called on it
			// directly.
			Map<Integer, String> configsMap = dbA
					.getPolicyValueMap(2);
			String value = configsMap.get(21);
			// Boolean.parseBoolean ignores case: a stored "TRUE" gives true, while "false" or "0"
			// gives false. A null or empty entry takes the else branch and yields true, so an
			// absent setting is reported as enabled.
			if (null != value && value.length() > 0) {
				isRestricted = Boolean.parseBoolean(value);
			} else {
			    isRestricted = true;
			}

		LogUtil.debug(TAG, "result = " + isRestricted);
		LogUtil.debug(TAG, "isCameraEnabled-->End");
		return isRestricted;
	}

	/**
	 * Reads key 86 of policy type 2 from the local table. The || chain returns true for a missing
	 * or empty value without parsing; otherwise parseBoolean decides, so "True" gives true and
	 * "no" gives false.
	 */
	@Override
	public boolean isLogoutAllowed() {
		String value = DBAdapter.getInstance().getPolicyValueMap(2).get(86);
		return value == null || value.length() == 0 || Boolean.parseBoolean(value);
	}
	
	/**
	 * Mobile data limit query, skipped below API level 6.
	 */
	@Override
	public boolean isUserMobileDataLimitAllowed() {
	    LogUtil.debug(TAG, "isUserMobileDataLimitAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isUserMobileDataLimitAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isUserMobileDataLimitAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Forwards the flag to the agent's setSettingsChangesAllowed and logs the agent's answer when
	 * the call returns.
	 */
	@Override
	public boolean allowSettingsChanges(boolean enabled) {
	    LogUtil.debug(TAG, "allowSettingsChanges-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setSettingsChangesAllowed(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}

		LogUtil.debug(TAG, "allowSettingsChanges-->end");
		return result;
	}
	
	/**
	 * S Voice query, run only on API level 6 or higher.
	 */
	@Override
	public boolean isSVoiceAllowed() {
	    LogUtil.debug(TAG, "isSVoiceAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isSVoiceAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isSVoiceAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * USB host storage setter under the level 6 gate, matching isUsbHostStorageAllowed.
	 */
	@Override
	public boolean allowUsbHostStorage(boolean enabled) {
	    LogUtil.debug(TAG, "allowUsbHostStorage-->Begin");
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowUsbHostStorage(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowUsbHostStorage-->end result: " + result);
		return result;
	}
	
	/**
	 * Returns the agent's status bar expansion permission.
	 */
	@Override
	public boolean isStatusBarExpansionAllowed() {
	    LogUtil.debug(TAG, "isStatusBarExpansionAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isStatusBarExpansionAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isStatusBarExpansionAllowed-->End");
		return result;
	}
	
	/**
	 * Safe mode query, skipped below API level 6.
	 */
	@Override
	public boolean isSafeModeAllowed() {
	    LogUtil.debug(TAG, "isSafeModeAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isSafeModeAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isSafeModeAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Returns the agent's cellular data permission, false on any failure path.
	 */
	@Override
	public boolean isCellularDataAllowed() {
	    LogUtil.debug(TAG, "isCellularDataAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isCellularDataAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isCellularDataAllowed-->End");
		return result;
	}
	
	/**
	 * Forwards the Bluetooth tethering flag to the agent.
	 */
	@Override
	public boolean setBluetoothTethering(boolean enabled) {
	    LogUtil.debug(TAG, "setBluetoothTethering-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setBluetoothTethering(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setBluetoothTethering-->end");
		return result;
	}
	
	/**
	 * Calls the agent's setUsbDebuggingEnabled with the flag unchanged and returns its success
	 * value.
	 */
	@Override
	public boolean setUsbDebuggingEnable(boolean enabled) {
	    LogUtil.debug(TAG, "setUsbDebuggingEnable-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setUsbDebuggingEnabled(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setUsbDebuggingEnable-->end");
		return result;
	}
	
	/**
	 * Reads the general tethering state from the agent.
	 */
	@Override
	public boolean isTetheringEnabled() {
	    LogUtil.debug(TAG, "isTetheringEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isTetheringEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isTetheringEnabled-->End");
		return result;
	}
	
	/**
	 * Calls the agent's allowMultipleUsers; the log line records both the requested flag and the
	 * outcome.
	 */
	@Override
	public boolean allowMultipleUsers(boolean enabled) {
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowMultipleUsers(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowMultipleUsers " + enabled + " success: " + result);
		return result;
	}
	
	/**
	 * Stop-system-app query, skipped below API level 6.
	 */
	@Override
	public boolean isStopSystemAppAllowed() {
	    LogUtil.debug(TAG, "isStopSystemAppAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isStopSystemAppAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isStopSystemAppAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Video record query under the level 6 gate.
	 */
	@Override
	public boolean isVideoRecordAllowed() {
	    LogUtil.debug(TAG, "isVideoRecordAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isVideoRecordAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isVideoRecordAllowed-->End result = " + result);
		return result;
	}
	
	/**
	 * Forwards the non-market apps flag to the agent's setAllowNonMarketApps.
	 */
	@Override
	public boolean setAllowNonMarketApps(boolean enabled) {
	    LogUtil.debug(TAG, "setAllowNonMarketApps-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setAllowNonMarketApps(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setAllowNonMarketApps-->end");
		return result;
	}
	
	/**
	 * Asks the agent whether multiple users are supported, without begin or end markers in the
	 * log.
	 */
	@Override
	public boolean isMultipleUsersSupported() {
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isMultipleUsersSupported();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "multipleUsersSupport " + result);
		return result;
	}
	
	/**
	 * Sets the SD card state through the agent and logs the answer.
	 */
	@Override
	public boolean setSdCardState(boolean enabled) {
	    LogUtil.debug(TAG, "setSdCardState-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setSdCardState(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setSdCardState-->end");
		return result;
	}
	
	/**
	 * Calls the agent's isSdCardWriteAllowed and returns its answer.
	 */
	@Override
	public boolean isSDCardWriteAllowed() {
	    LogUtil.debug(TAG, "isSDCardWriteAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isSdCardWriteAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isSDCardWriteAllowed-->End");
		return result;
	}
	
	/**
	 * Forwards the screen capture flag to the agent.
	 */
	@Override
	public boolean setScreenCapture(boolean enabled) {
	    LogUtil.debug(TAG, "setScreenCapture-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setScreenCapture(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setScreenCapture-->end");
		return result;
	}
	
	
	/**
	 * Calls the agent's setMultipleUsersAllowed, a different remote method from the one
	 * allowMultipleUsers uses.
	 */
	@Override
	public boolean setMultipleUsersAllowed(boolean enabled) {
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setMultipleUsersAllowed(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowMultipleUsers " + enabled + " success: " + result);
		return result;
	}
	
	/**
	 * Returns the agent's crash report permission.
	 */
	@Override
	public boolean isGoogleCrashReportAllowed() {
	    LogUtil.debug(TAG, "isGoogleCrashReportAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isGoogleCrashReportAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isGoogleCrashReportAllowed-->End");
		return result;
	}
	
	/**
	 * Forwards the Bluetooth flag to the agent's allowBluetooth and logs its answer.
	 */
	@Override
	public boolean allowBluetooth(boolean enabled) {
	    LogUtil.debug(TAG, "allowBluetooth-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowBluetooth(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowBluetooth-->end");
		return result;
	}
	
	/**
	 * Combines a stored policy with the device-owner state and never contacts the agent.
	 */
	@Override
	public boolean isDatabasePolicyAllowedForNonOwner() {
	    // Starts true so that a missing policy entry counts as allowed.
	    boolean bRtnValue = true;

		List<SimplePolicy> policybeans = null;
		DBAdapter bendDatabaseAdapter = DBAdapter.getInstance();

		// Same type 2 and key 86 that isLogoutAllowed reads, fetched here as a list of policy
		// rows.
		policybeans = bendDatabaseAdapter.getPoliciesByTypeAndKey(2, 86);
		if (null != policybeans && policybeans.size() > 0) {
			// Only the first row is read. Boolean.valueOf yields true only for the text "true" in
			// any case, so "yes" or a null value gives false.
			bRtnValue = Boolean.valueOf(policybeans.get(0).policyValue);
		}

		// A device owner always gets false whatever is stored. For example, stored "true" gives
		// false on a device-owner device and true otherwise, and no stored row on a non-owner
		// device gives true.
		return bRtnValue && !AfwUtils.isDeviceOwner(IdentityApplication.getInstance().getApplicationContext());
	}
	
	/**
	 * Returns the agent's VPN permission, false on any failure path.
	 */
	@Override
	public boolean isVpnAllowed() {
	    LogUtil.debug(TAG, "isVpnAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isVpnAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isVpnAllowed-->End");
		return result;
	}
	
	/**
	 * Reads USB debugging state from the agent into isAllowed; false when no agent is bound or the
	 * call throws.
	 */
	@Override
	public boolean isUsbDebuggingEnabled() {
	    LogUtil.debug(TAG, "isUsbDebuggingEnabled-->Begin");
		boolean isAllowed = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			isAllowed = agentService.isUsbDebuggingEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + isAllowed);
		LogUtil.debug(TAG, "isUsbDebuggingEnabled-->End");
		return isAllowed;
	}
	
	/**
	 * Clipboard share setter, skipped below API level 6.
	 */
	@Override
	public boolean allowClipboardShare(boolean enabled) {
	    LogUtil.debug(TAG, "allowClipboardShare-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.allowClipboardShare(enabled);
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowClipboardShare-->end result: " + result);
		return result;
	}
	
	/**
	 * Calls the agent's isNonMarketAppAllowed and returns its answer.
	 */
	@Override
	public boolean getAllowNonMarketAppsEnable() {
	    LogUtil.debug(TAG, "getAllowNonMarketAppsEnable-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isNonMarketAppAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "getAllowNonMarketAppsEnable-->End");
		return result;
	}
	
	/**
	 * Returns the agent's isNfcStateChangeAllowed answer, the method this class uses for the NFC
	 * query.
	 */
	@Override
	public boolean isNFCEnabled() {
	    LogUtil.debug(TAG, "isNFCEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isNfcStateChangeAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isNFCEnabled-->End");
		return result;
	}
	
	/**
	 * Forwards the flag to the agent's allowOtaUpgrade and logs its answer.
	 */
	@Override
	public boolean allowOTAUpgrade(boolean enabled) {
	    LogUtil.debug(TAG, "allowOTAUpgrade-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowOtaUpgrade(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowOTAUpgrade-->end");
		return result;
	}
	
	/**
	 * With enabled true, turns GPS on if needed and locks GPS state changes; with enabled false,
	 * only unlocks state changes and leaves GPS as it is.
	 */
	@Override
	public boolean forceGpsState(boolean enabled) {
		// Starts true so that paths which change nothing report success; only a missing agent
		// returns false outright.
		boolean result = true;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			// Current GPS provider state comes from the platform LocationManager, while the lock
			// state comes from the agent; both are read before any change is made.
			boolean isGPSOn = ((LocationManager) IdentityApplication.getInstance().getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isAllowGpsChange = agentService.isGPSStateChangeAllowed();
			LogUtil.debug(TAG, "force: " + enabled + " isGpsOn: " + isGPSOn + " isAllowGpsChange: "+ isAllowGpsChange);

			// When forcing, GPS changes are unlocked only long enough to switch the state
			if (enabled) {
				// GPS off while forcing on: the lock is lifted if set, GPS is switched on, then
				// the lock is applied. For example, GPS off and locked gives unlock,
				// setGpsEnabled(true), lock, with the result taken from setGpsEnabled.
				if (isGPSOn != enabled) {
					if (!isAllowGpsChange) {
						agentService.setGPSStateChangeAllowed(true);
					}

					result = agentService.setGpsEnabled(enabled);
					// Applied after every switch attempt, even if changes were unlocked before the
					// call; its own return value is ignored.
					agentService.setGPSStateChangeAllowed(false);
				} else {
					// GPS already on: only a lock is applied, and only when changes are currently
					// allowed. The result then comes from that call; when already locked, nothing
					// is sent and true is returned.
					if (isAllowGpsChange) {
						result = agentService.setGPSStateChangeAllowed(false);
					}
				}
			} else {
				// Release path: unlocks changes if they are locked and does not touch the GPS
				// state; result stays true.
				if (!isAllowGpsChange) {
					agentService.setGPSStateChangeAllowed(true);
				}
			}
		} catch (RemoteException e) {
		    // An exception partway through leaves result at its last assigned value, which may
		    // still be the initial true.
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "multipleUsersAllowed " + result);
		return result;
	}
	
	/**
	 * Returns the agent's multiple-users permission.
	 */
	@Override
	public boolean isMultipleUsersAllowed() {
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isMultipleUsersAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "multipleUsersAllowed " + result);
		return result;
	}
	
	/**
	 * Passes the unenroll permission to the agent; both the requested value and the outcome are
	 * logged.
	 */
	@Override
	public boolean allowUserUnenroll(boolean allow) {
	    LogUtil.debug(TAG, "allowUserUnenroll-->Begin allow: " + allow);
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowUserUnenroll(allow);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowUserUnenroll-->End result: " + result);
		return result;
	}
	
	/**
	 * Sends the power-off permission to the agent; the result is returned without being logged.
	 */
	@Override
	public boolean allowPowerOff(boolean enabled) {
	    LogUtil.debug(TAG, "allowPowerOff-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowPowerOff(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowPowerOff-->end");
		return result;
	}
	
	/**
	 * Calls the agent's isDateTimeChangeEnabled and returns its answer, false on any failure path.
	 */
	@Override
	public boolean isDateTimeChangeAllowed() {
		boolean allow = false;
		if (!refreshAgentService())
		{
		    LogUtil.debug(TAG, "mAgentService is null");
		    return false;
		}
		try
		{
			allow =agentService.isDateTimeChangeEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isDateTimeChangeAllowed: " + allow);
		return allow;
	}

	/**
	 * Calls the agent's setDateTimeChangeEnabled and logs the requested value together with the
	 * outcome.
	 */
	@Override
	public boolean setDateTimeChangeAllowed(boolean allow) {
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}
		try {
			result = agentService.setDateTimeChangeEnabled(allow);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setDateTimeChangeAllowed " + allow + " success: " + result);
		return result;
	}
	
    /**
     * Calls the agent's isBackupAllowed with the given flag and returns its answer.
     */
    @Override
	public boolean getBackupEnable(boolean enabled) {
	    LogUtil.debug(TAG, "getBackupEnable-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isBackupAllowed(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "getBackupEnable-->End");
		return result;
	}
    
    /**
     * Forwards the microphone flag to the agent's setMicrophoneState.
     */
    @Override
	public boolean setMicrophoneState(boolean enabled) {
    	LogUtil.debug(TAG, "setMicrophoneState-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setMicrophoneState(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setMicrophoneState-->end");
		return result;
	}
	
	/**
	 * Forwards the VPN flag to the agent and logs its answer.
	 */
	@Override
	public boolean allowVpn(boolean enabled) {
	    LogUtil.debug(TAG, "allowVpn-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.allowVpn(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowVpn-->end");
		return result;
	}
	
	/**
	 * Returns the agent's OTA upgrade permission.
	 */
	@Override
	public boolean isOTAUpgradeAllowed() {
	    LogUtil.debug(TAG, "isOTAUpgradeAllowed-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isOTAUpgradeAllowed();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isOTAUpgradeAllowed-->End");
		return result;
	}
	
	/**
	 * Does not contact the agent: the flag is only logged, and the result comes from
	 * RestrictionReporter.reportInstalledApps.
	 */
	@Override
	public boolean setReportInstalledApps(boolean enabled) {
	    LogUtil.debug(TAG, "setReportInstalledApps: " + enabled);
	    return RestrictionReporter.reportInstalledApps();
    }
    
    /**
     * Reads the SD card state from the agent, false on any failure path.
     */
    @Override
    public boolean isSdCardEnabled() {
        LogUtil.debug(TAG, "isSdCardEnabled-->Begin");
        boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isSdCardEnabled();
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isSdCardEnabled-->End");
		return result;
	}
    
    /**
     * Setter for killing activities on leave, run only on API level 6 or higher.
     */
    @Override
    public boolean allowKillingActivitiesOnLeave(boolean enabled) {
		LogUtil.debug(TAG, "allowKillingActivitiesOnLeave-->Begin");

		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast6()) {
			    result = agentService.allowKillingActivitiesOnLeave(enabled);
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowKillingActivitiesOnLeave-->end result:" + result);
		return result;
	}
    
    /**
     * Reads a stored policy value; defaults to true when none is stored.
     */
    @Override
    public boolean isDatabasePolicyAllowed() {
        boolean bRtnValue = true;

        DBAdapter dbAdapter = DBAdapter.getInstance();

        // Reads type 2, key 53 from the local table and uses only the first row. Boolean.valueOf
        // turns "True" into true and any other text into false; unlike
        // isDatabasePolicyAllowedForNonOwner, there is no device-owner check.
        List<SimplePolicy> policybeans = dbAdapter.getPoliciesByTypeAndKey(
                2, 53);
        if (null != policybeans && policybeans.size() > 0) {
            bRtnValue = Boolean.valueOf(policybeans.get(0).policyValue);
        }

        return bRtnValue;
    }
	
	/**
	 * Passes the key to the agent unchanged; the key also appears in the debug log line.
	 */
	@Override
    public boolean setIncomingCallRestriction(String key) {
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}
		try {
			result = agentService.setIncomingCallRestriction(key);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setIncomingCallRestriction " + key + " success: " + result);
		return result;
	}
    
	/**
	 * Query that passes its flag through to the agent's isUsbMassStorageEnabled.
	 */
	@Override
	public boolean isUsbMassStorageEnabled(boolean enabled) {
	    LogUtil.debug(TAG, "isUsbMassStorageEnabled-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.isUsbMassStorageEnabled(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "result = " + result);
		LogUtil.debug(TAG, "isUsbMassStorageEnabled-->End");
		return result;
	}
	
	/**
	 * Video record setter, skipped below API level 6.
	 */
	@Override
	public boolean allowVideoRecord(boolean enabled) {
	    LogUtil.debug(TAG, "allowVideoRecord-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			if (KnoxApiLevel.isApiLevelAtLeast6()) {
			    result = agentService.allowVideoRecord(enabled);
			}
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "allowVideoRecord-->end result=" + result);
		return result;
	}
	
	/**
	 * Forwards the background data flag to the agent; read back through isBackgroundDataEnabled,
	 * which also asks the agent.
	 */
	@Override
	public boolean setBackgroundData(boolean enabled) {
	    LogUtil.debug(TAG, "setBackgroundData-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setBackgroundData(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setBackgroundData-->end");
		return result;
	}
	
	/**
	 * Android Beam query under the level 6 gate.
	 */
	@Override
	public boolean isAndroidBeamAllowed() {
	    LogUtil.debug(TAG, "isAndroidBeamAllowed-->Begin");
		boolean result = false;
		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			 if (KnoxApiLevel.isApiLevelAtLeast6()) {
			     result = agentService.isAndroidBeamAllowed();
			 }
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "isAndroidBeamAllowed-->End result: " + result);
		return result;
	}
	
	/**
	 * Forwards the mock location flag to the agent.
	 */
	@Override
	public boolean setMockLocation(boolean enabled) {
	    LogUtil.debug(TAG, "setMockLocation-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setMockLocation(enabled);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setMockLocation-->end");
		return result;
	}
	
	/**
	 * Forwards the backup flag to the agent's setBackup and logs its answer when the call returns.
	 */
	@Override
	public boolean setBackup(boolean enabled) {
	    LogUtil.debug(TAG, "setBackup-->Begin");
		boolean result = false;

		if (!refreshAgentService()) {
			LogUtil.debug(TAG, "mAgentService is null");
			return false;
		}

		try {
			result = agentService.setBackup(enabled);
			LogUtil.debug(TAG, "result=" + result);
		} catch (RemoteException e) {
		    LogUtil.debug(TAG, "RemoteException" + e);
		}
		LogUtil.debug(TAG, "setBackup-->end");
		return result;
	}
}
