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

import io.reactivex.l_2;

import java.io.IOException;

import jb.c0_2;
import jb.e0_2;
import jb.y_2;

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
	/**
	 * Every path starts with a slash, so Retrofit resolves it from the host root and drops any
	 * path part of the base URL. Form fields with a null value are left out of the request.
	 */
	@POST("/uprest/GenerateAppBinaryInfo")
	@FormUrlEncoded
	Call<e0_2> generateAppBinaryInfo(@Field("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	@POST("/uprest/GenerateAppBinaryUrl")
	@FormUrlEncoded
	Call<e0_2> getAppBinaryUrl(@Field("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	@GET("/uprest/MarkAppVisited")
	Call<e0_2> markAppVisited(@Query("appkey") String appKey) throws ValidationException, JSONException, IOException;
	
	/**
	 * A null challenge id drops the X-CFY-CHALLENGEID header entirely instead of sending an empty
	 * one.
	 */
	@POST("/uprest/GetMCFA")
	@FormUrlEncoded
	Call<e0_2> getWebAppUserCredential(@Field("appkey") String appKey, @Header("X-CFY-CHALLENGEID") String mcfaSession) throws ValidationException, JSONException, IOException;
	
	@POST("/sdk/userlookup")
	Call<e0_2> userLookup(@Body c0_2 Body) throws ValidationException, JSONException, IOException;
	
	/**
	 * The trailing slash is part of the path and is sent as written. The app key travels in the
	 * query string, while the credentials go in the body.
	 */
	@POST("/uprest/SetUserCredsForApp/")
	Call<WebAppsSaveCredentials> saveWebAppUserCredential(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Query("appkey")String appKey, @Body c0_2 saveCredentials) throws ValidationException, JSONException, IOException;
	
	@POST("/core/GetDirectoryServices")
	Call<GetUserDirectoryServices> getUserDirectoryService() throws ValidationException;
	
	@POST("/uprest/GetSecuredItemsData")
	Call<AlroVanReponse> fetchAlroVanList() throws ValidationException;
	
	@POST("/UserMgmt/DirectoryServiceQuery")
	Call<UserDirectoryQueryResults> queryUsersFromDirectoryServices(@Body c0_2 queryUserBody) throws ValidationException;
	
	@POST("/uprest/ValidateUsernameIsAllowed")
	Call<ValidateUsernameResponse> validateSecureItemUserName(@Body c0_2 queryUserBody) throws ValidationException;
	
	/**
	 * The unnamed part must carry its own name and headers, because Retrofit adds none for it. The
	 * file name is sent as a separate named part.
	 */
	@Multipart
	@POST("/uprest/ValidateIconUpload")
	Call<SecureItemImageValidatorResponse> secureItemImageValidator(@Part("fileName") c0_2 imgFileName, @Part y_2.c_2 body) throws ValidationException;
	
	@POST("/uprest/GetE2EEncryptionInfo")
	Call<GetEncryptPublicKeyResponse> getSecureItemPublicKey(@Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/AddSecuredItem")
	Call<AddSecureItemResponse> addSecureItem(@Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/DeleteSecuredItem")
	Call<DeleteSecItem> deleteSecuredItem(@Body c0_2 deleteSecItemReqBody) throws ValidationException;
	
	@POST("/uprest/GetSecuredItemByKey")
	Call<SecureItem> getSecuredItem(@Query("sItemKey") String secureItemKey) throws ValidationException;
	
	@POST("/uprest/UpdateSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemMetaData(@Body c0_2 reqBody) throws ValidationException;
	
	/**
	 * Part names are case-sensitive as written here; this call uses "sItemkey" while the other
	 * secure item calls use the query name "sItemKey".
	 */
	@Multipart
	@POST("/uprest/UploadSecuredItemIcon")
	Call<SecureItemImageValidatorResponse> saveSecureItemImage(@Part("sItemkey") c0_2 secureItemKey, @Part("fileName") c0_2 imgFileName, @Part y_2.c_2 body) throws ValidationException;
	
	@POST("/uprest/GetCredsForSecuredItem")
	Call<Credentials> getCredentials(@Query("sItemKey") String secureItemKey, @Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/UpdateCredsForSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemCredentials(@Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/UpsertPermissionsForSecuredItem")
	Call<UpdateSecureItemResponse> updateSecureItemPermissions(@Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/SaveTotpSeedForApp")
	Call<WebAppSaveSeedResponse> saveWebAppSeedInfo(@Body c0_2 reqBody) throws ValidationException;
	
	@POST("/uprest/GetTotpSeedForApp")
	Call<WebAppFetchSeedInfoResponse> getWebAppSeedInfo(@Body c0_2 reqBody) throws ValidationException;
	
	@FormUrlEncoded
	@POST("/zso/AuthenticateSession")
	Call<e0_2> authenticateSession(@Field("sessionId") String sessionId) throws ValidationException, IOException;
	
	@POST("/UserMgmt/ChangeUserPassword")
	Call<e0_2> ChangeUserPassword(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Body c0_2 reqBody) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/CustomerInfo")
	Call<e0_2> getCustomerInfo() throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/IosAppRest/GetLicenseKey")
	Call<e0_2> getLicenseKey(@Field("udid") String udid, @Field("configKey") String bundleId) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/GetAllApps")
	@FormUrlEncoded
	Call<e0_2> getAllApps(@Field("udid") String udid, @Header("X-TELRAVIO-NATIVE-CLIENT") String nativeClient) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/ObtainDevSettings")
	Call<e0_2> obtainDevSettings(@Body c0_2 reqBody) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/UpdateDevSettings")
	Call<e0_2> updateDevSettings(@Body c0_2 reqBody) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/IosAppRest/AnnounceUnenroll")
	Call<e0_2> announceUnenroll(@Field("udid") String udid) throws ValidationException, IOException;
	
	@POST("/IosAppRest/HandleClientAppCommands")
	Call<e0_2> handleClientAppCommands(@Body c0_2 reqBody) throws ValidationException, JSONException, IOException;

	/**
	 * Generic way to send messages from mobile to server
	 */
	@POST("/IosAppRest/SubmitGenericMobileNotificationUserResponse")
	Call<e0_2> submitGenericMobileNotificationUserResponse(@Body c0_2 data) throws ValidationException, IOException;

	/**
	 * Both overloads hit the same endpoint. A null String query value is left out of the URL, so
	 * optional answers may be passed as null.
	 */
	@GET("/IosAppRest/SubmitOtpCode")
	Call<e0_2> submitOtpCode(
		@Query("otpCode") String otpCode,
		@Query("optKeyVersion") int optKeyVersion, @Query("otpTimestamp") long otpTimestamp, @Query("userAccepted") boolean userAccepted,
		@Query("otpCodeExpiryInterval") int otpCodeExpiryInterval, @Query("challengeAnswer") String challengeAnswer, @Query("oathProfileUuid") String oathProfileUuid) throws ValidationException, JSONException, IOException;

	/**
	 * This overload differs only by the extra userSelectedOption query value.
	 */
	@GET("/IosAppRest/SubmitOtpCode")
	Call<e0_2> submitOtpCode(
		@Query("otpCode") String otpCode,
		@Query("optKeyVersion") int optKeyVersion, @Query("otpTimestamp") long otpTimestamp, @Query("userAccepted") boolean userAccepted,
		@Query("userSelectedOption") String userSelectedOption, @Query("otpCodeExpiryInterval") int otpCodeExpiryInterval, @Query("challengeAnswer") String challengeAnswer, @Query("oathProfileUuid") String oathProfileUuid) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/FastAndroidEnrollV2")
	Call<e0_2> fastEnrollV2(@Body c0_2 regBody) throws IOException;
	
	/**
	 * With streaming the body is read from the network as it is consumed instead of being buffered
	 * in memory. The caller must read it fully or close it.
	 */
	@Streaming
	@GET
	Call<e0_2> downloadApk(@Url String url);
	
	/**
	 * A full URL passed here replaces the base URL entirely. The POST goes out without a request
	 * body.
	 */
	@POST
	Call<e0_2> fetchAuthCookie(@Url String url) throws ValidationException, IOException;
	
	@FormUrlEncoded
	@POST("/sdk/getsamltoken")
	Call<e0_2> requestSAMLToken(@Field("DeviceID") String deviceId, @Field("target") String url) throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GetDerivedCredentials")
	Call<e0_2> getDerivedCredentials(@Query("udid") String udid) throws ValidationException, IOException;
	
	/**
	 * The icon URL may point to a host other than the base URL.
	 */
	@GET
	Call<e0_2> getIcon(@Url String iconURL) throws ValidationException, IOException;
	
	/**
	 * A relative URL is resolved against the base URL, while an absolute one is used as given.
	 */
	@GET
	Call<e0_2> getWithUrl(@Url String url);
	
	@POST("/IosAppRest/VerifySdkApp")
	Call<e0_2> verifySdkApp(@Body c0_2 callData) throws ValidationException, JSONException, IOException;
	
	@POST("/iosapprest/SubmitDerivedCredentialCsr")
	Call<e0_2> submitDerivedCredCSR(@Body c0_2 callData) throws ValidationException, IOException;
	
	@POST("/Afw/GetProvisioningInfo")
	Call<e0_2> getAfwProvisioningInfo() throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GenerateAfwGooglePlaySetupInfo")
	Call<e0_2> getAfwGooglePlaySetupInfo() throws ValidationException, JSONException, IOException;
	
	@POST("/Afw/GetUserAccountState")
	Call<e0_2> getAfwUserAccountState(@Body c0_2 callData) throws ValidationException, JSONException, IOException;

	/**
	 * get Client user cert
	 */
	@GET("/IosAppRest/UserCert")
	Call<e0_2> getClientUserCert(@Query("udid") String udid) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/security/GetOneTimePassword")
	Call<e0_2> getOneTimePassword(@Field("use") String use) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/Attestation/CreateNonce")
	Call<e0_2> createCloudNonce(@Field("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/UpdateDevicePolicy")
	@FormUrlEncoded
	Call<e0_2> updateDevicePolicy(@Field("udid") String udid) throws ValidationException, IOException;

	@POST("/Attestation/GetAttestationState")
	Call<e0_2> getAttestationState(@Body c0_2 body) throws ValidationException, JSONException, IOException;
	
	@GET("/IosAppRest/GetClientUpdateInfo")
	Call<e0_2> getClientUpdateInfo(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@GET("/oath/GetProfileListForDevice")
	Call<e0_2> getProfileListForDevice() throws ValidationException, JSONException, IOException;

	@POST("/oath/SaveProfile")
	Call<e0_2> saveProfile(@Header("X-CFY-CHALLENGEID") String mcfaSession, @Body c0_2 body) throws ValidationException, JSONException, IOException;

	@POST("/oath/DeleteProfiles")
	Call<e0_2> deleteProfiles(@Body c0_2 body) throws ValidationException, JSONException, IOException;
	
	@FormUrlEncoded
	@POST("/Attestation/SetDisabledAttestationState")
	Call<e0_2> setDisabledAttestationState(@Field("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign")
	Call<e0_2> submitDCPublicKeyAndGetData(@Body c0_2 body) throws ValidationException, JSONException, IOException;
	
	@POST("/IosAppRest/SubmitDerivedCredsCsrSignature")
	Call<e0_2> submitDCCSRSignature(@Body c0_2 body) throws ValidationException, JSONException, IOException;
	
	@GET("/Mobile/GetMyDevices")
	Call<e0_2> getMyDevices() throws ValidationException, JSONException, IOException;

	@POST("/Mobile/GetSignedServerCert")
	Call<e0_2> getServerCert() throws ValidationException, JSONException, IOException;

	/**
	 * The multi-command flag is sent as a header string, exactly as the caller passes it.
	 */
	@POST("/ios/callback")
	Call<e0_2> retrieveMdmInfo(@Header("X-MM-Multi-Command") String isMultipleCommand, @Body c0_2 body);
	
	@POST("/sdk/GetApplication")
	@FormUrlEncoded
	Call<e0_2> reloadAppPolicy(@Field("immutableid") String árgs) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/WipeDevice")
	Call<e0_2> wipeDevice(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	@POST("/mobile/RemoveDeviceProfile")
	Call<e0_2> removeDeviceProfile(@Query("deviceId") String deviceId) throws ValidationException, JSONException, IOException;
	
	/**
	 * Unlike the other methods this one does not return Call, so the Retrofit instance needs a
	 * call adapter that can produce this return type.
	 */
	@POST
	l_2<QRCodeLoginResult> qrCodeLoginPortal(@Url String qrCodeLoginUrl) throws ValidationException;
	
	@POST("/core/DeleteFile")
	@FormUrlEncoded
	Call<e0_2> deleteFile(@Field("path") String remotePath) throws ValidationException, JSONException, IOException;
	
	@POST("/core/ReadFile")
	@FormUrlEncoded
	Call<e0_2> readFile(@Field("path") String remotePath) throws ValidationException, JSONException, IOException;
	
	/**
	 * Both values go as named multipart parts rather than form fields.
	 */
	@Multipart
	@POST("/core/WriteFile")
	Call<e0_2> writeFile(@Part("path") c0_2 remotePath, @Part("text") c0_2 objectText) throws ValidationException, JSONException, IOException;

	/**
	 * The device log and audit log uploads differ in path and in the case of the device id part
	 * name ("DeviceId" here, "deviceId" below). The server matches these names exactly.
	 */
	@Multipart
	@POST("/DeviceLog/PostDeviceLog")
	Call<e0_2> uploadDeviceLog(@Part("DeviceId")c0_2 deviceId, @Part("MailPayload")c0_2 mailPayload, @Part y_2.c_2 body) throws ValidationException, JSONException, IOException;

	@Multipart
	@POST("/DeviceLog/PostDeviceAuditLog")
	Call<e0_2> uploadAuditLog(@Part("deviceId")c0_2 deviceId, @Part("MailPayload")c0_2 mailPayload, @Part y_2.c_2 body) throws ValidationException, JSONException, IOException;
}
