package app.license;

import app.prefs.PrefUtils;

/**
 * Utility methods for the stored license entitlement flags.
 */
public final class LicenseStore {
	/**
	 * These key strings name already stored values, so renaming one makes previously saved flags
	 * unreadable.
	 */
	private static final String PREF_AFW_HAS_ENTITLEMENT = "pref_afw_has_afw_entitlement";
	private static final String PREF_IS_KNOX_LICENSED = "IS_KNOX_LICENSED";
	private static final String PREF_IS_SAFE_LICENSED = "IS_SAFE_LICENSED";

	public static void setAfwEntitled(boolean entitlement) {
		PrefUtils.setBoolean(PREF_AFW_HAS_ENTITLEMENT, entitlement);
	}

	/**
	 * Returns whether the AFW entitlement flag is set
	 */
	public static boolean isAfwEntitled() {
		// Each getter passes true as the second argument to getBoolean2, and each setter
		// overwrites the value under the same key.
		return PrefUtils.getBoolean2(PREF_AFW_HAS_ENTITLEMENT, true);
	}

	/**
	 * Returns whether the Knox license flag is set
	 */
	public static boolean isKnoxLicensed() {
		return PrefUtils.getBoolean2(PREF_IS_KNOX_LICENSED, true);
	}

	public static void setKnoxLicensed(boolean isLicensed) {
		PrefUtils.setBoolean(PREF_IS_KNOX_LICENSED, isLicensed);
	}

	/**
	 * Returns whether the SAFE license flag is set
	 */
	public static boolean isSafeLicensed() {
		return PrefUtils.getBoolean2(PREF_IS_SAFE_LICENSED, true);
	}

	public static void setSafeLicensed(boolean isLicensed) {
		PrefUtils.setBoolean(PREF_IS_SAFE_LICENSED, isLicensed);
	}
}
