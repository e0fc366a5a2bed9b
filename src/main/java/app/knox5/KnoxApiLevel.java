package app.knox5;

import com.samsung.android.knox.EnterpriseDeviceManager;

import app.log.LogUtil;

/**
 * This class is used to determine the API level of Samsung android device.
 *
 */
public final class KnoxApiLevel {

	/** The TAG. */
	private static final String TAG = "c";
	/** The cached api level. */
	private static int cachedApiLevel = -1;
	/** The current min api level. */
	private static int minApiLevel = 5;

	/**
	 * Gets the knox api level.
	 *
	 * @return the knox api level
	 */
	public static int getKnoxApiLevel() {
		// -1 means "not yet computed"; once set, a value of 0 or more is kept for the life of the
		// process and never computed again.
		if (cachedApiLevel <= -1) {
			try {
				cachedApiLevel = EnterpriseDeviceManager.getAPILevel();
			} catch (Exception e) {
				LogUtil.debugWithCause(TAG, "getKnoxApiLevel", e);
				cachedApiLevel = 0;
			} catch (NoSuchMethodError e) {
				// NoSuchMethodError is an Error, not an Exception, so the clause above never
				// catches it and it needs its own.
				LogUtil.debug(TAG, "getKnoxApiLevel" + e.getMessage());
				cachedApiLevel = 0;
			}
		}
		return cachedApiLevel;
	}

	/**
	 * Check if knox api level below min api level
	 *
	 * @return the boolean
	 */
	public static boolean isBelowMinApiLevel() {
		// Exact complement of isApiLevelAtLeastMinApi; both compare with minApiLevel, which starts
		// at 5.
		return getKnoxApiLevel() < minApiLevel;
	}

	/**
	 * Checks if is api level below6.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelBelow6() {
		// The Below and AtLeast checks for one number, such as 6, are exact complements, and each
		// reads the cached level.
		return getKnoxApiLevel() < 6;
	}

	/**
	 * Checks if is api level at least6.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast6() {
		return getKnoxApiLevel() >= 6;
	}

	/**
	 * Checks if is api level at least9.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast9() {
		return getKnoxApiLevel() >= 9;
	}

	/**
	 * Checks if is api level at least10.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast10() {
		return getKnoxApiLevel() >= 10;
	}

	/**
	 * Checks if is api level exactly11.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelExactly11() {
		// The "Exactly" checks use equality, so a higher level does not match.
		return getKnoxApiLevel() == 11;
	}

	/**
	 * Checks if is api level below11.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelBelow11() {
		return getKnoxApiLevel() < 11;
	}

	/**
	 * Checks if is api level at most11.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtMost11() {
		return getKnoxApiLevel() <= 11;
	}

	/**
	 * Checks if is api level at least11.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast11() {
		return getKnoxApiLevel() >= 11;
	}

	/**
	 * Checks if is api level above11.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAbove11() {
		return getKnoxApiLevel() > 11;
	}

	/**
	 * Checks if is api level at least12.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast12() {
		return getKnoxApiLevel() >= 12;
	}

	/**
	 * Checks if is api level at least13.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast13() {
		return getKnoxApiLevel() >= 13;
	}

	/**
	 * Checks if is api level at least14.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast14() {
		return getKnoxApiLevel() >= 14;
	}

	/**
	 * Checks if is api level at least15.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast15() {
		return getKnoxApiLevel() >= 15;
	}

	/**
	 * Checks if is api level below17.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelBelow17() {
		return getKnoxApiLevel() < 17;
	}

	/**
	 * Checks if is api level at least17.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast17() {
		return getKnoxApiLevel() >= 17;
	}

	/**
	 * Checks if is api level at least19.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast19() {
		return getKnoxApiLevel() >= 19;
	}

	/**
	 * Checks if is api level at least20.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast20() {
		return getKnoxApiLevel() >= 20;
	}

	/**
	 * Checks if is api level exactly24.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelExactly24() {
		return getKnoxApiLevel() == 24;
	}

	/**
	 * Checks if is api level below24.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelBelow24() {
		return getKnoxApiLevel() < 24;
	}

	/**
	 * Checks if a Knox licence can be deactivated: KnoxEnterpriseLicenseManager.deActivateLicense came with
	 * Knox SDK 2.7 (API level 20).
	 *
	 * @return the boolean
	 */
	public static boolean isDeactivationSupported() {
		return isApiLevelAtLeast20();
	}

	/**
	 * Checks if is api level at least24.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeast24() {
		return getKnoxApiLevel() >= 24;
	}

	/**
	 * Checks if is api level at least current min api level defined.
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelAtLeastMinApi() {
		return getKnoxApiLevel() >= minApiLevel;
	}

	/**
	 * Checks if is api level exactly current min api level
	 *
	 * @return the boolean
	 */
	public static boolean isApiLevelExactlyMinApi() {
		// True only when the level equals minApiLevel, 5 as initialised.
		return getKnoxApiLevel() == minApiLevel;
	}

	/** Generic VPN profiles (getGenericVpnPolicy), as DeviceGenericVpnPolicy gates them: API 9 and up. */
	public static boolean supportsGenericVpn() {
		return isApiLevelAtLeast9();
	}

	/** The premium ("profile") VPN policy 825 of PremiumVpnPolicyManager needs a Knox device. */
	public static boolean supportsProfileVpn() {
		return isApiLevelAtLeastMinApi();
	}

	/** Its per-policy result comes from the generic VPN framework: API 9 and up. */
	public static boolean supportsProfileVpnResult() {
		return isApiLevelAtLeast9();
	}
}
