package app.appmanager;

/**
 * Filter keywords of the authenticator list: online accounts, offline accounts, or all of them.
 */
public enum OtpFilterType {
    onlineOTP,
    offlineOTP,
    allOTP;

    public String getValue() {
        return name();
    }
}
