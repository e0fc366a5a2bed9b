/*
 * Optionally stores a status message under "ESMESSAGE", then sends a broadcast with no extras
 * inside the app, so listeners can refresh enrollment or unenrollment state.
 */
package app.enrollment;

import android.content.Intent;

import app.log.LogUtil;
import app.policy6.KeyValueStore;

import com.telravio.directcontrol.IdentityApplication;

public final class EnrollmentUtils {

	public static void broadcastEnrollment(String message) {
		// A null message keeps the stored one, but the broadcast is still sent.
		if(message != null) {
			LogUtil.info("EnrollUtils", "Update enrollment msg: " + message);
			KeyValueStore.put("ESMESSAGE", message);
		}
		IdentityApplication app = IdentityApplication.getInstance();
		Intent intent = new Intent("ACTION_ENROLLMENT_UPDATE");
		// LocalBroadcastManager delivers only to receivers registered in this process.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}

	public static void broadcastUnenrollment(String message) {
		if(message != null) {
			LogUtil.info("EnrollUtils", "Update unenrollment msg: " + message);
			KeyValueStore.put("ESMESSAGE", message);
		}
		IdentityApplication app = IdentityApplication.getInstance();
		Intent intent = new Intent("ACTION_UNENROLLMENT");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}

}
