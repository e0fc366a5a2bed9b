/*
 * Declares the network calls the app makes through one client: session, certificate, OTP,
 * secure-item, web-app, user-directory and device calls, each taking strings, JSON objects or
 * request types and returning a typed record, a string or raw bytes. Callers get an implementation
 * from ApiProvider, which backs it with a ServerApiClient. Most calls declare ValidationException
 * and IOException, and those built on org.json also JSONException. The default methods are extra
 * names that forward to an abstract member, so an implementation supplies only the abstract one
 * and every alias follows it.
 */
package app.api;

import com.telravio.android.rest.data.QRCodeLoginResult;
import com.telravio.android.rest.data.AlroVanReponse;
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest;
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemResponse;
import com.telravio.android.rest.data.pojo.alrovan.Credentials;
import com.telravio.android.rest.data.pojo.alrovan.DeleteSecItem;
import com.telravio.android.rest.data.pojo.alrovan.GetEncryptPublicKeyResponse;
import com.telravio.android.rest.data.pojo.alrovan.SecureItem;
import com.telravio.android.rest.data.pojo.alrovan.SecureItemImageValidatorResponse;
import com.telravio.android.rest.data.pojo.alrovan.UpdateCredentials;
import com.telravio.android.rest.data.pojo.alrovan.UpdateMetaData;
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemPermissions;
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemResponse;
import com.telravio.android.rest.data.pojo.alrovan.ValidateUserNameRequest;
import com.telravio.android.rest.data.pojo.alrovan.ValidateUsernameResponse;
import com.telravio.android.rest.data.pojo.userdirectory.GetUserDirectoryServices;
import com.telravio.android.rest.data.pojo.userdirectory.UserDirectoryQueryResults;
import com.telravio.android.rest.data.pojo.userdirectory.UsersQueryRequest;
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoRequest;
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResponse;
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedRequest;
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedResponse;
import com.telravio.android.rest.data.pojo.webapps.WebAppsSaveCredentials;

import app.device.model.AppRecord;
import app.device.model.FileRecord;
import app.device.model.BaseRecord;
import app.device.model.BookRecord;
import app.device.model.ClipRecord;
import app.device.model.ConfigRecord;
import app.device.model.DeviceInfo;
import app.device.model.EnrollmentResponse;
import app.device.model.EventRecord;
import app.device.model.ExtendedRecord;
import app.device.model.JsonRecord;
import app.device.model.KeyRecord;
import app.device.model.ListRecord;
import app.device.model.NoteRecord;
import app.device.model.OptionRecord;
import app.device.model.RangeRecord;
import app.device.model.ReportResponse;
import app.device.model.StatusRecord;
import app.device.model.TokenRecord;
import app.device.model.UserLookupResult;
import app.device.model.VersionRecord;

import identity.sdk.ValidationException;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public interface IdentityApi {
    /**
     * Takes a ready payload string and returns text; it declares no JSONException, so any JSON
     * building or parsing is the caller's job.
     */
    String announceUnenroll(String payload) throws ValidationException, IOException;

    String authenticateSession(String request) throws ValidationException, JSONException, IOException;

    /**
     * Declares no checked exceptions, so it can be called from cleanup paths without a try block;
     * resetState below is declared the same way.
     */
    void clearSession();

    ClipRecord requestClientCert(String url, String userName, String data) throws ValidationException, JSONException, IOException;

    /**
     * updateCredentials, updateSecureItemPermissions and updateMetaData all return
     * UpdateSecureItemResponse, so callers can handle their results the same way.
     */
    UpdateSecureItemResponse updateCredentials(UpdateCredentials updateCredentials)
            throws ValidationException, IOException;

    UpdateSecureItemResponse updateSecureItemPermissions(UpdateSecureItemPermissions updateSecureItemPermissions)
            throws ValidationException, IOException;

    /**
     * Takes one key plus an array of values and returns a UserLookupResult; callers must handle
     * all three checked exceptions.
     */
    UserLookupResult getAuthorizedSession(String key, String[] values)
            throws ValidationException, JSONException, IOException;

    String getSetting(String key);

    /**
     * Forwards to lookupValue unchanged, so both names give the same result for the same key,
     * including any null or empty one.
     */
    default String getStringValue(String key) {
        return lookupValue(key);
    }

    /**
     * A plain boolean query with no checked exceptions.
     */
    boolean isCloudConnected();

    void resetState();

    UpdateSecureItemResponse updateMetaData(UpdateMetaData updateMetaData) throws ValidationException, IOException;

    /**
     * Returns a boolean result rather than a record, so callers must check it.
     */
    boolean setDeviceFlag(String name, boolean enabled) throws ValidationException, JSONException, IOException;

    OptionRecord readFile(String path) throws ValidationException, JSONException, IOException;

    String postForString(JSONObject request) throws ValidationException, IOException, JSONException;

    String requestTokenText(JSONObject request) throws ValidationException, IOException, JSONException;

    /**
     * Forwards unchanged to postForText, so both names give the same text for the same request.
     */
    default String sendJsonForString(JSONObject request) throws ValidationException, JSONException, IOException {
        return postForText(request);
    }

    /**
     * Returns a Retrofit Call that has not run yet; the caller must execute or enqueue it, then
     * read and close the ResponseBody.
     */
    Call<ResponseBody> downloadApk(String apkUrl) throws IOException;

    BaseRecord postAction(JSONObject request) throws ValidationException, JSONException, IOException;

    BaseRecord deleteFile(String path) throws ValidationException, JSONException, IOException;

    /**
     * Also lists the unchecked UnsupportedOperationException, so callers should be ready for it;
     * submitOtpUrl forwards here.
     */
    BaseRecord sendDeviceRequest(String request) throws ValidationException, JSONException, IOException,
            UnsupportedOperationException;

    /**
     * The auth token travels as its own argument beside the JSON body.
     */
    EnrollmentResponse queryItems(JSONObject request, String authToken)
            throws ValidationException, JSONException, IOException;

    ConfigRecord postJson(String path, JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * An abstract member of its own with the same types as postForReport; it is not an alias.
     */
    ReportResponse submitJsonRequest(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * Forwards to postForReport, so overriding postForReport changes this name too.
     */
    default ReportResponse requestReport(JSONObject request) throws ValidationException, JSONException, IOException {
        return postForReport(request);
    }

    TokenRecord getServerConfig() throws ValidationException, JSONException, IOException;

    BaseRecord sendEventReport(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * Forwards to submitDccsrSignature, just as submitCsrSignature does.
     */
    default BaseRecord submitJsonRecord(JSONObject request) throws ValidationException, JSONException, IOException {
        return submitDccsrSignature(request);
    }

    RangeRecord requestSAMLToken(String appKey, String target) throws ValidationException, JSONException, IOException;

    BaseRecord getAfwGooglePlaySetupInfo() throws ValidationException, JSONException, IOException;

    BaseRecord getDerivedCredentials(String csrPem) throws ValidationException, JSONException, IOException;

    String getOneTimePassword(String key) throws ValidationException, JSONException, IOException;

    /**
     * The two overloads differ in argument count: the second takes an extra String between flag
     * and length, so the number of arguments picks the overload.
     */
    VersionRecord submitOtpCode(String code, int type, long timestamp, boolean flag, int length, String userId, String deviceId) throws ValidationException, JSONException, IOException;

    VersionRecord submitOtpCode(String code, int type, long timestamp, boolean flag, String extra, int length, String userId, String deviceId) throws ValidationException, JSONException, IOException;

    BookRecord fetchAuthToken(String url, String email, String otpCode)
            throws ValidationException, JSONException, IOException;

    TokenRecord getServerCert() throws ValidationException, JSONException, IOException;

    boolean setDisabledAttestationState(String state) throws ValidationException, JSONException, IOException;

    AddSecureItemResponse addSecureItem(AddSecureItemRequest addSecureItemRequest) throws ValidationException, IOException;

    AppRecord getAppBinaryUrl(String appIdentifier) throws ValidationException, JSONException, IOException;

    ValidateUsernameResponse validateUserName(ValidateUserNameRequest validateUserNameRequest) throws ValidationException, IOException;

    AlroVanReponse getAlroVan() throws ValidationException, IOException;

    SecureItem getSecuredItem(String itemId) throws ValidationException, IOException;

    Credentials getCredentials(String itemId, String userId) throws ValidationException, IOException;

    /**
     * Returns an RxJava Observable instead of a result; values reach only subscribers, and since
     * only ValidationException is declared, checked I/O failures cannot come out of this call
     * itself.
     */
    io.reactivex.Observable<QRCodeLoginResult> observeQrCodeLogin(String loginUrl) throws ValidationException;

    GetUserDirectoryServices getUserDirectoryServices() throws ValidationException, IOException;

    UserDirectoryQueryResults queryUsers(UsersQueryRequest usersQueryRequest) throws ValidationException, IOException;

    SecureItemImageValidatorResponse validateSecureItemImage(String itemId, String imageData) throws ValidationException, IOException;

    DeleteSecItem deleteSecureItem(String secretId) throws ValidationException, IOException;

    WebAppFetchSeedInfoResponse fetchWebAppSeedInfo(WebAppFetchSeedInfoRequest webAppFetchSeedInfoRequest) throws ValidationException, IOException;

    WebAppSaveSeedResponse saveWebAppSeed(WebAppSaveSeedRequest webAppSaveSeedRequest) throws ValidationException, IOException;

    /**
     * Returns the raw JSONObject instead of a typed record, leaving field access to the caller.
     */
    JSONObject postForJson(JSONObject request) throws ValidationException, JSONException, IOException;

    BaseRecord wipeDevice(String comment) throws ValidationException, JSONException, IOException;

    WebAppsSaveCredentials saveWebAppCredentials(String appId, String typeString, String userName, String password) throws ValidationException, JSONException, IOException;

    GetEncryptPublicKeyResponse getEncryptPublicKey(JSONObject jsonRequest) throws ValidationException, IOException;

    /**
     * Takes the request as a JSON string, not a JSONObject, and the AES key as raw bytes.
     */
    String encryptSecret(String jsonRequest, byte[] aesKey) throws ValidationException, IOException;

    BaseRecord removeDeviceProfile(String profileId) throws ValidationException, JSONException, IOException;

    FileRecord getCustomerInfo() throws ValidationException, JSONException, IOException;

    String updateDevicePolicy(String policyJson) throws ValidationException, IOException;

    SecureItemImageValidatorResponse checkSecureItemImage(String staticId) throws ValidationException, IOException;

    /**
     * Sends the payload as a raw byte array together with a path.
     */
    BaseRecord uploadFile(String path, byte[] data) throws ValidationException, JSONException, IOException;

    BaseRecord postDeviceData(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * Unlike fetchAuthCookie, it declares no checked exceptions.
     */
    HttpCookie getSessionCookie();

    HttpCookie fetchAuthCookie(String userName) throws ValidationException, IOException, JSONException;

    /**
     * Returns raw bytes; decoding them is up to the caller.
     */
    byte[] getIcon(String id) throws ValidationException, IOException;

    ListRecord getProfileListForDevice() throws ValidationException, JSONException, IOException;

    /**
     * Forwards to updateDeviceInfo, as sendStatusUpdate does.
     */
    default BaseRecord postJsonRecord(JSONObject request) throws ValidationException, JSONException, IOException {
        return updateDeviceInfo(request);
    }

    /**
     * Returns a List of DeviceInfo instead of a single record.
     */
    List<DeviceInfo> listAvailableApps(String filter) throws ValidationException, JSONException, IOException;

    JsonRecord getAllApps(String query, String options) throws ValidationException, JSONException, IOException;

    NoteRecord getAfwProvisioningInfo() throws ValidationException, JSONException, IOException;

    ExtendedRecord getWebAppUserCredential(String appId, String type) throws ValidationException, IOException, JSONException;

    StatusRecord getClientUpdateInfo(String version) throws ValidationException, JSONException, IOException;

    JSONObject getClientUserCert(String certId) throws ValidationException, JSONException, IOException;

    KeyRecord getLicenseKey(String mobileDeviceId, String timezoneUUID) throws ValidationException, JSONException, IOException;

    AppRecord generateAppBinaryInfo(String appIdentifier) throws ValidationException, JSONException, IOException;

    EventRecord createCloudNonce(String request) throws ValidationException, JSONException, IOException;

    /**
     * Target of getStringValue; declares no checked exceptions.
     */
    String lookupValue(String path);

    /**
     * Target of submitJsonRecord and submitCsrSignature, so an override here changes all three
     * names.
     */
    BaseRecord submitDccsrSignature(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * Target of requestReport.
     */
    ReportResponse postForReport(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * The command loop: posts the acknowledgements and returns the server's operations as text.
     */
    String postForText(JSONObject request) throws ValidationException, JSONException, IOException;

    /**
     * Target of postJsonRecord and sendStatusUpdate.
     */
    BaseRecord updateDeviceInfo(JSONObject request) throws ValidationException, JSONException, IOException;

    // Other forms that callers use for the members above.
    default BaseRecord sendStatusUpdate(JSONObject request) throws ValidationException, JSONException, IOException {
        return updateDeviceInfo(request);
    }

    default BaseRecord submitCsrSignature(JSONObject request) throws ValidationException, JSONException, IOException {
        return submitDccsrSignature(request);
    }

    default BaseRecord submitOtpUrl(String url) throws ValidationException, JSONException, IOException {
        return sendDeviceRequest(url);
    }
}
