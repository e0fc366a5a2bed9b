/*
 * Answers build and device questions through static methods. The build checks return values fixed
 * in the code. The device checks pass the application instance, or a caller's Context, to
 * SdkReleaseManager and return its answer.
 */
package app.policy6;

import android.content.Context;

import com.telravio.directcontrol.IdentityApplication;

import identity.sdk.SdkReleaseManager;

public final class BuildInfo {

    public static boolean isProduction() {
        final String build = "";
        final String buildLowercase = build.toLowerCase();
        return -1 != buildLowercase.indexOf("production");
    }

    public static boolean isTestBuild() {
        // Always false, whatever the runtime state.
        return false;
    }

    public static boolean isDebugBuild() {
        // Always false, the same as isTestBuild.
        return false;
    }

    public static String getBuildName() {
        return ("".trim().equals("")) ? "Trunk" : "";
    }

    public static boolean isDeviceSecure() {
        // Uses the application singleton's instance as the Context, then follows the same path as
        // isDeviceSecureFor.
        return isDeviceSecureFor(IdentityApplication.getInstance());
    }

    /**
     * The result comes solely from SdkReleaseManager.isEmmPackage.
     */
    public static boolean isDeviceSecureFor(Context context) {
        return SdkReleaseManager.isEmmPackage(context);
    }

    public static boolean isDeviceManaged() {
        return SdkReleaseManager.isSsoPackage(IdentityApplication.getInstance());
    }

    public static boolean isSecureDevice() {
        // Takes no Context, unlike the other device checks. It reads only SdkReleaseManager's
        // static mode.
        return SdkReleaseManager.isLegacyMode();

    }

    public static boolean isAdminActiveDefault() {
        // Passes the application singleton as the Context to isAdminActive.
        return isAdminActive(IdentityApplication.getInstance());
    }

    /**
     * The result comes solely from SdkReleaseManager.isAlternateMdmPackage.
     */
    public static boolean isAdminActive(final Context context) {
        return SdkReleaseManager.isAlternateMdmPackage(context);
    }

    /**
     * The result comes solely from SdkReleaseManager.isMdmPackage.
     */
    public static boolean isEncrypted(final Context context) {
        return SdkReleaseManager.isMdmPackage(context);
    }
}
