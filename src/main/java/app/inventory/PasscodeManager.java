package app.inventory;

import android.os.RemoteException;

import app.policy6.SamsungAgentManager;

import app.knox.aidl.AgentService;

import app.log.LogUtil;

/**
 * Wraps each AgentService call for inventory queries and settings. On every path where the service
 * cannot answer, the method returns a fixed fallback: -1 for counts and byte totals, false for
 * boolean results. Callers cannot tell "service unavailable" from a real false.
 */
public final class PasscodeManager implements InventoryManager {

	private static final String TAG = "PasscodeManagerSAFE";

	private SamsungAgentManager service = null;

	private static PasscodeManager instance = null;

	/**
	 * The SamsungAgentManager reference is taken once here and kept for the life of the singleton.
	 * Only the AgentService is looked up again per call.
	 */
	private PasscodeManager() {
		LogUtil.debug(TAG, TAG + "-Begin");
		service = SamsungAgentManager.getInstance();
		LogUtil.debug(TAG, TAG + "-end");
	}

	/**
	 * The instance is created lazily on the first call. Later calls return that same object.
	 */
	public static PasscodeManager getInstance() {
		if (instance == null)
			instance = new PasscodeManager();
		return instance;
	}

	@Override
	public int getMissedCallsCount() {
		LogUtil.debug(TAG, "getMissedCallsCount" + "-Begin");
		// -1 is returned when the service is missing or the remote call throws. A real count is
		// expected to be zero or more.
		int value = -1;

		// This is looked up on each call rather than stored, so each method sees whatever the
		// manager holds at that moment.
		AgentService mService = service.getAgentService();

		// Returning here skips the "-end" log line, so a "-Begin" with no "-end" in the log means
		// the service was null.
		if (mService == null)
			return value;

		try {
			value = mService.getMissedCallsCount();
			LogUtil.debug(TAG, "getMissedCallsCount" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getMissedCallsCount" + "-end");
		return value;
	}

	@Override
	public long getBytesReceivedWifi() {
		LogUtil.debug(TAG, "getBytesReceivedWiFi" + "-Begin");
		// -1 marks "no answer". It stays -1 if the remote call fails.
		long value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getBytesReceivedWifi();
			LogUtil.debug(TAG, "getBytesReceivedWiFi" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getBytesReceivedWiFi" + "-end");
		return value;
	}

	@Override
	public boolean clearSmsLog() {
		LogUtil.debug(TAG, "clearSMSLog" + "-Begin");
		// false covers three cases: no service, a remote failure, or the service reporting that
		// nothing was cleared.
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.clearSmsLog();
			LogUtil.debug(TAG, "clearSMSLog" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "clearSMSLog" + "-end");
		return value;
	}

	@Override
	public long getBytesSentWifi() {
		LogUtil.debug(TAG, "getBytesSentWiFi" + "-Begin");
		long value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getBytesSentWifi();
			LogUtil.debug(TAG, "getBytesSentWiFi" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getBytesSentWiFi" + "-end");
		return value;
	}

	@Override
	public boolean setDataCallLoggingEnabled(boolean status) {
		LogUtil.debug(TAG, "setDataCallLoggingEnabled" + "-Begin " + "status: " + status);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.setDataCallLoggingEnabled(status);
			LogUtil.debug(TAG, "setDataCallLoggingEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setDataCallLoggingEnabled" + "-end");
		return value;
	}

	@Override
	public long getSdCardAvailableSpace() {
		LogUtil.debug(TAG, "getAvailableCapacityExternal" + "-Begin");
		// As with the other byte totals, -1 means the space could not be read.
		long value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getAvailableCapacityExternal();
			LogUtil.debug(TAG, "getAvailableCapacityInternal" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getAvailableCapacityExternal" + "-end");
		return value;
	}

	@Override
	public int getSuccessCallsCount() {
		LogUtil.debug(TAG, "getSuccessCallsCount" + "-Begin");
		int value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getSuccessCallsCount();
			LogUtil.debug(TAG, "getSuccessCallsCount" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getSuccessCallsCount" + "-end");
		return value;
	}

	@Override
	public boolean enableSmsCapture(boolean enable) {
		LogUtil.debug(TAG, "enableSMSCapture" + "-Begin " + "enable: " + enable);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.enableSmsCapture(enable);
			LogUtil.debug(TAG, "enableSMSCapture" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "enableSMSCapture" + "-end");
		return value;
	}

	@Override
	public long getBytesReceivedNetwork() {
		LogUtil.debug(TAG, "getBytesReceivedNetwork" + "-Begin");
		long value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getBytesReceivedNetwork();
			LogUtil.debug(TAG, "getBytesReceivedNetwork" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getBytesReceivedNetwork" + "-end");
		return value;
	}

	@Override
	public boolean isWifiStatisticEnabled() {
		LogUtil.debug(TAG, "getWifiStatisticEnabled" + "-Begin");
		// false here can also mean the service was unreachable, not only that statistics are off.
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getWifiStatisticEnabled();
			LogUtil.debug(TAG, "getWifiStatisticEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getWifiStatisticEnabled" + "-end");
		return value;
	}

	@Override
	public boolean resetDataCallLog(String time) {
		LogUtil.debug(TAG, "resetDataCallLogging" + "-Begin " + "time: " + time);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.resetDataCallLogging(time);
			LogUtil.debug(TAG, "resetDataCallLogging" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "resetDataCallLogging" + "-end");
		return value;
	}

	@Override
	public long getBytesSentNetwork() {
		LogUtil.debug(TAG, "getBytesSentNetwork" + "-Begin");
		long value = -1;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.getBytesSentNetwork();
			LogUtil.debug(TAG, "getBytesSentNetwork" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getBytesSentNetwork" + "-end");
		return value;
	}

	@Override
	public boolean isDataCallLoggingEnabled() {
		LogUtil.debug(TAG, "getDataCallLoggingEnabled" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.isDataCallLoggingEnabled();
			LogUtil.debug(TAG, "getDataCallLoggingEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getDataCallLoggingEnabled" + "-end");
		return value;
	}

	@Override
	public boolean resetCallsCount() {
		LogUtil.debug(TAG, "resetCallsCount" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.resetCallsCount();
			LogUtil.debug(TAG, "resetCallsCount" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "resetCallsCount" + "-end");
		return value;
	}

	@Override
	public boolean isSmsCaptureEnabled() {
		LogUtil.debug(TAG, "isSMSCaptureEnabled" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.isSmsCaptureEnabled();
			LogUtil.debug(TAG, "isSMSCaptureEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "isSMSCaptureEnabled" + "-end");
		return value;
	}

	@Override
	public boolean setWifiStatisticEnabled(boolean enable) {
		LogUtil.debug(TAG, "setWifiStatisticEnabled" + "-Begin " + "enable: " + enable);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.setWifiStatisticEnabled(enable);
			LogUtil.debug(TAG, "setWifiStatisticEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setWifiStatisticEnabled" + "-end");
		return value;
	}

	@Override
	public boolean setDataCallStatisticsEnabled(boolean status) {
		LogUtil.debug(TAG, "setDataCallStatisticsEnabled" + "-Begin " + "status: " + status);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.setDataCallStatisticsEnabled(status);
			LogUtil.debug(TAG, "setDataCallStatisticsEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setDataCallStatisticsEnabled" + "-end");
		return value;
	}

	@Override
	public boolean setDataUsageTimer(int seconds) {
		LogUtil.debug(TAG, "setDataUsageTimer" + "-Begin " + "seconds: " + seconds);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.setDataUsageTimer(seconds);
			LogUtil.debug(TAG, "setDataUsageTimer" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setDataUsageTimer" + "-end");
		return value;
	}

	@Override
	public boolean enableCallingCapture(boolean enable) {
		LogUtil.debug(TAG, "enableCallingCapture" + "-Begin " + "enable: " + enable);
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.enableCallingCapture(enable);
			LogUtil.debug(TAG, "enableCallingCapture" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "enableCallingCapture" + "-end");
		return value;
	}

	@Override
	public boolean clearCallingLog() {
		LogUtil.debug(TAG, "clearCallingLog" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.clearCallingLog();
			LogUtil.debug(TAG, "clearCallingLog" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "clearCallingLog" + "-end");
		return value;
	}

	@Override
	public boolean isCallingCaptureEnabled() {
		LogUtil.debug(TAG, "isCallingCaptureEnabled" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.isCallingCaptureEnabled();
			LogUtil.debug(TAG, "isCallingCaptureEnabled" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "isCallingCaptureEnabled" + "-end");
		return value;
	}

	@Override
	public boolean resetDataUsage() {
		LogUtil.debug(TAG, "resetDataUsage" + "-Begin");
		boolean value = false;

		AgentService mService = service.getAgentService();

		if (mService == null)
			return value;

		try {
			value = mService.resetDataUsage();
			LogUtil.debug(TAG, "resetDataUsage" + ": " + value);
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "resetDataUsage" + "-end");
		return value;
	}

}
