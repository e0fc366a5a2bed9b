package app.appmanager;

import app.prefs.PrefUtils;

/**
 * The app-list filter stored under PREF_APP_FILTER_KEY, with all accounts as its default.
 */
public final class Prefs {
    private static final Prefs instance = new Prefs();

    public static Prefs getInstance() {
        return instance;
    }

    public String getDefaultAppFilter() {
        return OtpFilterType.allOTP.getValue();
    }

    public String getValue() {
        return PrefUtils.getString("PREF_APP_FILTER_KEY", getDefaultAppFilter());
    }
}
