package app.device.model;

import org.json.JSONObject;

/**
 * The enrollment (tenant info) response of the server, filled by parsers.TenantInfoParser.
 */
public class EnrollmentResponse extends BaseRecord {
    public int status;
    public String podHost;
    public String customerId;
    public String liCustomer;
    public String userName;
    public boolean mdmEnabled;
    public boolean mobileAuthenticatorEnabled;
    public boolean mobileAuthenticatorSubmitButtonShow;
    public boolean enforceLicensingCheck;
    public String pushNotificationProvider;
    public String clientApiKey;
    public String userCertificate;
    public String deviceCert;
    public String elmLicenseKey;
    public String elmLicenseChecksum;
    public boolean afwPolicyEnabled;
    public boolean appLockedByAdmin;
    public int adminAppLockedReason;
    public boolean allowRootedDevice;
    public boolean opieServer;
    public String afwLoginUsers;
    public boolean disableLocation;
    public String afwGooglePlaySetupInfo;
    public JSONObject welcomePageInfo;
}
