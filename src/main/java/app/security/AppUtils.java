/*
 * Static helpers for package and server settings. They Base64-encode UTF-8 text, hash a package's
 * first signing certificate with SHA-512, read version codes and normalise this app's version name
 * to dotted digits. They also compare the stored cloud version with fixed thresholds, check Play
 * Services availability and test whether a URL contains the stored login or pod URL. Lookup
 * failures return fallbacks instead of throwing: an empty hash, -1 or 99.99.999.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.log.LogUtil;
import app.prefs.PrefUtils;

public final class AppUtils {
    private final static String TAG = "AppUtils";
    public static String SUPPORT_VERSION_16_9 = "16.9";
    public static String SUPPORT_VERSION_16_11 = "16.11";
    public static String SUPPORT_VERSION_17_5 = "17.5";
    public static String SUPPORT_VERSION_17_7 = "17.7";
    public static String SUPPORT_VERSION_18_2 = "18.2";
    private static Charset charset = StandardCharsets.UTF_8;


    /**
     * NO_WRAP keeps the output on one line with no trailing newline; a null text throws
     * NullPointerException.
     */
    public static String encodeBase64(final String text) {
        final byte[] byteRequestLine = text.getBytes(charset);
        return Base64.encodeToString(byteRequestLine, Base64.NO_WRAP);
    }

    /**
     * Only the first signature is hashed; an unknown package gives an empty string after a logged
     * warning.
     */
    public static String getSignatureHash(Context context, String packageName) {
        String signature = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (null != packageInfo){
                signature = HashUtils.sha512(packageInfo.signatures[0].toByteArray());
            }
        }catch (PackageManager.NameNotFoundException  e){
            LogUtil.warnWithCause(TAG,e.getMessage(),e);
        }
        return signature;
    }

    public static int getVersionCode(Context context, String packageName) {
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (null != packageInfo){
                versionCode = packageInfo.versionCode;
            }
        }catch (PackageManager.NameNotFoundException  e){
            LogUtil.warnWithCause(TAG,e.getMessage(),e);
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "99.99.999";
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (null != packageInfo && null != packageInfo.versionName){
                String[] firmwareVersion = packageInfo.versionName.split("[.()]");
                versionName = "";
                if (null != firmwareVersion) {
                    int length = firmwareVersion.length;
                    for (int i = 0; i < length; i++) {
                        String temp = firmwareVersion[i].trim();
                        if (!TextUtils.isDigitsOnly(temp)) {
                            versionName = "99.99.999";
                            break;
                        }
                        versionName = i == 0 ? versionName + temp : versionName + "." + temp;
                    }
                }
            }
        }catch (PackageManager.NameNotFoundException  e){
            LogUtil.error(TAG,e.getMessage());
        }
        return versionName;
    }




    /**
     * Check if it's supported 16_11 or newer
     */
    public static boolean isSupportedVersion16_11() {
        return isCloudVersion(SUPPORT_VERSION_16_11);
    }

    /**
     * Check if it's supported 16_9 or newer
     */
    public static boolean isSupportedVersion16_9() {
        return isCloudVersion(SUPPORT_VERSION_16_9);
    }

    /**
     * Check if it is V17.5 or newer
     *
     * @return true if supported
     */
    public static boolean isSupportedVersion17_5() {
        return isCloudVersion(SUPPORT_VERSION_17_5);
    }

    /**
     * Check if it is V17.7 or newer
     *
     * @return true if supported
     */
    public static boolean isSupportedVersion17_7() {
        return isCloudVersion(SUPPORT_VERSION_17_7);
    }

    /**
     * Check if it is V18.2 or newer
     *
     * @return true if supported
     */
    public static boolean isSupportedVersion18_2() {
        return isCloudVersion(SUPPORT_VERSION_18_2);
    }

    /**
     * Check if the stored cloud version is ready with the given support version.
     */
    private static boolean isCloudVersion(String supportVersion) {
        // Reads pref_cloud_version, which is empty when never stored, and compares it with the
        // threshold through DeviceUtils.isVersionAtLeast; each isSupportedVersion method is this
        // call with its own constant.
        return DeviceUtils.isVersionAtLeast(PrefUtils.getString("pref_cloud_version", ""), supportVersion);
    }


    /**
     * Checks to see if the google play service is available.
     */
    public static boolean isGooglePlayServicesAvailable2(Context context) {
        final int resultCode = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(context);

        // Any result code other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Matches by substring, not prefix or equality, first against LOGINURL and then POD_URL. An
     * unset or empty stored value is skipped, since an empty string would be contained in every
     * URL.
     */
    public static boolean isLoginUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String loginUrl = PrefUtils.getString("LOGINURL", "");
        if (!TextUtils.isEmpty(loginUrl) && url.contains(loginUrl)) {
            return true;
        }
        String podUrl = PrefUtils.getString("POD_URL", "");
        if (!TextUtils.isEmpty(podUrl) && url.contains(podUrl)) {
            return true;
        }
        return false;
    }
}
