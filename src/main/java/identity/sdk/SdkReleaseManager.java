/*
 * Classifies the running build by comparing the application package name with fixed names, and by
 * a flavor audience string set from outside. isInternalBuild is true for the QA flavor, the
 * internal MDM package, or legacy mode. isLegacyMode always returns false, so only the first two
 * count. setFlavorAudience must run before isQaBuild or isInternalBuild, because both read the
 * static field directly.
 */
package identity.sdk;

import android.content.Context;

import app.log.LogUtil;

public final class SdkReleaseManager {

  private static String flavorAudience;


  /**
   * Every package check compares exactly and case-sensitively against this name.
   */
  private static String packageNameOf(Context context) {
    return context.getPackageName();
  }

  public static boolean isSsoPackage(Context context) {
    String packageName = packageNameOf(context);
    return packageName.equals("com.avg.cloudcare.sso");
  }

  public static boolean isMdmPackage(Context context) {
    String packageName = packageNameOf(context);
    return packageName.equals("com.telravio.mdm.samsung");
  }

  public static boolean isLegacyMode() {
    return false;
  }


  public static boolean isAlternateMdmPackage(Context context) {
    String packageName = packageNameOf(context);
    return packageName.equals("com.idaptive.mdm");
  }


  public static boolean isInternalMdmPackage(Context context) {
    String packageName = packageNameOf(context);
    return packageName.equals("com.telravio.mdm.samsung.internal");
  }

  public static boolean isInternalBuild(Context context) {
    return isQaBuild() || isInternalMdmPackage(context) || isLegacyMode();
  }

  public static boolean isQaBuild() {
    // Case-insensitive, so "QA" and "qa" both match.
    return flavorAudience.equalsIgnoreCase("qa");
  }


  public static boolean isEmmPackage(Context context) {
    String packageName = packageNameOf(context);
    return packageName.equals("com.samsung.knoxemm.mdm");
  }

  public static void setFlavorAudience(String flavorAudience) {
    LogUtil.debug("SDKReleaseManager", " flavor_audience is " + flavorAudience);
    SdkReleaseManager.flavorAudience = flavorAudience;
  }
}
