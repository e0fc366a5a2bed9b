/*
 * Declares the HTTP endpoints the client calls, for Retrofit to implement as a runtime proxy. Each
 * method maps to a single request: fixed paths resolve against the base URL, and @Url methods take
 * a complete URL instead. Most methods return a Call whose raw ResponseBody the caller executes,
 * reads and closes. QR login is the exception: it returns an Observable of an already-converted
 * result. The throws clauses only shape the caller's compile-time handling, because network
 * failures surface when the Call is executed.
 */
package com.telravio.android.retrofit.tools.retrofit;

import com.telravio.android.rest.data.QRCodeLoginResult;

import shared.sdk.core.ApiException;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service interface used to query the web services.
 *
 */
public interface TelravioRetrofitService {
    // Will use retrofit2.http.Url as url
    @GET
    Call<ResponseBody> getWithUrl(@Url String url);

    @FormUrlEncoded
    @POST("/zso/AuthenticateSession")
    Call<ResponseBody> authenticateSession(@Field("sessionId") String sessionId) throws ApiException, IOException;

    /**
     * A leading "/" makes Retrofit resolve the path from the host root, dropping any path segment
     * of the base URL.
     */
    @GET("/Mobile/GetMyDevices")
    Call<ResponseBody> getMyDevices() throws ApiException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/uprest/GetMCFA")
    Call<ResponseBody> getWebAppUserCredential(@Field("appkey") String appkey) throws ApiException, JSONException, IOException;

    /**
     * The appkey goes in the query string and the RequestBody is sent as is, with its own content
     * type; the trailing slash in the path is kept.
     */
    @POST("/uprest/SetUserCredsForApp/")
    Call<ResponseBody> saveWebAppUserCredential(@Query("appkey") String appkey, @Body RequestBody body) throws ApiException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/core/ReadFile")
    Call<ResponseBody> readFile(@Field("path") String path) throws ApiException, JSONException, IOException;

    /**
     * The Java parameter is named name, but it is sent as the "path" form field.
     */
    @FormUrlEncoded
    @POST("/core/DeleteFile")
    Call<ResponseBody> deleteFile(@Field("path") String name) throws ApiException, JSONException, IOException;

    @Multipart
    @POST("/core/WriteFile")
    Call<ResponseBody> writeFile(@Part("path") RequestBody path, @Part("text") RequestBody text) throws ApiException, JSONException, IOException;

    /**
     * Posts the immutableid form field to the GetApplication endpoint.
     */
    @FormUrlEncoded
    @POST("/sdk/GetApplication")
    Call<ResponseBody> reloadAppPolicy(@Field("immutableid") String immutableid) throws ApiException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/Attestation/CreateNonce")
    Call<ResponseBody> createCloudNonce(@Field("deviceId") String deviceId) throws ApiException, JSONException, IOException;

    @POST("/Attestation/GetAttestationState")
    Call<ResponseBody> getAttestationState(@Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * Sends only the deviceId form field; the endpoint's response body is returned raw.
     */
    @FormUrlEncoded
    @POST("/Attestation/SetDisabledAttestationState")
    Call<ResponseBody> setDisabledAttestationState(@Field("deviceId") String deviceId) throws ApiException, JSONException, IOException;

    /**
     * Retrofit leaves out a header whose value is null, so a null clientType sends no
     * X-TELRAVIO-NATIVE-CLIENT header.
     */
    @FormUrlEncoded
    @POST("/IosAppRest/GetAllApps")
    Call<ResponseBody> getAllApps(@Field("udid") String deviceId, @Header("X-TELRAVIO-NATIVE-CLIENT") String clientType) throws ApiException, JSONException, IOException;

    @POST("/iosapprest/SubmitDerivedCredentialCsr")
    Call<ResponseBody> submitDerivedCredCSR(@Body RequestBody requestBody) throws ApiException, IOException;

    /**
     * A GET with udid as a query parameter; Retrofit omits the parameter when deviceId is null.
     */
    @GET("/IosAppRest/GetDerivedCredentials")
    Call<ResponseBody> getDerivedCredentials(@Query("udid") String deviceId) throws ApiException, IOException;

    // QR code login
    @POST
    Observable<QRCodeLoginResult> qrCodeLoginPortal(@Url String url) throws ApiException;

    /**
     * Posts the udid form field to AnnounceUnenroll.
     */
    @FormUrlEncoded
    @POST("/IosAppRest/AnnounceUnenroll")
    Call<ResponseBody> announceUnenroll(@Field("udid") String deviceId) throws ApiException, IOException;

    /**
     * Two form fields, DeviceID and target; field names are case-sensitive as written here.
     */
    @FormUrlEncoded
    @POST("/sdk/getsamltoken")
    Call<ResponseBody> requestSAMLToken(@Field("DeviceID") String deviceId, @Field("target") String target) throws ApiException, JSONException, IOException;

    /**
     * Returns the raw body, which the caller reads to obtain the binary URL.
     */
    @FormUrlEncoded
    @POST("/uprest/GenerateAppBinaryUrl")
    Call<ResponseBody> getAppBinaryUrl(@Field("appkey") String appkey) throws ApiException, JSONException, IOException;

    @GET
    @Streaming
    Call<ResponseBody> downloadApk(@Url String url);

    /**
     * Form-posts the appkey to GenerateAppBinaryInfo.
     */
    @FormUrlEncoded
    @POST("/uprest/GenerateAppBinaryInfo")
    Call<ResponseBody> generateAppBinaryInfo(@Field("appkey") String appkey) throws ApiException, JSONException, IOException;

    /**
     * Posts a caller-built RequestBody to userlookup.
     */
    @POST("/sdk/userlookup")
    Call<ResponseBody> userLookup(@Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * The single form field is named "use".
     */
    @FormUrlEncoded
    @POST("/security/GetOneTimePassword")
    Call<ResponseBody> getOneTimePassword(@Field("use")String use) throws ApiException, JSONException, IOException;

    // submit OTP code related notification.
    @GET("/IosAppRest/SubmitOtpCode")
    Call<ResponseBody> submitOtpCode(@Query("otpCode")String otpCode,
                                     @Query("optKeyVersion")int keyVersion,
                                     @Query("otpTimestamp")long otpTimestamp,
                                     @Query("userAccepted")boolean userAccepted,
                                     @Query("otpCodeExpiryInterval")int codeExpireTime,
                                     @Query("challengeAnswer")String challengeAnswer,
                                     @Query("oathProfileUuid")String oathProfileUuid) throws ApiException, JSONException, IOException;

    // post device streaming log
    @Multipart
    @POST("/DeviceLog/PostDeviceLog")
    Call<ResponseBody> uploadDeviceLog(
            @Part("DeviceId") RequestBody deviceId,
            @Part("MailPayload") RequestBody mailPayload,
            @Part MultipartBody.Part streamingLog) throws ApiException, JSONException, IOException;

    // post device audit Log
    @Multipart
    @POST("/DeviceLog/PostDeviceAuditLog")
    Call<ResponseBody> uploadAuditLog(
            @Part("deviceId") RequestBody deviceId,
            @Part("MailPayload") RequestBody mailPayload,
            @Part MultipartBody.Part auditLog) throws ApiException, JSONException, IOException;

    /**
     * Unlike most methods here, this one declares only IOException.
     */
    @POST("/mobile/FastAndroidEnrollV2")
    Call<ResponseBody> fastEnrollV2(@Body RequestBody requestBody) throws IOException;

    // Work profile
    @POST("/Afw/GetProvisioningInfo")
    Call<ResponseBody> getAfwProvisioningInfo() throws ApiException, JSONException, IOException;

    /**
     * Posts a caller-built RequestBody to DeleteProfiles.
     */
    @POST("/oath/DeleteProfiles")
    Call<ResponseBody> deleteProfiles(@Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * The challenge id travels as the X-CFY-CHALLENGEID header alongside the body; a null
     * challengeId sends no header.
     */
    @POST("/oath/SaveProfile")
    Call<ResponseBody> saveProfile(@Header("X-CFY-CHALLENGEID") String challengeId, @Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * deviceId is passed as a query parameter on a GET.
     */
    @GET("/IosAppRest/GetClientUpdateInfo")
    Call<ResponseBody> getClientUpdateInfo(@Query("deviceId") String deviceId) throws ApiException, JSONException, IOException;

    /**
     * Declares no checked exceptions, yet executing the returned Call can still throw IOException.
     */
    @POST("/ios/callback")
    Call<ResponseBody> retrieveMdmInfo(@Header("X-MM-Multi-Command") String multiCommand, @Body RequestBody requestBody);

    /**
     * Posts a caller-built RequestBody to GetUserAccountState.
     */
    @POST("/Afw/GetUserAccountState")
    Call<ResponseBody> getAfwUserAccountState(@Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * Form-posts the udid field to UpdateDevicePolicy.
     */
    @FormUrlEncoded
    @POST("/IosAppRest/UpdateDevicePolicy")
    Call<ResponseBody> updateDevicePolicy(@Field("udid") String udid) throws ApiException, IOException;

    @POST
    Call<ResponseBody> fetchAuthCookie(@Url String url) throws ApiException, IOException;

    /**
     * A POST with neither parameters nor body, so Retrofit sends an empty request body.
     */
    @POST("/IosAppRest/CustomerInfo")
    Call<ResponseBody> getCustomerInfo() throws ApiException, JSONException, IOException;

    // get ProfileList
    @GET("/oath/GetProfileListForDevice")
    Call<ResponseBody> getProfileListForDevice() throws ApiException, JSONException, IOException;


    // Afw
    @GET("/IosAppRest/GenerateAfwGooglePlaySetupInfo")
    Call<ResponseBody> getAfwGooglePlaySetupInfo() throws ApiException, JSONException, IOException;

    // get Derived Cred client user certificate
    @GET("/IosAppRest/UserCert")
    Call<ResponseBody> getClientUserCert(@Query("udid") String deviceId) throws ApiException, JSONException, IOException;

    // Change UserPassword
    @POST("/UserMgmt/ChangeUserPassword")
    Call<ResponseBody> ChangeUserPassword(@Header("X-CFY-CHALLENGEID") String challengeId, @Body RequestBody requestBody) throws ApiException, JSONException, IOException;

    /**
     * The caller supplies the signature already encoded as a RequestBody.
     */
    @POST("/IosAppRest/SubmitDerivedCredsCsrSignature")
    Call<ResponseBody> submitDCCSRSignature(@Body RequestBody signature) throws ApiException, JSONException, IOException;

    /**
     * Sends the public key as a RequestBody; the data to sign comes back in the raw response.
     */
    @POST("/IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign")
    Call<ResponseBody> submitDCPublicKeyAndGetData(@Body RequestBody publicKey) throws ApiException, JSONException, IOException;

    /**
     * Posts the caller-built notification response body.
     */
    @POST("/IosAppRest/SubmitGenericMobileNotificationUserResponse")
    Call<ResponseBody> submitGenericMobileNotificationUserResponse(@Body RequestBody genericNotificationResponse) throws ApiException, IOException;

    /**
     * Sends both udid and configKey as form fields; either one is omitted if null.
     */
    @FormUrlEncoded
    @POST("/IosAppRest/GetLicenseKey")
    Call<ResponseBody> getLicenseKey(@Field("udid") String udid, @Field("configKey") String configKey) throws ApiException, JSONException, IOException;

    /**
     * Posts a caller-built RequestBody to ObtainDevSettings.
     */
    @POST("/IosAppRest/ObtainDevSettings")
    Call<ResponseBody> obtainDevSettings(@Body RequestBody requestBody) throws ApiException, JSONException, IOException ;

    @GET
    Call<ResponseBody> getIcon(@Url String iconUrl) throws ApiException, IOException;

    /**
     * The appkey goes in the query string of a GET.
     */
    @GET("/uprest/MarkAppVisited")
    Call<ResponseBody> markAppVisited(@Query("appkey") String appkey) throws ApiException, JSONException, IOException;

    /**
     * Posts the certificate data as a caller-built RequestBody.
     */
    @POST("/IosAppRest/VerifySdkApp")
    Call<ResponseBody> verifySdkApp(@Body RequestBody certData) throws ApiException, JSONException, IOException;

    // IosAppRest/HandleClientAppCommands
    @POST("/IosAppRest/HandleClientAppCommands")
    Call<ResponseBody> handleClientAppCommands(@Body RequestBody clientAppCmd) throws ApiException, JSONException, IOException ;

    /**
     * Posts the settings as a caller-built RequestBody.
     */
    @POST("/IosAppRest/UpdateDevSettings")
    Call<ResponseBody> updateDevSettings(@Body RequestBody settings) throws ApiException, JSONException, IOException ;

    // get device Server Cert
    @POST("/Mobile/GetSignedServerCert")
    Call<ResponseBody> getServerCert() throws ApiException, JSONException, IOException;

    /**
     * A POST carrying deviceId only in the query string, with an empty body.
     */
    @POST("/mobile/RemoveDeviceProfile")
    Call<ResponseBody> removeDeviceProfile(@Query("deviceId") String deviceId) throws ApiException, JSONException, IOException;

    /**
     * Same shape as removeDeviceProfile: deviceId goes in the query string and the POST body is
     * empty.
     */
    @POST("/mobile/WipeDevice")
    Call<ResponseBody> wipeDevice(@Query("deviceId") String deviceId) throws ApiException, JSONException, IOException;
}
