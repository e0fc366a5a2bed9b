/*
 * Gives the app its client for the identity and administration server over HTTP, using two
 * IdentityRetrofitClient instances built from one ConfigSource. A typical public method hands a
 * lambda to a retry helper. The lambda calls a private call... method, which builds a JSON, text
 * or multipart body, runs the Retrofit call synchronously on the calling thread and passes the
 * response JSON to a parser from the parsers package. primaryApi carries most requests, and its
 * cookie store backs the session checks. secondaryApi serves the server-certificate, update-info
 * and arbitrary-URL requests, plus icon and APK downloads for URLs that AppUtils.isLoginUrl
 * rejects.
 */
package app.server;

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
import com.google.gson.Gson;

import app.api.IdentityApi;
import app.api.ConfigSource;

import app.device.model.BaseRecord;
import app.device.model.ClipRecord;
import app.device.model.ConfigRecord;
import app.device.model.EnrollmentResponse;
import app.device.model.OptionRecord;
import app.device.model.RangeRecord;
import app.device.model.ReportResponse;
import app.device.model.UserLookupResult;
import app.device.model.VersionRecord;
import app.device.model.AppRecord;
import app.device.model.BookRecord;
import app.device.model.DeviceInfo;
import app.device.model.EventRecord;
import app.device.model.ExtendedRecord;
import app.device.model.FileRecord;
import app.device.model.JsonRecord;
import app.device.model.KeyRecord;
import app.device.model.ListRecord;
import app.device.model.NoteRecord;
import app.device.model.StatusRecord;
import app.device.model.TokenRecord;

import parsers.ChallengeResultParser;
import parsers.CredentialResultParser;
import parsers.UserInfoParser;
import parsers.RowsParser;
import parsers.DownloadInfoParser;
import parsers.ApkInfoParser;
import parsers.AppsAndTagsParser;
import parsers.BaseResultParser;
import parsers.ClientUpdateInfoParser;
import parsers.ErrorCodeResultParser;
import parsers.JsonObjectResultParser;
import parsers.LicenseKeyParser;
import parsers.MessageResultParser;
import parsers.OtpEnrollResultParser;
import parsers.ReportResultParser;
import parsers.SingleStringResultParser;
import parsers.StringResultParser;
import parsers.StringValueResultParser;
import parsers.TenantInfoParser;
import parsers.TokenResultParser;
import parsers.UserLookupResultParser;
import parsers.ValueResultParser;

import app.task.ThrowingCallable;
import app.task.JsonThrowingCallable;

import app.identity.http.ApplicationBase;
import app.identity.http.CertPinningRetryException;
import app.identity.http.IdentityException;

import certpinning.CertPinningManager;

import app.log.LogUtil;

import app.security.AppUtils;

import identity.sdk.ValidationException;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements IdentityApi over two Retrofit clients. Nearly every request goes through primaryApi and
 * is wrapped in one of the two certificate retry helpers. The Gson-based calls and downloadApk are
 * the exceptions to the wrapping.
 */
public final class ServerApiClient implements IdentityApi {

    /**
     * Used as the log tag in every LogUtil call in this class.
     */
    private static final String TAG = "z0";
    /**
     * No charset is given, so OkHttp's string-based RequestBody.create adds a UTF-8 charset to
     * JSON bodies when it encodes them.
     */
    private static final MediaType JSON_TYPE = MediaType.get("application/json");
    private static final MediaType TEXT_TYPE = MediaType.get("text/plain; charset=UTF-8");
    private static final MediaType OCTET_TYPE = MediaType.get("application/octet-stream");
    private static final MediaType JPEG_TYPE = MediaType.get("image/jpeg");

    /**
     * Kept after construction because resetState reconfigures both clients from it, and both retry
     * helpers pass its context to CertPinningManager.
     */
    private ConfigSource config;
    /**
     * Client behind session cookies, the admin service for nearly all requests, and any icon or
     * APK URL that AppUtils.isLoginUrl accepts.
     */
    private IdentityRetrofitClient primaryApi;
    private IdentityRetrofitClient secondaryApi;

    /**
     * Both clients read the same settings; the secondary one is built with the extra false
     * argument, and which of the two serves a request is fixed per method below.
     */
    public ServerApiClient(ConfigSource settings) {
        config = settings;
        primaryApi = new IdentityRetrofitClient(settings);
        secondaryApi = new IdentityRetrofitClient(false, settings);
    }

    @Override
    public String getSetting(String path) {
        // Only builds a string, with no request and no separator inserted, so the path must carry
        // its own leading slash: a base of "B" and a path of "/x" give "B/x".
        return primaryApi.getIdentityUrl() + path;
    }

    @Override
    public BaseRecord sendEventReport(JSONObject body) throws ValidationException, JSONException, IOException {

        // Posts the JSON body to submitGenericMobileNotificationUserResponse and returns the
        // BaseResultParser result.
        return runWithServerCertRetryDirect(() -> callSubmitGenericNotification(body));
    }

    @Override
    public VersionRecord submitOtpCode(String userId, int userCode, long currentTime, boolean timeout, String value, int method, String deviceId, String publicKey) throws ValidationException, JSONException, IOException {
        // Overload that also sends value; both overloads parse the reply with
        // ErrorCodeResultParser.parseErrorCode into a VersionRecord.
        return runWithServerCertRetryDirect(() -> callSubmitOtpCodeAlt(userId, userCode, currentTime, timeout, value, method, deviceId, publicKey));
    }

    @Override
    public VersionRecord submitOtpCode(String userId, int userCode, long currentTime, boolean timeout, int method, String deviceId, String publicKey) throws ValidationException, JSONException, IOException {

        // Same request as the overload above but without the extra string value, routed to the
        // shorter submitOtpCode service method.
        return runWithServerCertRetryDirect(() -> callSubmitOtpCode(userId, userCode, currentTime, timeout, method, deviceId, publicKey));
    }

    @Override
    public String lookupValue(String path) {
        // Like getSetting, but the prefix is the admin URL instead of the identity URL; no network
        // call is made.
        return primaryApi.getAdminUrl() + path;
    }

    @Override
    public List<DeviceInfo> listAvailableApps(String query) throws ValidationException, JSONException, IOException {

        // Sends getMyDevices with no arguments, so the device list comes back the same for any
        // query string passed in.
        return runWithServerCertRetryDirect(() -> callGetMyDevices());
    }

    private List callGetMyDevices() throws ValidationException, ApplicationBase, IOException, JSONException {

        // The reply body is read as one JSON object and RowsParser turns it into the device list;
        // the raw List type is returned unchecked to the typed caller.
        Response<ResponseBody> response = primaryApi.getAdminService().getMyDevices().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new RowsParser().parse(json);
    }

    @Override
    public String getOneTimePassword(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetOneTimePassword(deviceId));
    }

    private String callGetOneTimePassword(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getOneTimePassword(deviceId).execute();
        JSONObject json = new JSONObject(response.body().string());
        BaseRecord record = new BaseResultParser().parse(json);
        // A record whose visible flag is false yields an empty string rather than null, so callers
        // can test for "" to see that no password was issued.
        if (record.visible) {
            return record.result;
        }
        return "";
    }

    /**
     * Sends both strings as given to requestSAMLToken; TokenResultParser.parseToken builds the
     * RangeRecord from the reply JSON.
     */
    private RangeRecord callRequestSamlToken(String first, String second) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().requestSAMLToken(first, second).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new TokenResultParser().parseToken(json);
    }

    @Override
    public RangeRecord requestSAMLToken(String first, String second) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callRequestSamlToken(first, second));
    }


    /**
     * Serializes the caller's JSON object unchanged as the request body for submitDCCSRSignature.
     */
    private BaseRecord callSubmitDccsrSignature(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().submitDCCSRSignature(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord submitDccsrSignature(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callSubmitDccsrSignature(data));
    }

    private ClipRecord callChangeUserPassword(String oldPassword, String newPassword, String userId) throws ValidationException, ApplicationBase, IOException, JSONException {

        // Builds {"oldPassword": ..., "newPassword": ...}; the user id is not in the body but
        // passed to the service separately.
        JSONObject data = new JSONObject()
                .put("oldPassword", oldPassword)
                .put("newPassword", newPassword);

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().ChangeUserPassword(userId, body).execute();
        JSONObject json = new JSONObject(response.body().string());
        // Logs the whole reply, indented by two spaces, at info level before ChallengeResultParser
        // reads it.
        LogUtil.info(TAG, "ChangeUserPassword " + json.toString(2));

        return new ChallengeResultParser().parse(json);
    }

    @Override
    public ClipRecord requestClientCert(String userId, String oldPassword, String newPassword) throws ValidationException, JSONException, IOException {

        // The public parameter order is userId, oldPassword, newPassword; here the helper receives
        // oldPassword, newPassword, userId, so a change to either signature must keep this
        // mapping.
        return runWithServerCertRetryDirect(() -> callChangeUserPassword(oldPassword, newPassword, userId));
    }

    /**
     * Reads the file entry at path through readFile and parses the reply with ValueResultParser
     * into an OptionRecord.
     */
    private OptionRecord callReadFile(String path) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().readFile(path).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ValueResultParser().parse(json);
    }

    @Override
    public OptionRecord readFile(String path) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callReadFile(path));
    }

    /**
     * Fast enrollment posts data with primaryApi's cookies adjusted around the request.
     */
    private EnrollmentResponse callFastEnrollV2(String token, JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        // deleteCookie(token) runs before the request; the closing deleteCookie(null) runs only if
        // execute and the body read succeed, because an exception skips it.
        primaryApi.deleteCookie(token);
        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().fastEnrollV2(body).execute();
        String jsonString = response.body().string();
        // The body is read into a string before this second deleteCookie call, and parsing with
        // TenantInfoParser happens only afterwards, so a parse failure still leaves the cookie
        // call done.
        primaryApi.deleteCookie(null);
        return new TenantInfoParser().parse(new JSONObject(jsonString));
    }

    @Override
    public EnrollmentResponse queryItems(JSONObject data, String token) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callFastEnrollV2(token, data));
    }

    /**
     * Fetches the binary URL for one app id; SingleStringResultParser extracts the single string
     * into an AppRecord.
     */
    private AppRecord callGetAppBinaryUrl(String appId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getAppBinaryUrl(appId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new SingleStringResultParser().parse(json);
    }

    @Override
    public AppRecord getAppBinaryUrl(String appId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAppBinaryUrl(appId));
    }

    /**
     * Sends path and content as two text/plain parts of writeFile.
     */
    private BaseRecord callWriteFile(String path, byte[] content) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createTextBody(path);
        // Content bytes are decoded as UTF-8; bytes that are not valid UTF-8 become replacement
        // characters, so only text content survives the upload unchanged.
        RequestBody body2 = createTextBody(new String(content, "UTF8"));
        Response<ResponseBody> response = primaryApi.getAdminService().writeFile(body, body2).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord uploadFile(String path, byte[] content) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callWriteFile(path, content));
    }

    /**
     * Reads customer info with no parameters and parses it with UserInfoParser into a FileRecord.
     */
    private FileRecord callGetCustomerInfo() throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getCustomerInfo().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new UserInfoParser().parse(json);
    }

    @Override
    public FileRecord getCustomerInfo() throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetCustomerInfo());
    }

    @Override
    public boolean isCloudConnected() {
        // Reports only whether primaryApi holds cookies; no request is sent, so an expired server
        // session still counts as connected until the cookies are cleared.
        return primaryApi.hasCookies();
    }

    @Override
    public BaseRecord postDeviceData(JSONObject data) throws ValidationException, JSONException, IOException {

        // Posts data to submitDerivedCredCSR through callSubmitDerivedCredCsr and returns the
        // BaseResultParser result.
        return runWithServerCertRetryDirect(() -> callSubmitDerivedCredCsr(data));
    }

    /**
     * Wraps the three values as deviceId, nonce and measurementBlob in one JSON body; the reply is
     * read by StringValueResultParser into a BookRecord.
     */
    private BookRecord callGetAttestationState(String deviceId, String nonce, String measurementBlob) throws ValidationException, ApplicationBase, IOException, JSONException {

        JSONObject data = new JSONObject();
        data.put("deviceId", deviceId);
        data.put("nonce", nonce);
        data.put("measurementBlob", measurementBlob);
        RequestBody requestBody = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().getAttestationState(requestBody).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new StringValueResultParser().parse(json);
    }

    @Override
    public BookRecord fetchAuthToken(String deviceId, String nonce, String measurementBlob) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAttestationState(deviceId, nonce, measurementBlob));
    }

    @Override
    public void resetState() {

        // Both clients are reconfigured from the same stored config, so settings changed in the
        // ConfigSource take effect for later requests.
        primaryApi.configure(config);
        secondaryApi.configure(config);
    }

    @Override
    public String updateDevicePolicy(String endpoint) throws ValidationException, IOException {

        // Uses the non-JSON retry helper because the endpoint's reply body is returned as a raw
        // string with no parsing.
        return runWithServerCertRetry(() -> callUpdateDevicePolicy(endpoint));
    }

    @Override
    public Call<ResponseBody> downloadApk(String url) {
        // Login URLs go through primaryApi, so its cookies apply; any other URL goes through
        // secondaryApi. The Call is returned unexecuted, and the caller must execute or enqueue it
        // and close the body.
        if (AppUtils.isLoginUrl(url)) {

            return primaryApi.getAdminService().downloadApk(url);
        }
        return secondaryApi.getAdminService().downloadApk(url);
    }

    @Override
    public Observable<QRCodeLoginResult> observeQrCodeLogin(String url) throws ValidationException {

        // The request runs on the io scheduler, and results reach subscribers on the Android main
        // thread; nothing leaves the device until something subscribes.
        return primaryApi.getAdminService().qrCodeLoginPortal(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private HttpCookie callFetchAuthCookie(String url) throws ValidationException, ApplicationBase, IOException, JSONException {

        // The SSO path is appended to the given base URL, so url must not already end with
        // "/security/SSO".
        Response<ResponseBody> response = primaryApi.getAdminService().fetchAuthCookie(url + "/security/SSO").execute();
        // A non-2xx reply, a null record or a record with visible false all fall through to return
        // null, so null means the cookie was not obtained.
        if (response.isSuccessful()) {
            BaseRecord record = new BaseResultParser().parse(new JSONObject(response.body().string()));
            if (record != null && record.visible) {

                // The cookie is looked up for the base url, not the SSO path, so it must be the
                // cookie the SSO call set for that host.
                return primaryApi.getCookie(url);
            }
        }
        return null;
    }

    @Override
    public HttpCookie fetchAuthCookie(String url) throws ValidationException, IOException, JSONException {

        return runWithServerCertRetryDirect(() -> callFetchAuthCookie(url));
    }

    @Override
    public HttpCookie getSessionCookie() {

        // Returns primaryApi's cookie for the identity URL as currently stored, with no request.
        return primaryApi.getCookie(primaryApi.getIdentityUrl());
    }

    @Override
    public String announceUnenroll(String deviceId) throws ValidationException, IOException {

        // Returns the reply body as a raw string, so the non-JSON retry helper is used.
        return runWithServerCertRetry(() -> callAnnounceUnenroll(deviceId));
    }

    @Override
    public TokenRecord getServerConfig() throws ValidationException, JSONException, IOException {

        // Goes through secondaryApi's cert service, while getServerCert below uses secondaryApi's
        // admin service; both parse with StringResultParser.
        return runWithServerCertRetryDirect(() -> callGetServerCertFromAlt());
    }

    @Override
    public TokenRecord getServerCert() throws ValidationException, JSONException, IOException {

        // The retry helper around this call refreshes the pinned certificate itself on a pinning
        // failure, so this request can run twice.
        return runWithServerCertRetryDirect(() -> callGetServerCert());
    }

    /**
     * Posts data to updateDevSettings and parses the reply with ReportResultParser.
     */
    private ReportResponse callUpdateDevSettings(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());

        Response<ResponseBody> response = primaryApi.getAdminService().updateDevSettings(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ReportResultParser().parse(json);
    }

    @Override
    public ReportResponse submitJsonRequest(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callUpdateDevSettings(data));
    }

    /**
     * Same body and parser as callUpdateDevSettings, but posted to obtainDevSettings.
     */
    private ReportResponse callObtainDevSettings(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().obtainDevSettings(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ReportResultParser().parse(json);
    }

    @Override
    public ReportResponse postForReport(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callObtainDevSettings(data));
    }

    /**
     * No request body; the Android for Work Play setup reply is read with BaseResultParser.
     */
    private BaseRecord callGetAfwGooglePlaySetupInfo() throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getAfwGooglePlaySetupInfo().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord getAfwGooglePlaySetupInfo() throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAfwGooglePlaySetupInfo());
    }

    /**
     * The provisioning reply is read with ApkInfoParser into a NoteRecord.
     */
    private NoteRecord callGetAfwProvisioningInfo() throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getAfwProvisioningInfo().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ApkInfoParser().parse(json);
    }

    @Override
    public NoteRecord getAfwProvisioningInfo() throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAfwProvisioningInfo());
    }

    /**
     * Posts data to getAfwUserAccountState and returns the BaseResultParser result.
     */
    private BaseRecord callGetAfwUserAccountState(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().getAfwUserAccountState(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord postAction(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAfwUserAccountState(data));
    }

    /**
     * The two strings are passed to the service in the order this helper receives them.
     */
    private ExtendedRecord callGetWebAppUserCredential(String first, String second) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getWebAppUserCredential(first, second).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new CredentialResultParser().parse(json);
    }

    @Override
    public ExtendedRecord getWebAppUserCredential(String first, String second) throws ValidationException, IOException, JSONException {

        // The public method swaps its arguments: its second argument becomes the helper's first
        // and is sent first to getWebAppUserCredential.
        return runWithServerCertRetryDirect(() -> callGetWebAppUserCredential(second, first));
    }

    /**
     * The reply is deserialized by Retrofit into WebAppsSaveCredentials, so no parser from the
     * parsers package is involved.
     */
    private WebAppsSaveCredentials callSaveWebAppUserCredential(String username, String password, String appKey, String rowKey) throws ValidationException, ApplicationBase, IOException, JSONException {

        JSONObject data = new JSONObject();
        // password must not be null, since equals is called on it below.
        data.put("Username", username);
        // The password is only sent when it differs from the mask value
        if (!password.equals("c*e*n*")) {
            data.put("Password", password);
        }
        RequestBody body = createJsonBody(data.toString());
        // Retrofit's body() is null when the HTTP response is unsuccessful, so callers can receive
        // null here.
        Response<WebAppsSaveCredentials> response = primaryApi.getAdminService().saveWebAppUserCredential(appKey, rowKey, body).execute();
        return response.body();
    }

    @Override
    public WebAppsSaveCredentials saveWebAppCredentials(String rowKey, String username, String password, String appKey) throws ValidationException, JSONException, IOException {

        // The public order is rowKey, username, password, appKey, while the helper takes username,
        // password, appKey, rowKey.
        return runWithServerCertRetryDirect(() -> callSaveWebAppUserCredential(username, password, appKey, rowKey));
    }

    @Override
    public BaseRecord sendDeviceRequest(String url) throws ValidationException, JSONException, IOException, UnsupportedOperationException {

        // The URL is fetched through secondaryApi by callFetchJsonByUrl, not primaryApi, so
        // primary session cookies are not sent.
        return runWithServerCertRetryDirect(() -> callFetchJsonByUrl(url));
    }

    /**
     * Returns only the visible flag of the parsed reply; the public method unboxes it into a
     * primitive boolean.
     */
    private Boolean callSetDisabledAttestationState(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().setDisabledAttestationState(deviceId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json).visible;
    }

    @Override
    public boolean setDisabledAttestationState(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callSetDisabledAttestationState(deviceId));
    }

    @Override
    public boolean setDeviceFlag(String appId, boolean flag) throws ValidationException, JSONException, IOException {

        // Sends markAppVisited with the app id alone and returns the parsed visible flag.
        return runWithServerCertRetryDirect(() -> callMarkAppVisited(appId));
    }

    @Override
    public byte[] getIcon(String url) throws ValidationException, IOException {

        // Icon bytes are returned raw, so the non-JSON retry helper is used; null means the reply
        // had no body.
        return runWithServerCertRetry(() -> callGetIcon(url));
    }

    @Override
    public AddSecureItemResponse addSecureItem(AddSecureItemRequest request) throws ValidationException, IOException {

        // The Gson-based methods here call primaryApi directly, so a pinning failure reaches the
        // caller without a certificate refresh or retry.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        RequestBody body = createJsonBody(json);
        Response<AddSecureItemResponse> response = primaryApi.getAdminService().addSecureItem(body).execute();
        // null when the HTTP response is unsuccessful, because Retrofit leaves body() empty then.
        return response.body();
    }

    @Override
    public DeleteSecItem deleteSecureItem(String itemKey) throws ValidationException, IOException {

        // Builds {"sItemKey": itemKey}; a JSONException is only printed, and the request is still
        // sent with whatever the object then holds.
        JSONObject data = new JSONObject();
        try {
            data.put("sItemKey", itemKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = createJsonBody(data.toString());
        Response<DeleteSecItem> response = primaryApi.getAdminService().deleteSecuredItem(body).execute();
        return response.body();
    }

    @Override
    public ValidateUsernameResponse validateUserName(ValidateUserNameRequest request) throws ValidationException, IOException {

        // The request object is serialized by Gson and posted to validateSecureItemUserName; the
        // typed reply or null is returned.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        RequestBody body = createJsonBody(json);
        Response<ValidateUsernameResponse> response = primaryApi.getAdminService().validateSecureItemUserName(body).execute();
        return response.body();
    }

    /**
     * The raw reply body is returned as a string; the session value is passed straight to
     * authenticateSession.
     */
    private String callAuthenticateSession(String session) throws ValidationException, ApplicationBase, IOException {

        Response<ResponseBody> response = primaryApi.getAdminService().authenticateSession(session).execute();
        return response.body().string();
    }

    @Override
    public String authenticateSession(String session) throws ValidationException, IOException {
        return runWithServerCertRetry(() -> callAuthenticateSession(session));
    }


    private EventRecord callCreateCloudNonce(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        // Requests a nonce for the device id and reads the reply with MessageResultParser into an
        // EventRecord.
        Response<ResponseBody> response = primaryApi.getAdminService().createCloudNonce(deviceId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new MessageResultParser().parse(json);
    }

    @Override
    public EventRecord createCloudNonce(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callCreateCloudNonce(deviceId));
    }

    /**
     * Deletes the file entry at path and returns the BaseResultParser result.
     */
    private BaseRecord callDeleteFile(String path) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().deleteFile(path).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord deleteFile(String path) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callDeleteFile(path));
    }

    /**
     * Returns the reply as a JSONObject without any parser, so callers read its fields themselves.
     */
    private JSONObject callDeleteProfiles(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().deleteProfiles(body).execute();
        return new JSONObject(response.body().string());
    }

    @Override
    public JSONObject postForJson(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callDeleteProfiles(data));
    }

    /**
     * Asks the server to generate binary info for the app; DownloadInfoParser reads the reply into
     * an AppRecord.
     */
    private AppRecord callGenerateAppBinaryInfo(String appId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().generateAppBinaryInfo(appId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new DownloadInfoParser().parse(json);
    }

    @Override
    public AppRecord generateAppBinaryInfo(String appId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGenerateAppBinaryInfo(appId));
    }


    private JsonRecord callGetAllApps(String first, String second) throws ValidationException, ApplicationBase, IOException, JSONException {

        // Uses a raw Response, so the body is cast to ResponseBody before it is read.
        Response response = primaryApi.getAdminService().getAllApps(first, second).execute();

        try {
            // A null body from an unsuccessful reply makes this line throw NullPointerException,
            // which the catch below turns into an empty JsonRecord instead of an error.
            String json = ((ResponseBody) response.body()).string();
            LogUtil.debug(TAG, "getAllApps: " + json);
            JSONObject jObject = new JSONObject(json);

            return new AppsAndTagsParser().parse(jObject);
        } catch (NullPointerException e) {
            // Only NullPointerException is caught; invalid JSON still throws JSONException to the
            // caller.
            String msg = "failed to call getAllApps with the response: " + response + e;
            LogUtil.error(TAG, msg);
        }

        //return empty record
        JsonRecord jsonRecord = new JsonRecord();

        // Callers get this empty record both when the body was missing and when parsing hit a null
        // inside AppsAndTagsParser.
        return jsonRecord;
    }

    @Override
    public JsonRecord getAllApps(String first, String second) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetAllApps(first, second));
    }

    /**
     * Fetches derived credentials for the device id and returns the BaseResultParser result.
     */
    private BaseRecord callGetDerivedCredentials(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getDerivedCredentials(deviceId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord getDerivedCredentials(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetDerivedCredentials(deviceId));
    }

    /**
     * Both strings go to getLicenseKey in the given order; LicenseKeyParser builds the KeyRecord.
     */
    private KeyRecord callGetLicenseKey(String first, String second) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getLicenseKey(first, second).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new LicenseKeyParser().parse(json);
    }

    @Override
    public KeyRecord getLicenseKey(String first, String second) throws ValidationException, JSONException, IOException {
        return runWithServerCertRetryDirect(() -> callGetLicenseKey(first, second));
    }

    /**
     * No parameters; the profile list reply is read by OtpEnrollResultParser into a ListRecord.
     */
    private ListRecord callGetProfileListForDevice() throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getProfileListForDevice().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new OtpEnrollResultParser().parse(json);
    }

    @Override
    public ListRecord getProfileListForDevice() throws ValidationException, JSONException, IOException {
        return runWithServerCertRetryDirect(() -> callGetProfileListForDevice());
    }

    /**
     * Returns the certificate reply as an unparsed JSONObject.
     */
    private JSONObject callGetClientUserCert(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().getClientUserCert(deviceId).execute();
        return new JSONObject(response.body().string());
    }

    @Override
    public JSONObject getClientUserCert(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetClientUserCert(deviceId));
    }


    @Override
    public Credentials getCredentials(String itemKey, String publicKey) throws ValidationException, IOException {

        JSONObject data = new JSONObject();

        // With a null publicKey the body is the empty object "{}", and the request is still sent.
        if (publicKey != null) {
            try {
                data.put("publicKey", publicKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestBody body = createJsonBody(data.toString());
        Response<Credentials> response = primaryApi.getAdminService().getCredentials(itemKey, body).execute();
        // Returned without the retry helper; null when the reply is unsuccessful.
        return response.body();

    }

    @Override
    public GetEncryptPublicKeyResponse getEncryptPublicKey(JSONObject data) throws ValidationException, IOException {
        // Posts the caller's JSON unchanged to getSecureItemPublicKey and returns Retrofit's typed
        // body.
        RequestBody body = createJsonBody(data.toString());
        Response<GetEncryptPublicKeyResponse> response = primaryApi.getAdminService().getSecureItemPublicKey(body).execute();
        return response.body();
    }

    @Override
    public SecureItem getSecuredItem(String itemKey) throws ValidationException, IOException {
        // GET by item key with no body; Retrofit deserializes the SecureItem directly.
        Response<SecureItem> response = primaryApi.getAdminService().getSecuredItem(itemKey).execute();
        return response.body();
    }

    @Override
    public GetUserDirectoryServices getUserDirectoryServices() throws ValidationException, IOException {

        // Lists the directory services through primaryApi with no retry; the typed body may be
        // null.
        Response<GetUserDirectoryServices> response = this.primaryApi.getAdminService().getUserDirectoryService().execute();
        return response.body();

    }

    @Override
    public void clearSession() {

        // Clears primaryApi's cookies only; secondaryApi is not touched, and isCloudConnected
        // turns false after this.
        primaryApi.clearCookies();
    }

    @Override
    public UserLookupResult getAuthorizedSession(String deviceID, String[] additionalAttrs) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callUserLookup(deviceID, additionalAttrs));
    }

    private UserLookupResult callUserLookup(String deviceID, String[] additionalAttrs) throws ValidationException, ApplicationBase, IOException, JSONException {

        JSONObject data = new JSONObject();
        // Groups is always sent as an empty array, and DeviceID is always present.
        data.put("Groups", new JSONArray());
        data.put("DeviceID", deviceID);
        // AdditionalAttributes is added only for a non-null, non-empty array: {"a","b"} becomes
        // ["a","b"], while null or an empty array omits the key.
        if (additionalAttrs != null && additionalAttrs.length > 0) {
            JSONArray attrs = new JSONArray();
            for (String s : additionalAttrs) {
                attrs.put(s);
            }
            data.put("AdditionalAttributes", attrs);
        }
        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().userLookup(body).execute();
        JSONObject json = new JSONObject(response.body().string());

        // The parser gets the same attribute array, possibly null, so it can pick those attributes
        // out of the reply.
        UserLookupResultParser parser = new UserLookupResultParser(additionalAttrs);
        return parser.parse(json);

    }

    @Override
    public String postForText(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callHandleClientAppCommands(data));
    }

    /**
     * Posts client app commands and returns the reply body unparsed as a string.
     */
    private String callHandleClientAppCommands(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().handleClientAppCommands(body).execute();
        return response.body().string();
    }

    @Override
    public UpdateSecureItemResponse updateCredentials(UpdateCredentials credentials) throws ValidationException, IOException {

        // Gson serializes the update object; the reply comes back as UpdateSecureItemResponse
        // without the retry helper.
        Gson gson = new Gson();
        RequestBody body = createJsonBody(gson.toJson(credentials));
        Response<UpdateSecureItemResponse> response = primaryApi.getAdminService().updateSecureItemCredentials(body).execute();
        return response.body();
    }

    @Override
    public UpdateSecureItemResponse updateMetaData(UpdateMetaData metaData) throws ValidationException, IOException {

        // Same flow as updateCredentials but posted to updateSecureItemMetaData.
        Gson gson = new Gson();
        RequestBody body = createJsonBody(gson.toJson(metaData));
        Response<UpdateSecureItemResponse> response = primaryApi.getAdminService().updateSecureItemMetaData(body).execute();
        return response.body();
    }

    @Override
    public UpdateSecureItemResponse updateSecureItemPermissions(UpdateSecureItemPermissions permissions) throws ValidationException, IOException {

        // Same flow as updateCredentials but posted to updateSecureItemPermissions.
        Gson gson = new Gson();
        RequestBody body = createJsonBody(gson.toJson(permissions));
        Response<UpdateSecureItemResponse> response = primaryApi.getAdminService().updateSecureItemPermissions(body).execute();

        return response.body();
    }

    @Override
    public SecureItemImageValidatorResponse checkSecureItemImage(String path) throws ValidationException, IOException {

        // The image file is read only when the request is written, so a missing or unreadable path
        // surfaces as an IOException from execute.
        File file = new File(path);
        RequestBody imageBody = createJpegBody(file);
        RequestBody nameBody = createTextBody(file.getName());
        // The image goes in the form field "Icon" with the file's own name; the same name is also
        // sent as a separate text part.
        MultipartBody.Part media = MultipartBody.Part.createFormData("Icon", file.getName(), imageBody);

        Response<SecureItemImageValidatorResponse> response = primaryApi.getAdminService().secureItemImageValidator(nameBody, media).execute();

        return response.body();
    }

    @Override
    public SecureItemImageValidatorResponse validateSecureItemImage(String itemKey, String path) throws ValidationException, IOException {

        // Like checkSecureItemImage, but also sends the item key and calls saveSecureItemImage
        // instead of the validator endpoint.
        File file = new File(path);
        RequestBody imageBody = createJpegBody(file);
        RequestBody keyBody = createTextBody(itemKey);
        RequestBody nameBody = createTextBody(file.getName());
        MultipartBody.Part media = MultipartBody.Part.createFormData("Icon", file.getName(), imageBody);
        Response<SecureItemImageValidatorResponse> response = primaryApi.getAdminService().saveSecureItemImage(keyBody, nameBody, media).execute();

        return response.body();
    }

    @Override
    public AlroVanReponse getAlroVan() throws ValidationException, IOException {

        // Fetches the list through primaryApi without retry; the typed body may be null.
        Response<AlroVanReponse> response = primaryApi.getAdminService().fetchAlroVanList().execute();
        return response.body();
    }

    /**
     * Posts data under the profile id to saveProfile and reads the reply with
     * JsonObjectResultParser into a ConfigRecord.
     */
    private ConfigRecord callSaveProfile(String profileId, JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().saveProfile(profileId, body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new JsonObjectResultParser().parse(json);
    }

    @Override
    public WebAppSaveSeedResponse saveWebAppSeed(WebAppSaveSeedRequest request) throws ValidationException, IOException {

        // Gson serializes the seed request; Retrofit deserializes the reply into
        // WebAppSaveSeedResponse.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        RequestBody body = createJsonBody(json);
        Response<WebAppSaveSeedResponse> response = primaryApi.getAdminService().saveWebAppSeedInfo(body).execute();
        return response.body();
    }

    @Override
    public ConfigRecord postJson(String profileId, JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callSaveProfile(profileId, data));
    }

    @Override
    public String postForString(JSONObject data) throws ValidationException, IOException, JSONException {

        // data must hold FileName, DeviceId and MailPayload; see callUploadDeviceLog.
        return runWithServerCertRetryDirect(() -> callUploadDeviceLog(data));
    }

    @Override
    public String requestTokenText(JSONObject data) throws ValidationException, JSONException, IOException {

        // Same key requirements as postForString, but the file is uploaded as the audit log.
        return runWithServerCertRetryDirect(() -> callUploadAuditLog(data));
    }

    /**
     * Sends all parameters as separate request values; the reply's error code is read by
     * ErrorCodeResultParser.parseErrorCode.
     */
    private VersionRecord callSubmitOtpCode(String userId, int userCode, long currentTime, boolean timeout, int method, String deviceId, String publicKey) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().submitOtpCode(userId, userCode, currentTime, timeout, method, deviceId, publicKey).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ErrorCodeResultParser().parseErrorCode(json);
    }

    /**
     * Same as callSubmitOtpCode plus the extra value argument, which selects the longer
     * submitOtpCode overload.
     */
    private VersionRecord callSubmitOtpCodeAlt(String userId, int userCode, long currentTime, boolean timeout, String value, int method, String deviceId, String publicKey) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().submitOtpCode(userId, userCode, currentTime, timeout, value, method, deviceId, publicKey).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ErrorCodeResultParser().parseErrorCode(json);
    }

    private byte[] callGetIcon(String url) throws ValidationException, ApplicationBase, IOException {

        Response<ResponseBody> response;

        // The URL decides the client: login URLs use primaryApi with its cookies, and others use
        // secondaryApi.
        if (AppUtils.isLoginUrl(url)) {

            response = primaryApi.getAdminService().getIcon(url).execute();
        } else {
            response = secondaryApi.getAdminService().getIcon(url).execute();
        }
        // Returns null for a missing body instead of throwing, so callers must accept a null icon.
        if (response.body() != null) {

            return response.body().bytes();
        } else {
            return null;
        }
    }

    /**
     * Sends the app GUID to announceUnenroll and returns the raw reply text.
     */
    private String callAnnounceUnenroll(String appGuid) throws ValidationException, ApplicationBase, IOException {

        Response<ResponseBody> response = primaryApi.getAdminService().announceUnenroll(appGuid).execute();
        return response.body().string();
    }

    private TokenRecord callGetServerCertFromAlt() throws ValidationException, ApplicationBase, IOException, JSONException {

        // Uses the dedicated cert service of secondaryApi.
        Response<ResponseBody> response = secondaryApi.getCertService().getServerCert().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new StringResultParser().parse(json);
    }


    /**
     * Sends wipeDevice for the device id and returns the BaseResultParser result.
     */
    private BaseRecord callWipeDevice(String deviceId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().wipeDevice(deviceId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord wipeDevice(String deviceId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callWipeDevice(deviceId));
    }

    /**
     * Removes the device profile by id and returns the BaseResultParser result.
     */
    private BaseRecord callRemoveDeviceProfile(String profileId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().removeDeviceProfile(profileId).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord removeDeviceProfile(String profileId) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callRemoveDeviceProfile(profileId));
    }

    private String callRetrieveMdmInfo(byte[] challenge) throws ValidationException, ApplicationBase, IOException {

        // The challenge bytes are decoded as UTF-8 text, so non-UTF-8 bytes are replaced before
        // sending.
        String text = new String(challenge, "UTF-8");
        RequestBody requestBody = createTextBody(text);
        // The literal "true" is always the first argument; null is returned when the reply has no
        // body.
        Response<ResponseBody> response = primaryApi.getAdminService().retrieveMdmInfo("true", requestBody).execute();
        if (response.body() != null) {
            return response.body().string();
        }

        return null;
    }

    @Override
    public String encryptSecret(String name, byte[] data) throws ValidationException, IOException {

        // Only the data bytes go to retrieveMdmInfo; the reply text is returned as is.
        return runWithServerCertRetry(() -> callRetrieveMdmInfo(data));
    }

    private TokenRecord callGetServerCert() throws ValidationException, ApplicationBase, IOException, JSONException {

        // Uses secondaryApi's admin service; callGetServerCertFromAlt uses its cert service.
        Response<ResponseBody> response = secondaryApi.getAdminService().getServerCert().execute();
        JSONObject json = new JSONObject(response.body().string());
        return new StringResultParser().parse(json);
    }

    /**
     * File-backed body: OkHttp reads the file when the request is written, not here.
     */
    private RequestBody createJpegBody(File f) {
        return RequestBody.create(JPEG_TYPE, f);
    }

    /**
     * Every JSON request in this class is built here, whether from a JSONObject string or Gson
     * output.
     */
    private RequestBody createJsonBody(String data) {
        return RequestBody.create(JSON_TYPE, data);
    }

    /**
     * Used for plain form fields such as paths, names, keys and log metadata.
     */
    private RequestBody createTextBody(String data) {
        return RequestBody.create(TEXT_TYPE, data);
    }

    /**
     * Binary body for the log files in the multipart uploads.
     */
    private RequestBody createOctetBody(File file) {
        return RequestBody.create(OCTET_TYPE, file);
    }

    // Retries the call once after the pinned server certificate has been refreshed
    private <T> T runWithServerCertRetry(ThrowingCallable<T> call) throws ValidationException, IOException {

        T result;
        // Only CertPinningRetryException triggers the retry; any other exception from the call
        // reaches the caller unchanged.
        try {
            result = call.call();
        } catch (CertPinningRetryException e) {

            // A false from refreshServerCert ends the attempt with IdentityException, and the call
            // is not repeated.
            if (!CertPinningManager.getInstance().refreshServerCert(config.getContext())) {
                throw new IdentityException("GetServerCert response verification failed");
            } else {
                // The second attempt is outside the try, so a second pinning failure propagates
                // and no more than two attempts are made.
                result = call.call();
            }
        }

        return result;
    }

    // Retries the call once after the pinned server certificate has been refreshed
    private <T> T runWithServerCertRetryDirect(JsonThrowingCallable<T> call) throws ValidationException, IOException, JSONException {

        // Same logic as runWithServerCertRetry, but the callable may also throw JSONException,
        // which passes through to the caller.
        T result;
        try {
            result = call.call();
        } catch (CertPinningRetryException e) {

            if (!CertPinningManager.getInstance().refreshServerCert(config.getContext())) {
                throw new IdentityException("GetServerCert response verification failed");
            } else {
                result = call.call();
            }
        }

        return result;
    }

    /**
     * Marks the app visited and returns only the parsed visible flag.
     */
    private Boolean callMarkAppVisited(String appId) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = primaryApi.getAdminService().markAppVisited(appId).execute();

        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json).visible;
    }

    /**
     * Used by sendEventReport; posts the caller's JSON unchanged.
     */
    private BaseRecord callSubmitGenericNotification(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().submitGenericMobileNotificationUserResponse(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }


    /**
     * Update info is requested through secondaryApi, not the primary session client.
     */
    private StatusRecord callGetClientUpdateInfo(String version) throws ValidationException, ApplicationBase, IOException, JSONException {

        Response<ResponseBody> response = secondaryApi.getAdminService().getClientUpdateInfo(version).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new ClientUpdateInfoParser().parse(json);
    }

    @Override
    public StatusRecord getClientUpdateInfo(String version) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callGetClientUpdateInfo(version));
    }

    private BaseRecord callFetchJsonByUrl(String url) throws ValidationException, ApplicationBase, IOException, JSONException {

        // A null body here throws NullPointerException, not a parsed failure; the whole reply is
        // also logged at debug level.
        String jsonString = secondaryApi.getAdminService().getWithUrl(url).execute().body().string();
        LogUtil.debug(TAG, "jsonString " + jsonString);
        return new BaseResultParser().parse(new JSONObject(jsonString));
    }

    /**
     * The endpoint string is handed to updateDevicePolicy as given, and the raw body is returned.
     */
    private String callUpdateDevicePolicy(String endpoint) throws ValidationException, ApplicationBase, IOException {

        Response<ResponseBody> response = primaryApi.getAdminService().updateDevicePolicy(endpoint).execute();
        return response.body().string();
    }

    /**
     * Posts data to submitDCPublicKeyAndGetData and returns the BaseResultParser result.
     */
    private BaseRecord callSubmitDCPublicKeyAndGetData(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {

        RequestBody body = createJsonBody(data.toString());
        Response<ResponseBody> response = primaryApi.getAdminService().submitDCPublicKeyAndGetData(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public BaseRecord updateDeviceInfo(JSONObject data) throws ValidationException, JSONException, IOException {

        return runWithServerCertRetryDirect(() -> callSubmitDCPublicKeyAndGetData(data));
    }


    /**
     * Posts data to submitDerivedCredCSR; postDeviceData is the public entry point.
     */
    private BaseRecord callSubmitDerivedCredCsr(JSONObject data) throws ValidationException, ApplicationBase, IOException, JSONException {
        RequestBody body = createJsonBody(data.toString());

        Response<ResponseBody> response = primaryApi.getAdminService().submitDerivedCredCSR(body).execute();
        JSONObject json = new JSONObject(response.body().string());
        return new BaseResultParser().parse(json);
    }

    @Override
    public WebAppFetchSeedInfoResponse fetchWebAppSeedInfo(WebAppFetchSeedInfoRequest request) throws ValidationException, IOException {

        // Gson serializes the fetch request; the typed WebAppFetchSeedInfoResponse body is
        // returned, or null on an unsuccessful reply.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        RequestBody body = createJsonBody(json);
        Response<WebAppFetchSeedInfoResponse> response = primaryApi.getAdminService().getWebAppSeedInfo(body).execute();

        return response.body();
    }

    @Override
    public UserDirectoryQueryResults queryUsers(UsersQueryRequest request) throws ValidationException, IOException {

        // Queries directory users with the Gson-serialized request, without the retry helper.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        RequestBody body = createJsonBody(json);
        Response<UserDirectoryQueryResults> response = primaryApi.getAdminService().queryUsersFromDirectoryServices(body).execute();
        return response.body();
    }


    //Log upload

    private String callUploadAuditLog(JSONObject deviceSpec) throws ValidationException, ApplicationBase, IOException, JSONException {

        // getString throws JSONException when FileName, DeviceId or MailPayload is missing, so
        // nothing is sent without all three keys.
        File file = new File(deviceSpec.getString("FileName"));
        RequestBody deviceUuid = createTextBody(deviceSpec.getString("DeviceId"));
        RequestBody mailTo = createTextBody(deviceSpec.getString("MailPayload"));
        // The log file is sent as octet-stream and read only when the request is written.
        RequestBody music = createOctetBody(file);
        // The audit log part is named "AuditLog" and carries the file's own name.
        MultipartBody.Part media = MultipartBody.Part.createFormData("AuditLog", file.getName(), music);
        Response<ResponseBody> response = primaryApi.getAdminService().uploadAuditLog(deviceUuid,
                mailTo, media).execute();
        return response.body().string();
    }

    private String callUploadDeviceLog(JSONObject deviceSpec) throws ValidationException, ApplicationBase, IOException, JSONException {

        // Same three required keys as callUploadAuditLog; a missing one throws JSONException
        // before any request.
        File file = new File(deviceSpec.getString("FileName"));
        RequestBody deviceUuid = createTextBody(deviceSpec.getString("DeviceId"));
        RequestBody mailTo = createTextBody(deviceSpec.getString("MailPayload"));
        RequestBody music = createOctetBody(file);
        // Identical multipart shape to the audit upload, except the part name is "DeviceLog" and
        // the endpoint is uploadDeviceLog.
        MultipartBody.Part media = MultipartBody.Part.createFormData("DeviceLog", file.getName(), music);
        Response<ResponseBody> response = primaryApi.getAdminService().uploadDeviceLog(deviceUuid,
                mailTo, media).execute();
        return response.body().string();
    }
}
