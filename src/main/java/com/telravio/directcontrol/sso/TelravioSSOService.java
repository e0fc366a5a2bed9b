/*
 * Bound service that answers single-sign-on requests through one ISsoService binder. The
 * user-information, token, lookup and parse calls first run ensureAuthenticated. When no
 * enrollment session id above 0 is stored, it starts the enrollment activity and blocks on
 * enrollmentLock until the preference listener or notifyEnrollmentEnded wakes it. It then requires
 * enrollment and a caller package matched by the SSO session manager. Tokens are requested over
 * REST, kept encrypted in preferences per resource with an expiry recorded on a background thread,
 * and reused while more than ten minutes remain. Server failures become numeric error codes, and
 * codes 8 and 11 from token or lookup calls cause one re-enrollment and a single retry.
 */
package com.telravio.directcontrol.sso;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.telravio.agent.samsung.logging.AppLogger;
import com.telravio.android.rest.data.SamlTokenResponse;
import com.telravio.android.rest.data.UserLookupResponse;
import com.telravio.directcontrol.Telravio;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.EnrollmentManager;
import com.telravio.directcontrol.account.store.AccountStore;
import com.telravio.directcontrol.utilities.StringCipher;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;

import shared.client.core.ServerResponseException;
import shared.client.core.concurrent.BackgroundTask;
import shared.client.core.concurrent.ThreadPool;
import shared.client.core.prefs.Prefs;
import shared.client.core.rest.RestClient;
import shared.client.core.rest.RestClientFactory;
import shared.client.core.sso.aidl.AnyPackageData;
import shared.client.core.sso.aidl.DataPackageResult;
import shared.client.core.sso.aidl.ISsoService;
import shared.client.core.sso.aidl.ParsedSecurityToken;
import shared.client.core.sso.aidl.SecurityTokenResult;
import shared.client.core.sso.aidl.UserInformation;
import shared.client.core.sso.aidl.UserLookupResult;

public class TelravioSSOService extends Service {

    private static final String TAG = "TelravioSSOService";

    /**
     * Binder implementing the SSO service interface.
     */
    private final ISsoService.Stub binder = new ISsoService.Stub() {

        // True while a call is being repeated once after re-enrollment
        private boolean reenrolling;

        // Sets reenrolling around the nested getSecurityToken call so that the nested call returns
        // its result as it is instead of re-enrolling again. The finally clears the flag even when
        // the call throws. The nested call re-enters the binder monitor already held by the same
        // thread, which Java allows.
        private SecurityTokenResult retrySecurityToken(String resourceId, boolean alwaysUseFreshToken)
                throws RemoteException {
            reenrolling = true;
            try {
                return getSecurityToken(resourceId, alwaysUseFreshToken);
            } finally {
                reenrolling = false;
            }
        }

        // Same single-retry guard as retrySecurityToken, applied to userLookup.
        private UserLookupResult retryUserLookup(String[] users) throws RemoteException {
            reenrolling = true;
            try {
                return userLookup(users);
            } finally {
                reenrolling = false;
            }
        }

        // True when any package sharing the calling uid is matched by the SSO session manager. It
        // uses the packageManager field assigned in onCreate and reads the caller uid from the
        // current binder transaction.
        private boolean isCallerAuthorized() {
            String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
            for (String pkg : packages) {
                if (TelravioSSOService.this.ssoSessionManager.matchesPackage(pkg)) {
                    return true;
                }
            }
            return false;
        }

        // Throws IllegalAccessError unless the named package is among those the platform lists for
        // the calling uid. A caller can therefore only name its own package, or one sharing its
        // uid, as sender or receiver.
        private void checkCallerPackage(String aPackage) {
            int callingUid = Binder.getCallingUid();
            if (!Arrays.asList(getPackageManager().getPackagesForUid(callingUid)).contains(aPackage)) {
                throw new IllegalAccessError("This call is unauthorized");
            }
        }

        // Stores a data package for the calling package.
        @Override
        public DataPackageResult writeDataPackage(String pkgId, String receiverPackageName, byte[] message,
                int storeMode) throws RemoteException {
            // The check runs before the transfer service is fetched, so an unauthorized call
            // throws without touching it.
            checkCallerPackage(receiverPackageName);
            DataTransferService transferService = DataTransferService.getInstance();
            return transferService.writePackage(pkgId, message, storeMode, receiverPackageName);
        }

        // Reads a data package for the calling package.
        @Override
        public DataPackageResult readDataPackage(String pkgId, String senderPackageName)
                throws RemoteException {
            checkCallerPackage(senderPackageName);
            DataTransferService transferService = DataTransferService.getInstance();
            return transferService.readPackage(pkgId, senderPackageName);
        }

        // Reads a data package stored for any package.
        @Override
        public AnyPackageData readAnyPackageData(String pkgId, String senderPackageName)
                throws RemoteException {
            checkCallerPackage(senderPackageName);
            final DataTransferService transferService = DataTransferService.getInstance();
            return transferService.readAnyPackage(pkgId, senderPackageName);
        }

        // When no enrollment session exists, this blocks the calling binder thread until
        // enrollment ends or is cancelled. It then throws NotAuthorizedException if the device is
        // still not enrolled, or if the caller's packages still do not match after reauthenticate.
        private void ensureAuthenticated() throws AuthenticationFailedException, NotAuthorizedException {
            if (!isEnrollmentFinished()) {
                AppLogger.info(TAG, "Auth required");

                // Registered before the activity starts so that a preference change written by the
                // enrollment flow right after launch reaches the listener. The finally removes it
                // whatever the outcome.
                Prefs.registerListener(enrollmentListener);
                // Start enrollment activity
                Intent intent = new Intent(getBaseContext(), Telravio.class);
                // NEW_TASK is required because the activity is started from a service context,
                // which has no task of its own. CLEAR_TOP brings an existing instance forward
                // instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Mark the launch as an SSO enrollment
                intent.putExtra("extra_sso_enrollment", true);
                startActivity(intent);
                try {
                    AppLogger.info(TAG, "Wait for enrollment result");
                    // Returns once enrollmentLock is notified, either by the listener on
                    // cancellation or finished enrollment, or by a client calling
                    // notifyEnrollmentEnded.
                    waitForEnrollment();
                } catch (InterruptedException e) {
                    // Waiting for the enrollment was interrupted
                    throw new NotAuthorizedException();
                } finally {
                    Prefs.unregisterListener(enrollmentListener);
                }

                // Record the SSO session once an enrollment session exists
                if (hasEnrollmentSession()) {
                    // Recorded only when the wait ended with a session id, so a cancelled
                    // enrollment leaves the session manager unchanged.
                    ssoSessionManager.setEnrollmentTime(System.currentTimeMillis());
                    ssoSessionManager.persist();
                }
            }

            // Report exception if not enrolled by the end of the above
            // activity
            if (!isEnrolled()) {
                AppLogger.warn(TAG, "Device still not enrolled.");
                throw new NotAuthorizedException();
            }

            // A caller that does not match gets one reauthenticate call, which only logs in this
            // class and can be overridden; the second check below decides.
            if (!isCallerAuthorized()) {
                reauthenticate();
            }
            // Report exception if the caller still does not match after re-authentication
            if (!isCallerAuthorized()) {
                throw new NotAuthorizedException();
            }
        }

        @Override
        public synchronized void enrollDevice() throws RemoteException {
        }

        // Error code 3 stands for AuthenticationFailedException and 2 for NotAuthorizedException,
        // the same pairing the token, lookup and parse calls use. On success the user id comes
        // from the session manager and the name from preferences, empty when unset.
        @Override
        public synchronized UserInformation getUserInformation() throws RemoteException {
            AppLogger.info(TAG, "getUserInformation");

            try {
                ensureAuthenticated();
            } catch (AuthenticationFailedException e) {
                UserInformation ui = new UserInformation();
                ui.setErrorCode(3);
                return ui;
            } catch (NotAuthorizedException e) {
                UserInformation ui = new UserInformation();
                ui.setErrorCode(2);
                return ui;
            }

            UserInformation ui = new UserInformation();
            ui.setUserId(ssoSessionManager.getUserId());
            ui.setUserName(Prefs.getString("telravio_user", ""));
            return ui;
        }

        // Provides a security token for the resource.
        // alwaysUseFreshToken - always fetch a fresh token if true, use the cached token if
        // false and one is available.
        @Override
        public synchronized SecurityTokenResult getSecurityToken(String resourceId, boolean alwaysUseFreshToken)
                throws RemoteException {
            AppLogger.info(TAG, "Enter getSecurityToken:" + resourceId + ", alwaysUseFreshToken:"
                            + alwaysUseFreshToken);
            // The result is filled in place. Authentication failures and a cache hit return early;
            // otherwise the server request sets either a token or an error code and message.
            SecurityTokenResult policy = new SecurityTokenResult();
            try {
                ensureAuthenticated();
            } catch (AuthenticationFailedException e) {
                policy.setErrorCode((3));
                return policy;
            } catch (NotAuthorizedException e) {
                policy.setErrorCode((2));
                return policy;
            }
            // With alwaysUseFreshToken false, a non-empty cached token is returned. A null or
            // empty one falls through to a server request.
            if (!alwaysUseFreshToken) {
                String cachedToken = getCachedToken(resourceId);
                if (!TextUtils.isEmpty(cachedToken)) {
                    policy.setToken(cachedToken);
                    policy.setErrorCode((0));
                    return policy;
                }
            }
            try {
                String token = requestSamlToken(resourceId);
                // The new token replaces any cached token for this resource before it is returned,
                // and caching also schedules the background expiry recording.
                cacheSamlToken(resourceId, token);
                policy.setToken(token);
                policy.setErrorCode((0));
            } catch (TokenServiceException error) {
                // TokenServiceException and TokenRequestException carry their own codes. Anything
                // else, including the plain Exception that requestSamlToken throws when the
                // message contains the disabled text, becomes code 1 with the message prefixed.
                policy.setErrorCode((error.getErrorCode()));
                policy.setErrorMessage(error.getMessage());
            } catch (TokenRequestException error) {
                policy.setErrorCode((error.errorCode));
                policy.setErrorMessage(error.getMessage());
            } catch (Exception e) {
                policy.setErrorCode((1));
                policy.setErrorMessage("Failed to generate SAML token:" + e.getMessage());
            }
            // A call made from retrySecurityToken returns here, so re-enrollment and retry happen
            // at most once per outer call.
            if (reenrolling) {
                return policy;
            }
            // In requestSamlToken, 8 comes from DEVICE_NOT_FOUND_REASON_KEY and 11 from
            // CONNECTION_ERROR_CODE. After EnrollmentManager.reenroll the same request is repeated
            // once, and that result is returned whatever its code.
            if (policy.getErrorCode() == 8) {
                EnrollmentManager.reenroll(getApplicationContext());
                return retrySecurityToken(resourceId, alwaysUseFreshToken);
            } else if (policy.getErrorCode() == 11) {
                EnrollmentManager.reenroll(getApplicationContext());
                return retrySecurityToken(resourceId, alwaysUseFreshToken);
            }
            return policy;
        }

        // Looks up user information
        @Override
        public synchronized UserLookupResult userLookup(
                final String[] users) throws RemoteException {
            AppLogger.info(TAG, "Enter userLookup");
            UserLookupResult partialResult = new UserLookupResult();
            try {
                ensureAuthenticated();
                // lookupUsers reports server and network failures as error codes on the result
                // rather than as exceptions, so only the authentication exceptions are caught
                // here.
                partialResult = lookupUsers(users);
            } catch (AuthenticationFailedException e) {
                partialResult.setErrorCode(3);
                return partialResult;
            } catch (NotAuthorizedException e) {
                partialResult.setErrorCode(2);
                return partialResult;
            }

            if (reenrolling) {
                return partialResult;
            }
            // Same single retry as getSecurityToken. In lookupUsers, 8 comes from
            // DEVICE_NOT_FOUND_REASON_KEY and 11 from CONNECTION_ERROR_CODE.
            if (partialResult.getErrorCode() == 8) {
                EnrollmentManager.reenroll(getApplicationContext());
                return retryUserLookup(users);
            } else if (partialResult.getErrorCode() == 11) {
                EnrollmentManager.reenroll(getApplicationContext());
                return retryUserLookup(users);
            }
            return partialResult;
        }

        // Parses the security token, optionally verifying its signature.
        @Override
        public synchronized ParsedSecurityToken parseSecurityToken(final String token, final boolean verifySignature)
                throws RemoteException {
            AppLogger.info(TAG, "Enter parseSecurityToken");

            ParsedSecurityToken response = new ParsedSecurityToken();
            try {
                ensureAuthenticated();
                // The qualified this is needed because this binder method has the same name and
                // parameters. An unqualified call would call itself again.
                response = TelravioSSOService.this.parseSecurityToken(token, verifySignature);
                // If authentication or parsing throws, the error code lands on the initial empty
                // object, not on a partly parsed token.
                response.setErrorCode((0));
            } catch (TokenParseException e) {
                response.setErrorCode((6));
                response.setErrorMessage(e.getMessage());
            } catch (AuthenticationFailedException e) {
                response.setErrorCode((3));
            } catch (NotAuthorizedException e) {
                response.setErrorCode((2));
            } catch (Exception e) {
                response.setErrorCode((1));
                response.setErrorMessage("Failed to parse security token:" + e.getMessage());
            }

            return response;
        }

        @Override
        public void notifyEnrollmentEnded() throws RemoteException {
            // Not synchronized on the binder, so it can run while another binder thread holds the
            // binder monitor inside ensureAuthenticated. wait there releases only enrollmentLock,
            // which this block takes; notifyAll wakes every waiter.
            synchronized (enrollmentLock) {
                enrollmentLock.notifyAll();
            }
        }

    };

    /**
     * Copies each lookup field from the REST response onto the result. The response message
     * becomes the error message, and the error code is left for the caller to set.
     */
    private void copyLookupResult(UserLookupResult result, UserLookupResponse lookupResponse) {
        result.setDisplayName(lookupResponse.displayName);
        result.setMail(lookupResponse.mail);
        result.setGivenName(lookupResponse.givenName);
        result.setSurname(lookupResponse.surname);
        result.setUserPrincipalName(lookupResponse.userPrincipalName);
        result.setSamAccountName(lookupResponse.samAccountName);
        result.setUuid(lookupResponse.uuid);
        result.setDepartment(lookupResponse.department);
        result.setTitle(lookupResponse.title);
        result.setCompany(lookupResponse.company);
        result.setOffice(lookupResponse.office);
        result.setOfficePhone(lookupResponse.officePhone);
        result.setMobilePhone(lookupResponse.mobilePhone);
        result.setHomePhone(lookupResponse.homePhone);
        result.setStreetAddress(lookupResponse.streetAddress);
        result.setErrorMessage(lookupResponse.message);
        result.setCity(lookupResponse.city);
        result.setState(lookupResponse.state);
        result.setPostalCode(lookupResponse.postalCode);
        result.setCountry(lookupResponse.country);
        result.setManager(lookupResponse.manager);
        result.setDescription(lookupResponse.description);
        result.setEmployeeId(lookupResponse.employeeId);
        result.setDomain(lookupResponse.domain);
    }

    /**
     * Stores the token encrypted under its resource key, then records the expiry on a pool thread.
     * The expiry is the parsed expiration in epoch milliseconds, or -1 when parsing fails or gives
     * no date. Until the task runs, the expiry entry keeps its earlier value, 0 if never written.
     */
    private void cacheSamlToken(final String resourceId, final String token) {
        Prefs.putString(CACHED_TOKEN_PREFIX + resourceId, StringCipher.encrypt(token));
        // Record the token expiry time in the background.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                try {
                    // Signature is not checked. The call resolves to the service method, not the
                    // binder one, so no authentication runs on this pool thread.
                    ParsedSecurityToken parsedToken = parseSecurityToken(token, false);
                    Date expires = parsedToken.getExpirationDate();
                    if (expires != null) {
                        Log.i(TAG, "Record token expired time: " + expires.toString());
                        Prefs.putLong(CACHED_TOKEN_EXPIRE_PREFIX + resourceId,
                                expires.getTime());
                        return;
                    }
                } catch (TokenParseException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                // Reached when parsing throws or returns no expiration date. -1 makes
                // getCachedToken ignore this cache entry.
                Prefs.putLong(CACHED_TOKEN_EXPIRE_PREFIX + resourceId, -1);
            }
        });
    }

    /**
     * Returns the decrypted cached token or null, based on the recorded expiry. 0 means none
     * recorded yet, so the token is returned and cached again to schedule recording. -1 means
     * recording failed, so the cache is ignored. Otherwise the token is used only while more than
     * ten minutes remain.
     */
    private String getCachedToken(String resourceId) {
        String cachedSaml = Prefs.getString(CACHED_TOKEN_PREFIX + resourceId, "");
        if (TextUtils.isEmpty(cachedSaml)) {
            Log.i(TAG, "Token is not in cache.");
            return null;
        }

        long time = Prefs.getLong(CACHED_TOKEN_EXPIRE_PREFIX + resourceId, 0);

        if (time == 0) {
            Log.i(TAG, "Token expired time is not recoreded, it's a fresh token.");
            String token = StringCipher.decrypt(cachedSaml);
            cacheSamlToken(resourceId, token);
            return token;
        } else if (time == -1) {
            Log.i(TAG, "Token expired time cannot be saved due to some exceptions.");
            return null;
        } else {
            // Example: expiry at now plus 15 minutes gives offset 900000, which is not below
            // 600000, so the cached token is returned; at now plus 5 minutes the offset is 300000
            // and null is returned.
            long offset = time - System.currentTimeMillis();
            // If there are 10 mins before token expired, we discard the cached token.
            if (offset < 10 * 60 * 1000) {
                Log.i(TAG, "Token is expired or will be expired in 10 mins. Offset=" + offset);
                return null;
            } else {
                Log.i(TAG, "Token will not be expired in 10 mins. Offset=" + offset);
                Log.i(TAG, "Get token from cache");
                return StringCipher.decrypt(cachedSaml);
            }
        }
    }

    // Requests a SAML token for the resource from the server.
    // @return the token; failures are reported as exceptions carrying an error code.
    protected String requestSamlToken(final String resource) throws TokenServiceException, TokenRequestException, Exception {
        // An unsuccessful response is mapped first by numeric errorCode, then by messageKey, then
        // by the lower-cased message containing CONNECTION_DISABLE_MESSAGE_KEY. A failure matching
        // none of these falls out of the try and becomes code 1.
        RestClient tokenSrv = RestClientFactory
                .create((TelravioApplication) getApplication());
        try {
            SamlTokenResponse samlResponse = tokenSrv.requestSAMLToken(
                    AccountStore
                            .getInstance().getCurrentAccount().getServiceUrl(), resource);
            if (samlResponse.success) {
                return samlResponse.token;
            } else {
                String errorMessage = samlResponse.message;
                if (!TextUtils.isEmpty(samlResponse.errorCode)) {
                    // A non-numeric code makes parseInt throw NumberFormatException. The last
                    // catch rethrows it, and getSecurityToken reports it as code 1.
                    int code = (Integer.parseInt(samlResponse.errorCode));
                    AppLogger.debug(TAG, "error code is: " + code);
                    if (code == CONNECTION_ERROR_CODE) {
                        throw new TokenServiceException(11,
                                errorMessage);
                    } else if (code == CONNECTION_DISABLED_ERROR_CODE) {
                        throw new TokenServiceException(
                                7, errorMessage);
                    } else if (code == -12) {
                        throw new TokenRequestException(12, errorMessage);
                    } else if (code == -10) {
                        throw new TokenServiceException(13, errorMessage);
                    }
                }
                String messageKey = samlResponse.messageKey;
                if (messageKey != null && messageKey.equals(CLIENT_CON_DISABLED_KEY)) {
                    throw new TokenServiceException(7,
                            errorMessage);
                } else if (messageKey != null && messageKey.equals(DEVICE_NOT_FOUND_REASON_KEY)) {
                    throw new TokenServiceException(8,
                            errorMessage);
                } else if (messageKey != null && messageKey.equals(APP_NOT_FOUND_KEY)) {
                    throw new TokenRequestException(5,
                            errorMessage);
                } else if (messageKey != null && messageKey.equals(DEVICE_NOT_ENROLLED_KEY)) {
                    throw new TokenRequestException(12, errorMessage);
                } else if (errorMessage.toLowerCase().indexOf(
                        CONNECTION_DISABLE_MESSAGE_KEY) != -1) {
                    // No specific catch in getSecurityToken handles a plain Exception, so this
                    // case ends as code 1 with "Failed to generate SAML token:" before the
                    // message.
                    throw new Exception(errorMessage);
                }
            }

        } catch (ServerResponseException e1) {
            AppLogger.debug(TAG, "getSamlToken response code from server :" + e1.getStatusCode());
            // An HTTP-level failure becomes code 9 with the status in the message. A
            // host-resolution failure and other IO failures both become code 10;
            // UnknownHostException must be caught before IOException because it is a subclass.
            throw new TokenRequestException(9,
                    "getSamlToken from server failed with code" + e1.getStatusCode());
        } catch (UnknownHostException e) {
            AppLogger.warn(TAG,
                    "Failed to resolve host due to network errors");
            throw new TokenRequestException(10,
                    e.getMessage());
        } catch (IOException e) {
            AppLogger.warn(TAG,
                    "Failed with ioexception due to network errors");
            throw new TokenRequestException(10,
                    e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Failed to get saml token");
            throw e;
        }
        // Reached only for an unsuccessful response that no code, key or message check matched;
        // success returns inside the try.
        AppLogger.info(TAG, "Unknown error received from server:" + resource);
        throw new TokenRequestException(1, "Unexpected error");
    }

    /**
     * With verifySignature set, an invalid signature fails before any parsing. An exception from
     * parse is wrapped in TokenParseException with its message.
     */
    public ParsedSecurityToken parseSecurityToken(String token, boolean verifySignature)
            throws TokenParseException {
        SecurityTokenReader tokenReader = SecurityTokenReader.create(token);
        if (verifySignature) {
            if (!tokenReader.isSignatureValid()) {
                throw new TokenParseException("Security token signature is invalid.");
            }
        }

        ParsedSecurityToken parsedToken = null;
        try {
            parsedToken = tokenReader.parse();
        } catch (Exception e) {
            throw new TokenParseException("Parsing security token error, message=" + e.getMessage());
        }
        return parsedToken;
    }

    // Looks up the given users on the server.
    // @return the lookup result, with an error code on failure.
    protected UserLookupResult lookupUsers(final String[] users) {
        // Unlike requestSamlToken, failures are written into the result instead of being thrown.
        // Numeric codes map to 11, 7, 12 and 13 as there, and message keys map to 7, 8 or 12, with
        // 1 for anything else. There is no APP_NOT_FOUND_KEY case.
        UserLookupResult result = new UserLookupResult();

        RestClient tokenSrv = RestClientFactory
                .create((TelravioApplication) getApplication());
        try {
            UserLookupResponse response = tokenSrv.userLookup(
                    AccountStore
                            .getInstance().getCurrentAccount().getServiceUrl(), users);
            if (response.success) {
                copyLookupResult(result, response);
                result.setErrorCode((0));
                return result;
            } else {
                if (!TextUtils.isEmpty(response.errorCode)) {
                    int code = (Integer.parseInt(response.errorCode));
                    AppLogger.debug(TAG, "error code is: " + code);
                    if (code == CONNECTION_ERROR_CODE) {
                        result.setErrorCode((11));
                        return result;
                    } else if (code == CONNECTION_DISABLED_ERROR_CODE) {
                        result.setErrorCode((7));
                        return result;
                    } else if (code == -12) {
                        result.setErrorCode((12));
                        return result;
                    } else if (code == -10) {
                        result.setErrorCode((13));
                        return result;
                    }
                }
                String message = response.message;
                String messageKey = (response.messageKey);

                if (messageKey != null && messageKey.equals(CLIENT_CON_DISABLED_KEY)) {
                    result.setErrorCode((7));
                } else if (messageKey != null && messageKey.equals(DEVICE_NOT_FOUND_REASON_KEY)) {
                    result.setErrorCode((8));
                } else if (messageKey != null && messageKey.equals(DEVICE_NOT_ENROLLED_KEY)) {
                    result.setErrorCode((12));
                } else {
                    result.setErrorCode((1));
                }
                // The server message is kept for every messageKey branch, including code 1.
                result.setErrorMessage(message);
            }

        } catch (ServerResponseException e1) {
            AppLogger.debug(TAG, "userLookup response code from server :" + e1.getStatusCode());
            result.setErrorCode((9));
            result.setErrorMessage("userLookup response code from server failed with status"
                    + e1.getStatusCode());
            return result;
        } catch (UnknownHostException e) {
            AppLogger.warn(TAG,
                    "Failed to resolve host due to network errors");
            result.setErrorCode((10));
            result.setErrorMessage(e.getMessage());
        } catch (IOException e) {
            AppLogger.warn(TAG,
                    "Failed with ioexception due to network errors");
            result.setErrorCode((10));
            result.setErrorMessage(e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Failed to lookup user:" + e);
            result.setErrorCode((1));
            result.setErrorMessage(e.getMessage());
        }

        return result;
    }

    /**
     * isEnrolled and isEnrollmentFinished both reduce to the session-id check in this class. Both
     * are protected and can be overridden separately.
     */
    protected boolean isEnrolled() {
        return hasEnrollmentSession();
    }

    protected boolean isEnrollmentFinished() {
        return isEnrolled();
    }

    protected boolean hasEnrollmentSession() {
        // An enrollment counts as present only for an id above 0; the default -1 and a stored 0
        // both mean none.
        long ssoSessionId = Prefs.getLong("MCM_ENROLLMENT_SESSION_ID", -1);
        AppLogger.info(TAG, "Enrollment session id="
                        + ssoSessionId);
        return ssoSessionId > 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "onBind called");
        // Every client receives the same binder instance, so the reenrolling flag and the binder
        // monitor are shared across all bound clients.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binder calls that authorize callers rely on both fields set here, and the platform calls
        // onCreate before onBind.
        packageManager = getPackageManager();

        ssoSessionManager = SsoSessionManager.getInstance();
        ssoSessionManager.init(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.debug(TAG, "onUnbind called");
        return super.onUnbind(intent);
    }

    /**
     * Only logs in this class; ensureAuthenticated checks caller authorization again after calling
     * it.
     */
    protected void reauthenticate() {
        AppLogger.info(TAG, "Re-authenticate!");
    }

    private static final String DEVICE_NOT_ENROLLED_KEY = "_I18N_DeviceNotEnrolled";
    /**
     * Per-resource preference key prefixes: one for the encrypted token, one for its expiry in
     * epoch milliseconds, where 0 means unset and -1 means unknown.
     */
    private static final String CACHED_TOKEN_PREFIX = "prefs_prefix_token_";
    private static final String CACHED_TOKEN_EXPIRE_PREFIX = "prefs_prefix_expired_";
    private static final String APP_NOT_FOUND_KEY = "_I18N_ApplicationNotFound";
    private static final String DEVICE_NOT_FOUND_REASON_KEY = "_I18N_DeviceNotFoundError";
    private static final String CLIENT_CON_DISABLED_KEY = "_I18N_SSOIsDisabled";
    private static final String CONNECTION_DISABLE_MESSAGE_KEY = "sso is disabled";
    private static final int CONNECTION_ERROR_CODE = -9;
    private static final int CONNECTION_DISABLED_ERROR_CODE = -11;
    private PackageManager packageManager;

    private SsoSessionManager ssoSessionManager;

    // Enrollment completion synchronizer
    private Object enrollmentLock = new Object();
    /**
     * Wakes waiters on enrollmentLock when the cancel-time key changes, or when the
     * enrollment-time key changes and the session-id check passes; other keys are ignored. It is
     * registered only for the length of ensureAuthenticated's wait.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener enrollmentListener = (prefs, key) -> {
        if (key.equals("CANCEL_ENROLLMENT_TIME")) {
            AppLogger.info(TAG, "Enrollment cancelled, notify listeners");
            synchronized (enrollmentLock) {
                enrollmentLock.notifyAll();
            }
        } else if (key.equals("ENROLLMENT_TIME")) {
            if (isEnrollmentFinished()) {
                AppLogger.info(TAG, "Enrollment finished, notify listeners");
                synchronized (enrollmentLock) {
                    enrollmentLock.notifyAll();
                }
            }
        }
    };

    /**
     * Waits with no timeout for a notifyAll on enrollmentLock. An interrupt is logged and
     * rethrown, and ensureAuthenticated turns it into NotAuthorizedException.
     */
    protected void waitForEnrollment() throws InterruptedException {
        synchronized (enrollmentLock) {
            try {
                enrollmentLock.wait();
            } catch (InterruptedException e) {
                AppLogger.warn(TAG, "Interrupted:" + e);
                throw e;
            }
        }
        AppLogger.info(TAG, "Enrollment attempt ended");
    }
}
