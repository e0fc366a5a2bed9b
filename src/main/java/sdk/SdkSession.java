package sdk;

import android.content.Context;

import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.sso.SsoAppRecords;

import java.util.Map;

/**
 * The SSO session of the device: which apps may use SSO (the allowed rows of the "sso_apps"
 * table) and when the SSO enrollment happened. The session expires after the longest
 * re-authentication interval of the allowed apps.
 */
public final class SdkSession {
    private static final SdkSession instance = new SdkSession();
    private long enrollmentTime;
    private long expiryTime;

    private SdkSession() {
    }

    public static SdkSession getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        enrollmentTime = PrefUtils.getLong("SSO_ENROLLMENT_TIME", 0);
        expiryTime = PrefUtils.getLong("SSO_SESSION_EXPIRY", 0);
    }

    public boolean isPackageAllowed(String packageName) {
        return DBAdapter.getInstance().getSsoApps().containsKey(packageName);
    }

    public synchronized void setEnrollmentTime(long time) {
        enrollmentTime = time;
    }

    /** Stores the enrollment time and the expiry that follows from the allowed apps. */
    public synchronized void syncEnrollment() {
        long reauthMinutes = 0;
        Map<String, SsoAppRecords.SsoApp> apps = DBAdapter.getInstance().getSsoApps();
        for (SsoAppRecords.SsoApp app : apps.values()) {
            reauthMinutes = Math.max(reauthMinutes, app.getReauthMinutes());
        }
        expiryTime = reauthMinutes > 0 ? enrollmentTime + reauthMinutes * 60 * 1000 : 0;
        PrefUtils.setLong("SSO_ENROLLMENT_TIME", enrollmentTime);
        PrefUtils.setLong("SSO_SESSION_EXPIRY", expiryTime);
    }

    /** 0 when the session does not expire. */
    public synchronized long getExpiryTime() {
        return expiryTime;
    }
}
