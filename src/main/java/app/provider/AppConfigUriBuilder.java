package app.provider;

import android.net.Uri;

import app.policy6.BuildInfo;

public final class AppConfigUriBuilder
{
    /**
     * Lazy and unsynchronized. Concurrent first calls may build two instances, but the class holds
     * no state, so both behave the same.
     */
    private static AppConfigUriBuilder singleton;
    public static AppConfigUriBuilder getInstance() {
        if (singleton == null)
            singleton = new AppConfigUriBuilder();

        return singleton;
    }

    private AppConfigUriBuilder() {}

    public Uri configUri(String packageName) {
        Uri authorityUri = BuildInfo.isDebugBuild() ? AppConfigUris.INTERNAL_CONFIG_URI : AppConfigUris.APP_CONFIG_URI;
        return authorityUri.buildUpon().appendPath(packageName).appendPath("config").build();
    }

    public Uri keysUri(String packageName) {
        return configUri(packageName).buildUpon().appendPath("keys").build();
    }

    public Uri changesUri(String packageName) {
        return configUri(packageName).buildUpon().appendPath("changes").build();
    }

    public Uri commandsUri(String packageName) {
        return configUri(packageName).buildUpon().appendPath("commands").build();
    }
}
