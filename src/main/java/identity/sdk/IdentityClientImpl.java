/*
 * Enrolls and unregisters the device through the shared API session obtained from ApiProvider.
 * enroll first wipes local enrollment state through resetEnrollment. handleEnrollmentResponse then
 * builds a device payload and sends it, and retries when the server names another pod. It saves
 * server flags to preferences, imports the user certificate into the user keystore and returns
 * selected response values as JSON. isRegistered treats a stored user certificate as proof of
 * enrollment, and unregister requires one before wiping the same local state. JSON and validation
 * failures are rethrown as SdkException with an error code.
 */
package identity.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.EnrollmentResponse;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.AppUtils;
import app.security.DeviceUtils;
import app.security.KeyStoreHelper;
import app.security.StorageUtils;
import keystore.KeyStoreManagerFactory;

public class IdentityClientImpl implements IdentityClient {
  /**
   * Passphrase handed to every user certificate import in storeCertificate.
   */
  public static final char[] PASSPHRASE = "<keystore-passphrase>".toCharArray();
  private Context context;
  /**
   * Shared session whose cookie, session and state are cleared or reset by reset, refresh and
   * resetEnrollment.
   */
  private IdentityApi apiSession;

  /**
   * Package-private, so instances come from IdentityClientProvider. A null context throws before
   * ApiProvider is ever called.
   */
  IdentityClientImpl(Context context) {
    if (context == null) {
      throw new RuntimeException("Context cannot be null");
    }
    this.context = context;
    apiSession = ApiProvider.getInstance(context);
  }

  /**
   * Blanks the customer info and clears the server session. Empties both the user certificate and
   * derived credential keystores, removes saved tokens, and finally resets the session state. The
   * warning is logged only when the session still reports a cloud connection at this point.
   */
  private void resetEnrollment() {
    saveCustomerInfo("", "", "");
    if (apiSession.isCloudConnected()) {
      LogUtil.warn("IdentitySDK", "Cookie is not be clean before enrollment, profile will be messed up. Do clean again.");
    }
    apiSession.clearSession();
    KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert).clear();
    KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.Derived_Credential).clear();
    clearSavedTokens();
    apiSession.resetState();
  }

  /**
   * Removes every preference whose key starts with the token prefix. Keys come from getAll, and
   * the single commit writes synchronously, so the removal is complete when this returns.
   */
  private void clearSavedTokens(){
    SharedPreferences.Editor editor = PrefUtils.edit();
    Map<String, ?> prefMap = PrefUtils.getAll();
    for (String key : prefMap.keySet()) {
      if (key.startsWith("telravio_saml_token")) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  /**
   * Sends the payload and maps the response into the caller's result. Called by enroll, and by
   * itself when the server redirects to another pod.
   */
  private JSONObject handleEnrollmentResponse(String tenant, String user, String password,
      String deviceType, EnrollmentListener listener)
      throws RegistrationRequiredException, EnrollmentException, SdkException, IOException {
    JSONObject result = new JSONObject();
    try {
      EnrollmentResponse response = apiSession.queryItems(buildPayload(tenant, user, password), deviceType);
      // A response not marked visible fails with its suffix as the message. EnrollmentException is
      // not caught below, so it reaches the caller with code 2.
      if (!response.visible) {
        throw new EnrollmentException(response.suffix);
      }
      if (response.status == 7) { // enrollment has to continue on another pod
        String url = new StringBuilder().append("https://").append(response.podHost).append("/")
            .toString();
        LogUtil.info("IdentitySDK", "Change to pod url: " + url);
        PrefUtils.setString("POD_URL", url);
        apiSession.resetState();
        return handleEnrollmentResponse(tenant, user, password, deviceType, listener);
      }
      // Reached only after any redirects have resolved, so progress 2 is reported once per
      // successful query.
      if (null != listener) {
        listener.onProgress(2);
      }
      // These flags are saved before checkStatus runs, so they stay stored even when the status
      // then fails the enrollment. Both MDM keys get the same value.
      PrefUtils.setBoolean("PREF_TELRAVIO_AS_MDM", response.mdmEnabled);
      PrefUtils.setBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", response.mdmEnabled);

      PrefUtils
          .setBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", response.mobileAuthenticatorEnabled);
      PrefUtils.setBoolean("PREF_MOBILE_AUTHENTICATOR_SUBMIT_BUTTON_SHOW",
          response.mobileAuthenticatorSubmitButtonShow);
      PrefUtils.setBoolean("PREF_ENFORCE_LICENSING_CHECK", response.enforceLicensingCheck);
      PrefUtils.setBoolean("PREF_IS_OPIESERVER", response.opieServer);
      // Throws for any status other than 0 or 7, so nothing below runs on a failed status.
      checkStatus(response.status, response.suffix);
      String pushNotificationProvider = response.pushNotificationProvider;
      // Only non-empty values are added, so a missing key means the server field was empty.
      if (!pushNotificationProvider.isEmpty()) {
        result.put("PushNotificationProvider", pushNotificationProvider);
      }
      String clientApiKey = response.clientApiKey;
      if (!clientApiKey.isEmpty()) {
        result.put("ClientApiKey", clientApiKey);
      }
      String certificate = response.userCertificate;
      // A freshly generated password protects the imported certificate. isRegistered later opens
      // the keystore with KeyStoreHelper.getStoredPassword.
      char[] storePass = KeyStoreHelper.generatePassword(context);
      storeCertificate(certificate, "userCertificate.key", storePass);

      // In AFW mode the AFW user and setup data are returned to the caller; otherwise only the
      // policy flag is saved.
      if (AfwUtils.isAfwMode(context)) {
        result.put("AfwLoginUsers", response.afwLoginUsers);
        result.put("AfwGooglePlaySetupInfo", response.afwGooglePlaySetupInfo);
      } else {
        PrefUtils.setBoolean("PREF_AFW_POLICY_ENABLED", response.afwPolicyEnabled);
      }
     // The server's userName is saved when non-empty, otherwise the name the caller passed in.
     String enrolledUser =  !TextUtils.isEmpty(response.userName) ?  response.userName : user;
     saveCustomerInfo(response.customerId, enrolledUser, response.liCustomer);

      // License key and checksum are returned only when MDM is enabled and each value is
      // non-empty.
      if (response.mdmEnabled) {
        String elmLicenseKey = response.elmLicenseKey;
        if (!elmLicenseKey.isEmpty()) {
          result.put("ELMLicenseKey", elmLicenseKey);
        }
        String elmLicenseChecksum = response.elmLicenseChecksum;
        if (!elmLicenseChecksum.isEmpty()) {
          result.put("ELMLicenseChecksum", elmLicenseChecksum);
        }
      }

      result.put("AppLockedByAdmin", response.appLockedByAdmin);
      result.put("AdminAppLockedReason", response.adminAppLockedReason);
      result.put("AllowRootedDevice", response.allowRootedDevice);
      result.put("DisableLocation", response.disableLocation);
      result.put("WelcomePageInfo", response.welcomePageInfo);

      if (listener != null) {
        listener.onSuccess();
      }
      return result;
    } catch (JSONException e) {
      throw new SdkException(Messages.getCantRegisterError(), e);
    } catch (ValidationException ve) {
      throw new SdkException(ve.getMessage(), 3);
    } catch (IOException ie) {
      throw ie;
    }
  }

  /**
   * Collects device, app and account details into the request body; tenant, IMEI, SIM serial and
   * install type are added only when present.
   */
  private JSONObject buildPayload(String tenant, String user, String password)
      throws JSONException {
    JSONObject payload = new JSONObject();
    String deviceUdid = DeviceUtils.getDeviceUdid(context);

    String knoxMobileManagerVersion = DeviceUtils.getKnoxMdmVersion(context);
    String knoxSdkVersion = DeviceUtils.getKnoxVersion();
    int knoxApiLevel = DeviceUtils.getKnoxApiLevel();
    // Version strings are added only when not blank, while KnoxApiLevel is always sent.
    if (StringUtils.isNotBlank(knoxMobileManagerVersion)) {
      payload.put("deviceflavor", knoxMobileManagerVersion);
    }

    if (StringUtils.isNotBlank(knoxSdkVersion)) {
      payload.put("KnoxSdkVersion", knoxSdkVersion);
    }
    // bool to int as payload
    int jb = StorageUtils.isRooted(context) ? 1 : 0;
    // The rooted check above is sent as jb: 1 if rooted, 0 otherwise.
    String description = DeviceUtils.getDeviceDescription(context);
    String version = DeviceUtils.getOsVersion();
    String deviceName = DeviceUtils.getDeviceModelAndProduct();
    String imei = DeviceUtils.getImei(context);
    String sn = DeviceUtils.getSimSerialNumber(context);
    String clientInstallType = PrefUtils.getString("PREF_CLIENT_INSTALL_TYPE", null);
    int versionCode = AppUtils.getVersionCode(context, context.getPackageName());
    String model = DeviceUtils.getProduct();
    String manufacturer = StringUtils.capitalize(DeviceUtils.getManufacturer());
    boolean afwEnrollmentClient = DeviceUtils.supportsManagedUsers(context);
    payload.put("KnoxApiLevel", knoxApiLevel);
    payload.put("devicetype", "A");
    payload.put("jb", jb);
    payload.put("name", description);
    payload.put("simpleName", DeviceUtils.getDeviceModelName(context));
    payload.put("version", version);
    payload.put("product", deviceName);
    payload.put("udid", deviceUdid);
    payload.put("Model", model);
    payload.put("ModelName", "");
    payload.put("Manufacturer", manufacturer);
    if (!TextUtils.isEmpty(imei)) {
      payload.put("imei", imei);
    }
    // A SIM serial equal to "noSerialNumber", in any letter case, is treated as absent.
    if (!TextUtils.isEmpty(sn) && !"noSerialNumber".equalsIgnoreCase(sn)) {
      payload.put("sn", sn);
    }
    payload.put("os", "Android");
    if (!TextUtils.isEmpty(clientInstallType)) {
      payload.put("ClientInstallType", clientInstallType);
    }
    // Both version fields carry the same app version code, as a string.
    payload.put("MobileManagerVersion", String.valueOf(versionCode));
    payload.put("AndroidAppReleaseVersion", String.valueOf(versionCode));
    if (!TextUtils.isEmpty(tenant)) {
      payload.put("tenant", tenant);
    }
    payload.put("user", user);

    boolean gms = AppUtils.isGooglePlayServicesAvailable2(context);
    payload.put("GoogleServiceEnabled", gms);
    // The payload is logged before the password is added, so the logged text has no password,
    // signature hash or AFW flag.
    LogUtil.debug("IdentitySDK", "Fast enrollment payload is " + payload);
    payload.put("password", password);

    String signaturehash = AppUtils.getSignatureHash(context, context.getPackageName());
    payload.put("ClientSignatureHash", signaturehash);
    payload.put("AfwCapableDevice", afwEnrollmentClient);
    return payload;
  }

  /**
   * Statuses 0 and 7 pass. Any other status with a null message throws with code 1, status 4
   * throws with code 4, and every other status throws with code 2. For example, status 3 with
   * message "x" gives SdkException("x", 2).
   */
  private void checkStatus(int status, String msg) throws SdkException, EnrollmentException {
    if (status != 0 && 7 != status) {
      if (msg == null) {
        throw new SdkException(Messages.getUnknownError());
      }
      if (status == 4) {
        throw new SdkException(msg, 4);
      }
      throw new SdkException(msg, 2);
    }
  }

  /**
   * Imports the certificate string under the given file name into the user certificate keystore.
   */
  private void storeCertificate(String certificate, String filename, char[] storePass) throws SdkException {
    KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert)
    .importCertificate(certificate, PASSPHRASE, filename, storePass);
  }

  /**
   * Writes all three values in one synchronous commit; resetEnrollment passes empty strings to
   * blank them.
   */
  private void saveCustomerInfo(String customerId, String userId, String liCustomer) {
    SharedPreferences.Editor editor = PrefUtils.edit();
    editor.putString("telravio_customer_id", customerId);
    editor.putString("telravio_user", userId);
    editor.putString("LI_CUSTOMER", liCustomer);
    editor.commit();
  }

  // No server request is made; local state is cleared by the caller.
  private void doUnregister()
          throws JSONException, ValidationException, EnrollmentException, IOException {

  }

  /**
   * Clears only the server session; keystores and preferences are left untouched.
   */
  @Override
  public void reset() {
    if (apiSession != null) {
      apiSession.clearSession();
    }
  }

  @Override
  public HttpCookie getCookie() {
    return apiSession.getSessionCookie();
  }

  @Override
  public void refresh() {
    apiSession.resetState();
  }

  @Override
  public JSONObject enroll(String tenant, String userName, String password, String deviceType,
                           EnrollmentListener listener)
      throws RegistrationRequiredException, EnrollmentException, SdkException, IOException {
    // Local state is wiped before the request, so a failed enrollment leaves no certificate or
    // customer info from the previous account.
    resetEnrollment();
    if (listener != null) {
      listener.onStart();
    }
    if (listener != null) {
      listener.onProgress(1);
    }
    return handleEnrollmentResponse(tenant, userName, password, deviceType, listener);
  }

  /**
   * Registered means the user keystore holds the certificate saved under "userCertificate.key",
   * opened with the stored password.
   */
  public boolean isRegistered() {
    return KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert)
            .hasCertificate("userCertificate.key",
                    KeyStoreHelper.getStoredPassword(context));
  }

  @Override
  public void unregister()
          throws NotRegisteredException, EnrollmentException, SdkException, IOException {
    // Unregistering without a stored certificate fails before any state is touched.
    boolean isRegister = isRegistered();
    if (!isRegister) {
      throw new NotRegisteredException(Messages.getUserNotRegisteredError());
    }
    try {
      doUnregister();
    } catch (JSONException e) {
      throw new SdkException(Messages.getParsingJsonError() + e.getMessage(), e);
    } catch (ValidationException ve) {
      throw new SdkException(ve.getMessage(), 3);
    } catch (IOException e) {
      throw e;
    } finally {
      // Runs whether doUnregister succeeds or throws, so local enrollment state is always wiped
      // once the registration check passes.
      resetEnrollment();
    }
  }
}
