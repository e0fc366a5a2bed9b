/*
 * Declares HTTP endpoints as a Retrofit interface; Retrofit builds the implementation from the
 * annotations, and each call returns a Call to execute or enqueue, except one that returns an
 * RxJava Observable. Paths starting with "/" resolve against the host root of the base URL, while
 * @Url methods take a full or relative URL supplied at call time. Requests are sent in four forms:
 * form fields, query parameters, multipart parts, or a caller-built RequestBody. Most methods
 * return a raw ResponseBody that the caller parses; typed return values need a matching converter
 * registered with Retrofit.
 */
package com.telravio.android.retrofit.tools.retrofit;

import com.telravio.android.rest.data.QRCodeLoginResult;
import com.telravio.android.rest.data.AlroVanReponse;
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemResponse;
import com.telravio.android.rest.data.pojo.alrovan.Credentials;
import com.telravio.android.rest.data.pojo.alrovan.DeleteSecItem;
import com.telravio.android.rest.data.pojo.alrovan.GetEncryptPublicKeyResponse;
import com.telravio.android.rest.data.pojo.alrovan.SecureItem;
import com.telravio.android.rest.data.pojo.alrovan.SecureItemImageValidatorResponse;
import com.telravio.android.rest.data.pojo.alrovan.UpdateSecureItemResponse;
import com.telravio.android.rest.data.pojo.alrovan.ValidateUsernameResponse;
import com.telravio.android.rest.data.pojo.userdirectory.GetUserDirectoryServices;
import com.telravio.android.rest.data.pojo.userdirectory.UserDirectoryQueryResults;
import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResponse;
import com.telravio.android.rest.data.pojo.webapps.WebAppSaveSeedResponse;
import com.telravio.android.rest.data.pojo.webapps.WebAppsSaveCredentials;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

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

import identity.sdk.ValidationException;

/* Define web service Identity Rest API interface */
public interface IdentityRetrofitService 
{
	@POST("/uprest/GenerateAppBinaryInfo")
	@FormUrlEncoded
	Call<ResponseBody> generateAppBinaryInfo(@Field("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	@POST("/uprest/GenerateAppBinaryUrl")
	@FormUrlEncoded
	Call<ResponseBody> getAppBinaryUrl(@Field("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	/**
	 * As a GET, appKey is sent as a URL-encoded "appkey" query parameter, and the request has no
	 * body.
	 */
	@GET("/uprest/MarkAppVisited")
	Call<ResponseBody> markAppVisited(@Query("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	/**
	 * Retrofit leaves out the X-CFY-CHALLENGEID header when mcfaSession is null; the same applies
	 * to the other methods that take this header.
	 */
	@POST("/uprest/GetMCFA")
	@FormUrlEncoded
	Call<ResponseBody> getWebAppUserCredential(@Field("appkey") String appKey, @Header("X-CFY-CHALLENGEID") String mcfaSession) throws ValidationException, JSONException, IOException;
	
	@POST("/sdk/userlookup")
	Call<ResponseBody> userLookup(@Body RequestBody Body) throws ValidationException, JSONException, IOException;
	
	/**
	 * Combines a header, a query parameter and a raw body in one call. The trailing slash in the
	 * path is sent exactly as written, and the response is converted to WebAppsSaveCredentials.
	 */
	@POST("/uprest/SetUserCredsForApp/")
	Call<WebAppsSaveCredentials> saveWebAppUserCredential(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Query("appkey")String appKey, @Body RequestBody saveCredentials) throws ValidationException, JSONException, IOException;
	
	/**
	 * A POST with no body parameter is sent with an empty body.
	 */
	@POST("/core/GetDirectoryServices")
	Call<GetUserDirectoryServices> getUserDirectoryService() throws ValidationException;
	
	@POST("/uprest/GetSecuredItemsData")
	Call<AlroVanReponse> fetchAlroVanList() throws ValidationException;
	
	@POST("/UserMgmt/DirectoryServiceQuery")
	Call<UserDirectoryQueryResults> queryUsersFromDirectoryServices(@Body RequestBody queryUserBody) throws ValidationException;
	
	@POST("/uprest/ValidateUsernameIsAllowed")
	Call<ValidateUsernameResponse> validateSecureItemUserName(@Body RequestBody queryUserBody) throws ValidationException;
	
	@Multipart
	@POST("/uprest/ValidateIconUpload")
	Call<SecureItemImageValidatorResponse> secureItemImageValidator(@Part("fileName") RequestBody imgFileName, @Part MultipartBody.Part body) throws ValidationException;
	
	@POST("/uprest/GetE2EEncryptionInfo")
	Call<GetEncryptPublicKeyResponse> getSecureItemPublicKey(@Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/AddSecuredItem")
	Call<AddSecureItemResponse> addSecureItem(@Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/DeleteSecuredItem")
	Call<DeleteSecItem> deleteSecuredItem(@Body RequestBody deleteSecItemReqBody) throws ValidationException;
	
	/**
	 * Only a query parameter is declared, so this POST sends an empty body with sItemKey in the
	 * URL.
	 */
	@POST("/uprest/GetSecuredItemByKey")
	Call<SecureItem> getSecuredItem(@Query("sItemKey") String secureItemKey) throws ValidationException;
	
	@POST("/uprest/UpdateSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemMetaData(@Body RequestBody reqBody) throws ValidationException;
	
	@Multipart
	@POST("/uprest/UploadSecuredItemIcon")
	Call<SecureItemImageValidatorResponse> saveSecureItemImage(@Part("sItemkey") RequestBody secureItemKey, @Part("fileName") RequestBody imgFileName, @Part MultipartBody.Part body) throws ValidationException;
	
	/**
	 * Sends sItemKey in the URL and the caller-built payload as the body at once.
	 */
	@POST("/uprest/GetCredsForSecuredItem")
	Call<Credentials> getCredentials(@Query("sItemKey") String secureItemKey, @Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/UpdateCredsForSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemCredentials(@Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/UpsertPermissionsForSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemPermissions(@Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/SaveTotpSeedForApp")
	Call<WebAppSaveSeedResponse> saveWebAppSeedInfo(@Body RequestBody reqBody) throws ValidationException;
	
	@POST("/uprest/GetTotpSeedForApp")
	Call<WebAppFetchSeedInfoResponse> getWebAppSeedInfo(@Body RequestBody reqBody) throws ValidationException;
	
	/**
	 * The session id is sent as a form field; the raw response is left for the caller to read.
	 */
	@FormUrlEncoded
	@POST("/zso/AuthenticateSession")
	Call<ResponseBody> authenticateSession(@Field("sessionId") String sessionId) throws ValidationException, IOException;
	
	@POST("/UserMgmt/ChangeUserPassword")
	Call<ResponseBody> ChangeUserPassword(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Body RequestBody reqBody) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/CustomerInfo")
	Call<ResponseBody> getCustomerInfo() throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/IosAppRest/GetLicenseKey")
	Call<ResponseBody> getLicenseKey(@Field("udid") String udid, @Field("configKey") String bundleId) throws ValidationException, JSONException, IOException;
	
	/**
	 * Sends the udid as a form field and the native-client marker as a header in one request.
	 */
	@POST("/IosAppRest/GetAllApps")
	@FormUrlEncoded
	Call<ResponseBody> getAllApps(@Field("udid") String udid, @Header("X-TELRAVIO-NATIVE-CLIENT") String nativeClient) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/ObtainDevSettings")
	Call<ResponseBody> obtainDevSettings(@Body RequestBody reqBody) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/UpdateDevSettings")
	Call<ResponseBody> updateDevSettings(@Body RequestBody reqBody) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/IosAppRest/AnnounceUnenroll")
	Call<ResponseBody> announceUnenroll(@Field("udid") String udid) throws ValidationException, IOException;
	
	@POST("/IosAppRest/HandleClientAppCommands")
	Call<ResponseBody> handleClientAppCommands(@Body RequestBody reqBody) throws ValidationException, JSONException, IOException;

	/**
	 * Generic way to send messages from mobile to server
	 */
	@POST("/IosAppRest/SubmitGenericMobileNotificationUserResponse")
	Call<ResponseBody> submitGenericMobileNotificationUserResponse(@Body RequestBody data) throws ValidationException, IOException;

	/**
	 * Primitive parameters are sent as their string forms, such as "true" or "30". A null String
	 * parameter drops that query key from the URL.
	 */
	@GET("/IosAppRest/SubmitOtpCode")
	Call<ResponseBody> submitOtpCode(
		@Query("otpCode") String otpCode,
		@Query("optKeyVersion") int optKeyVersion, @Query("otpTimestamp") long otpTimestamp, @Query("userAccepted") boolean userAccepted,
		@Query("otpCodeExpiryInterval") int otpCodeExpiryInterval, @Query("challengeAnswer") String challengeAnswer, @Query("oathProfileUuid") String oathProfileUuid) throws ValidationException, JSONException, IOException;

	/**
	 * This overload of the same endpoint adds the userSelectedOption parameter; Java chooses
	 * between the two overloads by argument count and types.
	 */
	@GET("/IosAppRest/SubmitOtpCode")
	Call<ResponseBody> submitOtpCode(
		@Query("otpCode") String otpCode,
		@Query("optKeyVersion") int optKeyVersion, @Query("otpTimestamp") long otpTimestamp, @Query("userAccepted") boolean userAccepted,
		@Query("userSelectedOption") String userSelectedOption, @Query("otpCodeExpiryInterval") int otpCodeExpiryInterval, @Query("challengeAnswer") String challengeAnswer, @Query("oathProfileUuid") String oathProfileUuid) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/FastAndroidEnrollV2")
	Call<ResponseBody> fastEnrollV2(@Body RequestBody regBody) throws IOException;
	
	@Streaming
	@GET
	Call<ResponseBody> downloadApk(@Url String url);
	
	/**
	 * The full target comes from the url argument; like the other bodiless POSTs, it sends an
	 * empty body.
	 */
	@POST
	Call<ResponseBody> fetchAuthCookie(@Url String url) throws ValidationException, IOException;
	
	@FormUrlEncoded
	@POST("/sdk/getsamltoken")
	Call<ResponseBody> requestSAMLToken(@Field("DeviceID") String deviceId, @Field("target") String url) throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GetDerivedCredentials")
	Call<ResponseBody> getDerivedCredentials(@Query("udid") String udid) throws ValidationException, IOException;
	
	@GET
	Call<ResponseBody> getIcon(@Url String iconURL) throws ValidationException, IOException;
	
	/**
	 * A generic GET to any URL, returning the raw body; unlike getIcon it declares no checked
	 * exceptions.
	 */
	@GET
	Call<ResponseBody> getWithUrl(@Url String url);
	
	@POST("/IosAppRest/VerifySdkApp")
	Call<ResponseBody> verifySdkApp(@Body RequestBody callData) throws ValidationException, JSONException, IOException;
	
	@POST("/iosapprest/SubmitDerivedCredentialCsr")
	Call<ResponseBody> submitDerivedCredCSR(@Body RequestBody callData) throws ValidationException, IOException;
	
	@POST("/Afw/GetProvisioningInfo")
	Call<ResponseBody> getAfwProvisioningInfo() throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GenerateAfwGooglePlaySetupInfo")
	Call<ResponseBody> getAfwGooglePlaySetupInfo() throws ValidationException, JSONException, IOException;
	
	@POST("/Afw/GetUserAccountState")
	Call<ResponseBody> getAfwUserAccountState(@Body RequestBody callData) throws ValidationException, JSONException, IOException;

	/**
	 * get Client user cert
	 */
	@GET("/IosAppRest/UserCert")
	Call<ResponseBody> getClientUserCert(@Query("udid") String udid) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/security/GetOneTimePassword")
	Call<ResponseBody> getOneTimePassword(@Field("use") String use) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/Attestation/CreateNonce")
	Call<ResponseBody> createCloudNonce(@Field("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/UpdateDevicePolicy")
	@FormUrlEncoded
	Call<ResponseBody> updateDevicePolicy(@Field("udid") String udid) throws ValidationException, IOException;

	@POST("/Attestation/GetAttestationState")
	Call<ResponseBody> getAttestationState(@Body RequestBody body) throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GetClientUpdateInfo")
	Call<ResponseBody> getClientUpdateInfo(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@GET("/oath/GetProfileListForDevice")
	Call<ResponseBody> getProfileListForDevice() throws ValidationException, JSONException, IOException;

	@POST("/oath/SaveProfile")
	Call<ResponseBody> saveProfile(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Body RequestBody body) throws ValidationException, JSONException, IOException;

	@POST("/oath/DeleteProfiles")
	Call<ResponseBody> deleteProfiles(@Body RequestBody body) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/Attestation/SetDisabledAttestationState")
	Call<ResponseBody> setDisabledAttestationState(@Field("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign")
	Call<ResponseBody> submitDCPublicKeyAndGetData(@Body RequestBody body) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/SubmitDerivedCredsCsrSignature")
	Call<ResponseBody> submitDCCSRSignature(@Body RequestBody body) throws ValidationException, JSONException, IOException;
	
	@GET("/Mobile/GetMyDevices")
	Call<ResponseBody> getMyDevices() throws ValidationException, JSONException, IOException;

	@POST("/Mobile/GetSignedServerCert")
	Call<ResponseBody> getServerCert() throws ValidationException, JSONException, IOException;

	/**
	 * The multi-command flag travels as a header string next to the raw body.
	 */
	@POST("/ios/callback")
	Call<ResponseBody> retrieveMdmInfo(@Header("X-MM-Multi-Command") String isMultipleCommand, @Body RequestBody body);
	
	@POST("/sdk/GetApplication")
	@FormUrlEncoded
	Call<ResponseBody> reloadAppPolicy(@Field("immutableid") String árgs) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/WipeDevice")
	Call<ResponseBody> wipeDevice(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/RemoveDeviceProfile")
	Call<ResponseBody> removeDeviceProfile(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	/**
	 * The only method that returns an Observable, so it needs an RxJava 2 call adapter factory
	 * registered, or Retrofit can't build the method. The result is converted to
	 * QRCodeLoginResult.
	 */
	@POST
	Observable<QRCodeLoginResult> qrCodeLoginPortal(@Url String qrCodeLoginUrl) throws ValidationException;
	
	/**
	 * The remote path is a form field; readFile and deleteFile use the same shape and differ only
	 * in endpoint.
	 */
	@POST("/core/DeleteFile")
	@FormUrlEncoded
	Call<ResponseBody> deleteFile(@Field("path") String remotePath) throws ValidationException, JSONException, IOException;
	
	@POST("/core/ReadFile")
	@FormUrlEncoded
	Call<ResponseBody> readFile(@Field("path") String remotePath) throws ValidationException, JSONException, IOException;
	
	/**
	 * Both values travel as named multipart parts, "path" and "text", each built by the caller as
	 * a RequestBody.
	 */
	@Multipart
	@POST("/core/WriteFile")
	Call<ResponseBody> writeFile(@Part("path") RequestBody remotePath, @Part("text") RequestBody objectText) throws ValidationException, JSONException, IOException;

	/**
	 * Part names are sent exactly as written, so this endpoint receives "DeviceId" while
	 * uploadAuditLog sends "deviceId"; the file goes in the unnamed MultipartBody.Part.
	 */
	@Multipart
	@POST("/DeviceLog/PostDeviceLog")
	Call<ResponseBody> uploadDeviceLog(@Part("DeviceId")RequestBody deviceId, @Part("MailPayload")RequestBody mailPayload, @Part MultipartBody.Part body) throws ValidationException, JSONException, IOException;

	@Multipart
	@POST("/DeviceLog/PostDeviceAuditLog")
	Call<ResponseBody> uploadAuditLog(@Part("deviceId")RequestBody deviceId, @Part("MailPayload")RequestBody mailPayload, @Part MultipartBody.Part body) throws ValidationException, JSONException, IOException;
}
