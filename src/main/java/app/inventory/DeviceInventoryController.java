package app.inventory;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy6.SamsungAgentManager;
import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.log.LogUtil;
import policy.CachedPolicyController;

/**
 * Device inventory policies, applied through the inventory manager on SAFE devices.
 */
public final class DeviceInventoryController extends CachedPolicyController {
	private final static String TAG = "DeviceInventoryController";

	/**
	 * Both values are recomputed by countCompliant. getCompliantCount returns nonCompliantCount.
	 */
	private int nonCompliantCount;
	private boolean policyExists;

	@Override
	protected int getTableId() {
		return 7;
	}

	@Override
	protected Map<String, Integer> getPolicyIndex(String namespace) {
		return PasscodeSettings.settingIdsByPackage.get(namespace);
	}

	/**
	 * Merges the first dictionary of content into the stored policies without pushing values to
	 * the device; loadPolicies does that later. Stored keys that are missing from the new set are
	 * reverted and dropped. Changed keys are marked unapplied.
	 */
	@Override
	public boolean apply(final NSDictionary content) {
		if (!isSupported()) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}

		LogUtil.debug(TAG, "saveDeviceInventoryPolicies-begin");
		NSObject[] objWrappers = ((NSArray) content
				.objectForKey("content")).getArray();
		// An empty array leaves the stored policies untouched and still returns true.
		if (objWrappers.length > 0) {
			NSDictionary wrapper = (NSDictionary) objWrappers[0];

			DBAdapter dbAdapter = DBAdapter.getInstance();
			List<SimplePolicy> oldPolicies = dbAdapter.getPolicyList(getTableId());
			List<SimplePolicy> newPolicies = parseDevicePolicies(wrapper);
			// An explicit Iterator is needed because entries are removed while iterating.
			Iterator<SimplePolicy> iterator = oldPolicies.iterator();
			while (iterator.hasNext()) {
				SimplePolicy oldPolicy = iterator.next();
				if (!consumeMatchingPolicy(oldPolicy, newPolicies)) {
					iterator.remove();
					applyPolicy(oldPolicy);
				}
			}

			// After the loop, newPolicies holds only keys that had no stored counterpart.
			oldPolicies.addAll(newPolicies);

			// The table is rewritten as a whole: delete first, then insert the merged list.
			dbAdapter.deleteProfiles(getTableId());
			dbAdapter.insertPolicies("profile", oldPolicies);
		}
		LogUtil.debug(TAG, "saveDeviceInventoryPolicies-end");
		return true;
	}

	@Override
	public void loadPolicies() {
		LogUtil.debug(TAG, "loadDeviceInventoryPolicies-begin");
		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			LogUtil.debug(TAG, "inventoryManager is null, probably it is a non-SAFE, return...");
			return;
		}

		DBAdapter dbAdapter = DBAdapter.getInstance();
		List<SimplePolicy> policies = dbAdapter.getPolicyList(getTableId());

		// This must run before the loop. It calls enableCallingCapture for key 702 each time and
		// resets policySupported, which the loop filters on.
		updatePhoneCallPolicies(policies);
		for (SimplePolicy policy : policies) {
			LogUtil.debug(TAG, policy.toString());
			if (!policy.policyResult && policy.policySupported) {
				switch (policy.policyKey) {
				case 704:
					// Boolean.valueOf yields false for anything but "true" in any case, including
					// an empty value.
					policy.policyResult = inventoryManager.setDataCallLoggingEnabled(Boolean
							.valueOf(policy.policyValue));
					LogUtil.debug(
							TAG,
							"setDataCallLoggingEnabled: "
									+ policy.policyResult);
					break;
				case 703:
					policy.policyResult = inventoryManager.setDataCallStatisticsEnabled(Boolean
							.valueOf(policy.policyValue));
					LogUtil.debug(
							TAG,
							"setDataCallStatisticsEnabled: "
									+ policy.policyResult);
					break;
				case 705:
					policy.policyResult = inventoryManager.enableSmsCapture(Boolean
							.valueOf(policy.policyValue));
					LogUtil.debug(TAG, "enableSMSCapture: " + policy.policyResult);
					break;
				case 701:
					// Integer.valueOf throws NumberFormatException for a non-numeric value,
					// including the empty string that parseDevicePolicies can store.
					policy.policyResult = inventoryManager.setDataUsageTimer(Integer
							.valueOf(policy.policyValue));
					LogUtil.debug(TAG, "setDataUsageTimer: " + policy.policyResult);
					break;
				case 700:
					policy.policyResult = inventoryManager.resetDataCallLog(policy.policyValue);
					LogUtil.debug(
							TAG,
							"resetDataCallLogging: "
									+ policy.policyResult);
					break;
				case 706:
					policy.policyResult = inventoryManager.setWifiStatisticEnabled(Boolean.valueOf(policy.policyValue));
					LogUtil.debug(TAG, "setWifiStatisticEnabled: " + policy.policyResult);
					break;
				// Key 702 lands here too, because updatePhoneCallPolicies already applied it.
				default:
					LogUtil.debug(TAG, "policy not found, policy=" + policy.policyKey
							+ ", value=" + policy.policyValue);
					break;
				}
			}
		}

		dbAdapter.insertPolicies("profile", policies);
		LogUtil.debug(TAG, "loadDeviceInventoryPolicies-end");
	}

	/**
	 * Removing from the list inside the for-each is safe only because the method returns right
	 * away. Continuing the loop would throw ConcurrentModificationException.
	 */
	private boolean consumeMatchingPolicy(SimplePolicy policy, List<SimplePolicy> policyList) {
		for (SimplePolicy match : policyList) {
			if (match.policyKey == policy.policyKey) {
				if (!match.policyValue.equalsIgnoreCase(policy.policyValue)) {
					// set value and mark for re-apply
					policy.policyValue = match.policyValue;
					policy.policyResult = false;
				}
				// mark match is consumed
				policyList.remove(match);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reverts one policy when it is removed. Flags are disabled and the timer is set to 3. Key 700
	 * has no revert and only logs.
	 */
	private void applyPolicy(SimplePolicy policy) {
		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			LogUtil.debug(TAG, "DeviceInventoryManager instance is null, return...");
			return;
		}

		switch (policy.policyKey) {
		case 704:
			LogUtil.debug(TAG,
					"setDataCallLoggingEnabled: " + inventoryManager.setDataCallLoggingEnabled(false));
			break;
		case 703:
			LogUtil.debug(
					TAG,
					"setDataCallStatisticsEnabled: "
							+ inventoryManager.setDataCallStatisticsEnabled(false));
			break;
		case 705:
			LogUtil.debug(TAG, "enableSMSCapture: " + inventoryManager.enableSmsCapture(false));
			break;
		case 702:
			LogUtil.debug(TAG, "enableCallingCapture: " + inventoryManager.enableCallingCapture(false));
			break;
		case 701:
			LogUtil.debug(TAG, "setDataUsageTimer: " + inventoryManager.setDataUsageTimer(3));
			break;
		case 706:
			LogUtil.debug(TAG, "setWifiStatisticEnabled: " + inventoryManager.setWifiStatisticEnabled(false));
			break;
		default:
			LogUtil.debug(TAG, "policy not found, policy=" + policy.policyKey + ", value="
					+ policy.policyValue);
			break;
		}
	}

	/**
	 * Relies on the factory returning a manager, which loadPolicies checked just before calling
	 * this.
	 */
	private void updatePhoneCallPolicies(final List<SimplePolicy> policies) {
		LogUtil.debug(TAG, "isSupportPhoneCall-->Begin");
			TelephonyManager manager = (TelephonyManager) IdentityApplication
					.getInstance().getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			boolean supportPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			LogUtil.debug(TAG, "supportPhone=" + supportPhone);

			InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
			for (SimplePolicy object : policies) {
				// every policy counts as supported by default
				object.policySupported = true;

				switch (object.policyKey) {
				case 702:

					object.policyResult = inventoryManager.enableCallingCapture(Boolean.valueOf(object.policyValue));
					LogUtil.debug(TAG, "object.mPolicySetResult=" + object.policyResult);

					// calling capture is unsupported when it failed on a device without phone
					object.policySupported = object.policyResult || supportPhone;
					break;
				default:
					break;
				}

			}

		LogUtil.debug(TAG, "isSupportPhoneCall-->End");
	}

	/**
	 * Creates one unapplied, supported SimplePolicy for each known setting name present in
	 * wrapper. Ids outside the switch are still added, with an empty value.
	 */
	private List<SimplePolicy> parseDevicePolicies(NSDictionary wrapper) {

		LogUtil.debug(TAG, "getDeviceInventoryPolicies-begin");
		List<SimplePolicy> policies = new ArrayList<SimplePolicy>();
		Set<Map.Entry<Integer, String>> labels = PasscodeSettings.getIdToNameMap().entrySet();
		StringBuilder temp = new StringBuilder();

		for (Map.Entry<Integer, String> entry : labels) {
			if (wrapper.objectForKey(entry.getValue()) != null) {

				NSObject value = wrapper.objectForKey(entry.getValue());
				// The builder is reused across entries, so it must be emptied first.
				temp.setLength(0);

				switch (entry.getKey()) {
				case 704:
				case 703:
				case 702:
				case 705:
				case 701:
				case 700:
				case 706:
					// simple key-value pair, easy case, just get it
					if (value != null) {
						temp.append(value.toString());
					}
					break;
				default:
					LogUtil.debug(TAG, "entry.getKey() is unknown: " + entry.getKey());
					break;
				}

				SimplePolicy object = new SimplePolicy(entry.getKey(),
						getTableId(), temp.toString(), false, true);
				LogUtil.debug(TAG, object.toString());
				policies.add(object);
			}
		}

		LogUtil.debug(TAG, "getDeviceInventoryPolicies-end");
		return policies;
	}

	/**
	 * Get device policies from DB and reset them.
	 */
	@Override
	public void reset() {
		applyRemovals("com.telravio.mobile.deviceinventory.safe");
	}

	@Override
	public void applyRemovals(String profileIdentifier) {
		LogUtil.debug(TAG, "resetDeviceInventoryPolicy--->Begin");
		// On devices where isSafeDevice() is false, stored rows are neither reverted nor deleted.
		if (SamsungAgentManager.getInstance().isSafeDevice()) {
			DBAdapter dbAdapter = DBAdapter.getInstance();
			List<SimplePolicy> policies = dbAdapter.getPolicyList(getTableId()) ;
			for (SimplePolicy policy : policies) {
				applyPolicy(policy);
			}
			// delete all device policies
			dbAdapter.deleteProfiles(getTableId());
		}
		LogUtil.debug(TAG, "resetDeviceInventoryPolicy--->End");
	}

	@Override
	public void countCompliant() {
		LogUtil.info(TAG, "checkPolicyCompliance-begin");
		this.policyExists = false;
		this.nonCompliantCount = 0;
		if (SamsungAgentManager.getInstance().isSafeDevice()) {
			List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(getTableId());
			if (policies.size() > 0) {
				this.policyExists = true;
				for (SimplePolicy policy : policies) {
					if (!policy.policyResult && policy.policySupported) {
						nonCompliantCount++;
					}
				}
			}
		}
		LogUtil.info(TAG, "mDoesPolicyExist: " + this.policyExists + " mNonCompliantPolicyNumber: "
				+ this.nonCompliantCount);
	}

	@Override
	public boolean hasPolicies() {
		return policyExists;
	}

	@Override
	public int getCompliantCount() {
		// Returns the count of non-compliant policies.
		return nonCompliantCount;
	}

	@Override
	public JSONObject evaluatePolicy(NSObject jsonObject, String toDeviceNumber)
			throws JSONException {
		return evaluate(jsonObject, toDeviceNumber);
	}


	/**
	 * Whether the SD card is available
	 * 
	 * @return true if the manager reports free space or the saved status is set
	 */
	public static boolean isSdCardAvailable() {
		// Must be called only when isSafeDevice() is true, because the factory returns null
		// otherwise and this call would throw. The method returns true if the reported space is
		// not -1 or if the saved "SDCRARD_STATUS" flag is set.
		boolean bOK = false;

		long availableSize = InventoryManagerFactory.getInventoryManager().getSdCardAvailableSpace();
		boolean sdCardStatus = PrefUtils.getBoolean("SDCRARD_STATUS", false);
		LogUtil.debug(TAG, "isSDCardAvaiable: " + availableSize + " status " + sdCardStatus);

		if (availableSize != -1 || sdCardStatus) {
			bOK = true;
		}
		return bOK;
	}

	/**
	 * This getter and the ones below return 0 or false when the factory yields no manager.
	 */
	public long getBytesReceivedNetwork() {
		LogUtil.debug(TAG, " getBytesReceivedNetwork");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getBytesReceivedNetwork();
	}

	public long getBytesReceivedWifi() {
		LogUtil.debug(TAG, " getBytesReceivedWiFi");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getBytesReceivedWifi();
	}

	public long getBytesSentNetwork() {
		LogUtil.debug(TAG, " getBytesSentNetwork");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getBytesSentNetwork();
	}

	public long getBytesSentWifi() {
		LogUtil.debug(TAG, " getBytesSentWiFi");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getBytesSentWifi();
	}

	public boolean getDataCallLoggingEnabled() {
		LogUtil.debug(TAG, " getDataCallLoggingEnabled");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return false;
		}
		return inventoryManager.isDataCallLoggingEnabled();
	}

	public int getMissedCallsCount() {
		LogUtil.debug(TAG, " getMissedCallsCount");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getMissedCallsCount();
	}

	public int getSuccessCallsCount() {
		LogUtil.debug(TAG, " getSuccessCallsCount");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return 0;
		}
		return inventoryManager.getSuccessCallsCount();
	}

	public boolean getWifiStatisticEnabled() {
		LogUtil.debug(TAG, " getWifiStatisticEnabled");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return false;
		}
		return inventoryManager.isWifiStatisticEnabled();
	}

	public boolean isCallingCaptureEnabled() {
		LogUtil.debug(TAG, "isCallingCaptureEnabled");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return false;
		}
		return inventoryManager.isCallingCaptureEnabled();
	}

	public boolean isSmsCaptureEnabled() {
		LogUtil.debug(TAG, "isSMSCaptureEnabled");

		InventoryManager inventoryManager = InventoryManagerFactory.getInventoryManager();
		if (inventoryManager == null) {
			return false;
		}
		return inventoryManager.isSmsCaptureEnabled();
	}

	public boolean clearCallingLog() {
		LogUtil.debug(TAG, "clearCallingLog-begin");

		// Like the clear and reset methods below, this has no null check and requires a SAFE
		// device.
		boolean result = InventoryManagerFactory.getInventoryManager().clearCallingLog();

		LogUtil.debug(TAG, "clearCallingLog-end result: " + result);
		return result;
	}

	public boolean clearSmsLog() {
		LogUtil.debug(TAG, "clearSMSLog-begin");
		boolean result = InventoryManagerFactory.getInventoryManager().clearSmsLog();

		LogUtil.debug(TAG, "clearSMSLog-end result: " + result);
		return result;
	}

	public boolean resetCallsCount() {
		LogUtil.debug(TAG, "resetCallsCount-begin");
		boolean result = InventoryManagerFactory.getInventoryManager().resetCallsCount();

		LogUtil.debug(TAG, "resetCallsCount-end result: " + result);
		return result;
	}

	public boolean resetDataCallLog(String packageName) {
		LogUtil.debug(TAG, "resetDataCallLog-begin");

		boolean result = InventoryManagerFactory.getInventoryManager().resetDataCallLog(packageName);

		LogUtil.debug(TAG, "resetDataCallLog-end result: " + result);
		return result;
	}

	public boolean resetDataUsage() {
		LogUtil.debug(TAG, "resetDataUsage-begin");
		boolean result = InventoryManagerFactory.getInventoryManager().resetDataUsage();

		LogUtil.debug(TAG, "resetDataUsage-end result: " + result);
		return result;
	}
}
