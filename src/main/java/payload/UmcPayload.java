package payload;

/**
 * Settings that UMC hands to the app at launch (APP_PAYLOAD).
 */
public class UmcPayload {
    public boolean enableLogging;
    public String loginUrl;
    public String deviceUdid;
}
