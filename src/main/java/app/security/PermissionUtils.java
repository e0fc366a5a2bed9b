/*
 * Wraps Android runtime permission checks and requests. The has* methods go through
 * hasAllPermissions, which needs every listed permission granted. isPermissionGranted reads the
 * result arrays delivered after requestPermissions. shouldShowRationale asks the system only about
 * permissions not yet granted.
 */
package app.security;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String targetPermission) {
        int permissionNumber = permissions.length;
        int resultNumber = grantResults.length;
        // The permission and result arrays must line up index by index. If their lengths differ,
        // false is returned without looking at either.
        if (permissionNumber == resultNumber) {
            for (int i = 0; i < permissionNumber; i++) {
                // The first matching entry decides, and a permission absent from the request also
                // yields false. For example, permissions [CAMERA, GET_ACCOUNTS] with results
                // [GRANTED, DENIED] and target GET_ACCOUNTS returns false.
                if (StringUtils.equals(permissions[i], targetPermission)) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        } else {
            LogUtil.warn(TAG, "permissionNumber " + permissionNumber + " resultNumber " + resultNumber + " not the same");
        }
        return false;
    }

    public static boolean hasGetAccountsPermission(Context context) {
        return hasAllPermissions(context, Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasAllPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasAllPermissions(Context context, String... permissions) {
        // A null or empty list counts as all granted. The loop stops at the first permission that
        // is not granted.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        // Up to Android 10 only READ_PHONE_STATE is required; later versions also need
        // READ_PHONE_NUMBERS.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return hasAllPermissions(context, Manifest.permission.READ_PHONE_STATE);
        } else {
            return hasAllPermissions(context, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return hasAllPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity, int permissionRequestCode, String... permissions) {
        // A null list skips the request, so no result arrives for that request code.
        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
        }
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        if (permission != null) {
            // A permission that is already granted never needs a rationale, so the system is asked
            // only about denied ones.
            if (hasAllPermissions(activity, permission) == false) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        return false;
    }
}
