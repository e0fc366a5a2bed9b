/*
 * Finds the device-admin component this app should use by scanning the DevicePolicyManager's list
 * of active admins.
 */
package app.log;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import com.telravio.directcontrol.DAReceiver;

public final class DeviceAdminUtils {
    /**
     * Returns this package's active admin if one exists. Otherwise it falls back to
     * DAReceiver, whether or not that receiver is active.
     */
    public static ComponentName getActiveAdmin(Context context) {
        Log.d("DAUtils", "getActiveDA-begin");
        // getActiveAdmins may return null when no admin is active, and the null check then goes
        // straight to the fallback.
        List activeAdmins = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();
        if (activeAdmins != null) {
            Iterator it = activeAdmins.iterator();
            while (it.hasNext()) {
                ComponentName componentName = (ComponentName) it.next();
                // Only the package name is compared, so the first active admin from this package
                // wins whatever its class. The result is rebuilt against the given context with
                // that class name.
                if (componentName.getPackageName().equals(context.getPackageName())) {
                    Log.d("DAUtils", "find an activated admin with same package " + componentName.getClassName());
                    return new ComponentName(context, componentName.getClassName());
                }
            }
        }
        Log.d("DAUtils", "Can't find an activated admin with current package");
        return new ComponentName(context, DAReceiver.class);
    }
}
