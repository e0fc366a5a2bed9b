package sso;

import app.database.DBAdapter;
import app.prefs.PrefUtils;

/**
 * The SSO policy's state on this device: the apps allowed to use SSO (the "sso_apps" rows that
 * SdkSession reads) and the flag that the SSO service is set up.
 */
public final class SsoPolicy {
    private static SsoPolicy instance;

    private SsoPolicy() {
    }

    public static synchronized SsoPolicy getInstance() {
        if (instance == null) {
            instance = new SsoPolicy();
        }
        return instance;
    }

    /**
     * Forgets the SSO apps and marks the SSO service as not set up.
     */
    public void reset() {
        DBAdapter.getInstance().deleteAll("sso_apps");
        PrefUtils.setBoolean("pref_sso_service_setup", false);
    }
}
