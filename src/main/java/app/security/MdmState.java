/*
 * Reads two MDM preference flags, each defaulting to true, and derives whether they disagree or
 * whether only the cloud flag is set.
 */
package app.security;

import app.prefs.PrefUtils;

public final class MdmState {
	/*for mdm */
	public static boolean isAppAsMdm() {
		return PrefUtils.getBoolean("PREF_TELRAVIO_AS_MDM", true);
	}

	public static boolean isAppAsMdmCloud() {
		return PrefUtils.getBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", true);
	}

	public static boolean hasMdmModeMismatch() {
		return isAppAsMdm() != isAppAsMdmCloud();
	}

	public static boolean isCloudMdmOnly() {
		return !isAppAsMdm() && isAppAsMdmCloud();
	}
}
