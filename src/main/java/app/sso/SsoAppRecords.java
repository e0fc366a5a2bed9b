package app.sso;

/**
 * Records of the apps allowed to use SSO, as read from the "sso_apps" table by
 * DBAdapter.getSsoApps.
 */
public final class SsoAppRecords {

    private SsoAppRecords() {
    }

    /** One row of "sso_apps": package, re-authentication interval and last update time. */
    public static class SsoApp {
        private String packageName;
        private int reauthMinutes;
        private long lastUpdated;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public int getReauthMinutes() {
            return reauthMinutes;
        }

        public void setReauthMinutes(int reauthMinutes) {
            this.reauthMinutes = reauthMinutes;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }
    }
}
