package app.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import app.log.LogUtil;

import com.telravio.directcontrol.IdentityApplication;

/**
 * Helpers for package and device-admin queries.
 */
public final class GenericUtil {
	
	/**
	 * Enroll type
	 *
	 */
	public static enum EnrollType{
		/**
		 * Enroll from Afw enrollment
		 */
		AfwEnroll,
		
		/**
		 * Enroll by starting App
		 */
		AppLaunch
	}

	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = IdentityApplication.getInstance()
				.getPackageManager();
		boolean installed = false;
		try {
			// Flags 0 request no extra detail; only whether the lookup throws matters.
			pm.getPackageInfo(packagename, 0);
			installed = true;
		} catch (NameNotFoundException e) {
			LogUtil.debug("GenericUtil", e.getMessage());
			installed = false;
		}

		return installed;
	}

	/**
	 * check whether given package is device admin
	 * 
	 * @param context
	 * @param packageName
	 * @param className
	 * @return true if the admin component is active
	 */
	public static boolean isDeviceAdminActive(Context context, String packageName, String className) {
		LogUtil.debug("GenericUtil", "hasDA-begin packageName: "
				+ packageName + " className: " + className);
		boolean result = false;
		ComponentName cpnDevAdm = new ComponentName(packageName, className);
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Matches the exact receiver component, so the package name alone is not enough; className
		// must name the admin receiver.
		boolean isActive = dpm.isAdminActive(cpnDevAdm);
		LogUtil.debug("GenericUtil", "isAdminActive: " + isActive);
		if (isActive) {
			result = true;
		}
		return result;
	}
	
	
}
