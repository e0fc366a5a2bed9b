/*
 * Reads the device's Google services android_id from the gservices content provider and returns it
 * as hex. When the id is not yet available, a background thread with its own Looper registers this
 * observer on that provider. onChange re-reads the id, and once one is found it unregisters, quits
 * the looper, and saves the id in preferences, triggering an AFW info report if it differs from
 * the stored one. observerInstance and registrationThread are shared statics checked in the
 * synchronized startRegistration.
 */
package afw;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.reporting.ReportingManager;

import app.log.LogUtil;
import app.prefs.PrefUtils;

import org.apache.commons.lang3.StringUtils;

public class AfwIdObserver extends ContentObserver {

	// The queried code string after observation to get device id
	private static final String ANDROID_ID_GSERVICE_KEY = "android_id";
	private static final String AFW_ID = "pref_afw_device_id";
	private static final String GSERVICE_URI="content://com.google.android.gsf.gservices";
	private static final String TAG = "AfwIdObserver";
	private static AfwIdObserver observerInstance = null;
	private static Thread registrationThread = null;
	public AfwIdObserver(Handler handler) {
		super(handler);
	}

	public static String getAfwProfileId(Context context) {
		LogUtil.info(TAG, "getAfwProfileId entered:");
		String afwIdString = "";
		String[] AFW_PROFILE_ID_PROJECTION = { ANDROID_ID_GSERVICE_KEY };
		Uri uri = Uri.parse( GSERVICE_URI );
		// The key is passed in the selection-arguments slot; the value is read from the second
		// column, hence the column count check below.
		Cursor cursor = context.getContentResolver().query(uri, null, null, AFW_PROFILE_ID_PROJECTION, null);
		if ((cursor == null) || (!cursor.moveToFirst()) || (cursor.getColumnCount() < 2)) {
			// On this early return the cursor is closed here, since the finally block below covers
			// only the try.
			if (cursor != null)
				cursor.close();
			startRegistration();
			LogUtil.error(TAG, "Error obtaining AFW device id, issue with data format");
			return null;
	    }

		try {
			afwIdString = cursor.getString(1);
			LogUtil.info(TAG, "Afw id string format " + afwIdString);
			// An empty value or "0" means there is no id yet, so observation starts and null is
			// returned.
			if ((StringUtils.isEmpty(afwIdString)) || StringUtils.equals(afwIdString, "0"))  {
				startRegistration();
				LogUtil.info(TAG, "Returns null"); 
				return null;
			}
			// The decimal id is returned as lowercase hex, e.g. "12345" becomes "3039"; a
			// non-numeric value is caught below and gives null.
			String afwIdHex = Long.toHexString( Long.parseLong(afwIdString) );
			LogUtil.info(TAG, "getAfwProfileId:" + afwIdHex);
			return afwIdHex;
		} catch (NumberFormatException ex) {
			LogUtil.errorWithCause(TAG, "Error obtaining AFW device id, number format exception ", ex);
			return null;
		}
		finally {
			if (!cursor.isClosed())
				cursor.close();
		}
	}
	
	private static void registerObserverLooper() {
	   
	    // The Handler created below binds to this thread's Looper, so onChange runs on this thread
	    // and loop() blocks until stopObserving quits it.
	    Looper.prepare();
	    LogUtil.info(TAG, "registerToAfwDeviceChange");
	    Context context = IdentityApplication.getInstance();

	    observerInstance = new AfwIdObserver(new Handler());
	    context.getContentResolver().registerContentObserver(Uri.parse(GSERVICE_URI), false, observerInstance);
	    Looper.loop();
	    LogUtil.debug(TAG, "Exit looper");
	    // Cleared after the loop ends so a later startRegistration can start a new thread.
	    observerInstance = null;
	}
	
	private static synchronized void startRegistration() {
		// Returns early while an observer is registered or the thread is still starting, so only
		// one registration thread runs at a time.
		if(observerInstance != null || (registrationThread != null && registrationThread.isAlive())) {
			LogUtil.info(TAG, "registration already exists");
			return;
		}
		registrationThread = new Thread(() -> {registerObserverLooper();});
		registrationThread.start();
	}

	private static void stopObserving() {
		LogUtil.info(TAG, "unregisterToAfwDeviceChange");
	    if(observerInstance != null) {
	    	IdentityApplication.getInstance().getContentResolver().unregisterContentObserver(observerInstance);
	    	
	    }
	    // Quits the calling thread's Looper; called from onChange on the registration thread, this
	    // ends the loop in registerObserverLooper.
	    Looper.myLooper().quit();
	}
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		LogUtil.info(TAG, "onChange afw id change called");
		String afwId = AfwIdObserver.getAfwProfileId(IdentityApplication.getInstance());
		if (StringUtils.isEmpty(afwId))
			return;
		stopObserving();
		String oldId = PrefUtils.getString(AFW_ID, null);
		LogUtil.info(TAG, "AFW device id changed call back:" + afwId + ":" + oldId);
		// Storing and reporting happen only when the new id differs from the saved one, so an
		// unchanged id triggers no report.
		if (StringUtils.isNotEmpty(afwId) && !StringUtils.equals(afwId, oldId)) {
			PrefUtils.setString(AFW_ID, afwId);
			ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.AFW_INFO_ONLY);
		}
	}
}
