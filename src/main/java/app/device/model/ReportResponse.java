package app.device.model;

import org.json.JSONArray;

/**
 * The check-in (report) response of the server, filled by parsers.ReportResultParser.
 */
public class ReportResponse extends BaseRecord {
    public int adminAppLockedReason;
    public boolean allowAfwProvisioningMode;
    public boolean alroVanEnabled;
    public boolean alroVanE2eEnabled;
    public boolean alroVanMobileCreateEnabled;
    public boolean alroVanMobileShareEnabled;
    public boolean androidSsoEnabled;
    public int appInactivityTimeout;
    public String appLatestVersion;
    public boolean appLockOnExit;
    public boolean appLockedByAdmin;
    public String appMinVersion;
    public long basicDeviceInfoFrequency;
    public String clientApiKey;
    public String cloudVersion;
    public JSONArray derivedCredsData;
    public int deviceState;
    public boolean disableAppStore;
    public boolean disableDerivedCredential;
    public boolean disableLocation;
    public boolean disallowDeviceUnenrollmentByUser;
    public String elmLicenseChecksum;
    public String elmLicenseKey;
    public boolean emailSystemEnabled;
    public int errorCode;
    public boolean forceAppPin;
    public boolean hasAfwEntitlement;
    public boolean isTotpLegacyEnabled;
    public boolean launchNotifications;
    public String launchScreen;
    public boolean loadPagesInsideWebview;
    public boolean mobileAlroVanEditEnabled;
    public boolean mobileAuthSubmitButtonShow;
    public boolean mobileAuthenticatorEnabled;
    public boolean mobileSsoWebAppsTotpEnabled;
    public boolean notAllowToChangePassword;
    public String ownerType;
    public int passwordChangeSoftDays;
    public String preferredTenantCname;
    public String pushNotificationProvider;
    public boolean qrCodeFfEnabled;
    public int remainDays;
    public JSONArray restrictedDeviceInformationForSso;
    public boolean samsungKnoxLicensed;
    public boolean samsungSafeLicensed;
    public boolean shouldEnforceLicensing;
    public boolean skipAttestation;
    public boolean status;
    public String tenantSystemCname;
    public boolean useTelravioMdm;
    public String userPasswordExpiryDate;
    public String webTotpValidations;
}
