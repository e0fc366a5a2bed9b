package localauth;

import android.content.Context;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;

/**
 * Local authentication of the container SSO app (MCMLocalAuthService, started when the SSO app is
 * installed in the container). The SSO app authenticates against this agent through MCMAuthService,
 * which it accepts only while an MCM session exists (MCM_ENROLLMENT_SESSION_ID above 0); start
 * opens that session for a logged-in user who has none yet, as enrollment does.
 */
public final class LocalAuthManager {
    private static final String TAG = "LocalAuthManager";
    private static LocalAuthManager instance;

    private LocalAuthManager() {
    }

    public static synchronized LocalAuthManager getInstance() {
        if (instance == null) {
            instance = new LocalAuthManager();
        }
        return instance;
    }

    public void start(Context context) {
        long sessionId = PrefUtils.getLong("MCM_ENROLLMENT_SESSION_ID", -1L);
        if (sessionId > 0) {
            LogUtil.debug(TAG, "MCM session exists: " + sessionId);
        } else if (AppLockUtils.isLoggedIn()) {
            PrefUtils.setLong("MCM_ENROLLMENT_SESSION_ID", System.currentTimeMillis());
            LogUtil.info(TAG, "MCM session opened for the container SSO app");
        } else {
            LogUtil.info(TAG, "not logged in, no MCM session for the container SSO app");
        }
    }
}
