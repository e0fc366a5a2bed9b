/*
 * Serves a binder that lets allowed client apps get the enrolled user's token, SAML security
 * tokens, user lookups and parsed token claims, and passes record and payload calls to
 * SdkRecordFactory. The four token, lookup and parse calls first run ensureAuthenticated. If there
 * is no enrollment session, it launches the Identity activity and blocks the binder thread on
 * enrollmentLock until a preference change or refresh() wakes it. SAML tokens come from the server
 * through IdentityApi and are cached per scope in preferences, encoded by TokenCodec, with an
 * expiry that a background task writes. Server failures become numeric codes in each record's
 * version field; for token requests and lookups, codes 8 and 11 reset everything and retry.
 */
package com.telravio.directcontrol.sso;

import sdk.AuthException;
import sdk.NotEnrolledException;
import sdk.SdkRecordFactory;
import sdk.SdkSession;
import sdk.TokenException;
import sdk.TokenParseException;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.RangeRecord;
import app.device.model.UserLookupResult;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.model.BaseParcelable;
import app.model.BinaryPayload;
import app.model.ISecurityProvider;
import app.model.ParcelablePolicy;
import app.model.ProfileRecord;
import app.model.SimpleTextRecord;
import app.model.TokenRecord;
import app.prefs.PrefUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import codec.TokenCodec;

import com.telravio.directcontrol.Identity;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.ResetUtils;

import identity.sdk.ValidationException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;

public class IdentitySSOService extends Service {

    /**
     * Monitor shared by the enrollment wait and its wake-ups: awaitEnrollment waits on it, while
     * onPreferenceChanged and refresh() call notifyAll on it.
     */
    private Object enrollmentLock = new Object();
    /**
     * Set in onCreate. It decides which caller packages are allowed and supplies the token expiry
     * and the enrollment sync.
     */
    private SdkSession sessionManager;
    /**
     * Registered only while ensureAuthenticated waits for enrollment, and unregistered in its
     * finally block.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> onPreferenceChanged(prefs, key);
    /**
     * Cached in onCreate for hasCallerPackage.
     */
    private PackageManager packageManager;

    /**
     * The synchronized binder methods lock this stub, so token, lookup, parse and reset calls run
     * one at a time. A call blocked in awaitEnrollment keeps holding the stub lock while waiting;
     * refresh() does not take that lock, so it can still run and deliver the wake-up.
     */
    private final ISecurityProvider.Stub binder = new ISecurityProvider.Stub() {

        // True when any package sharing the caller's uid is allowed by the session; a uid with no
        // packages yields false.
        private boolean hasCallerPackage() {
            String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
            if (packages == null) {
                return false;
            }
            for (String packageName : packages) {
                if (sessionManager.isPackageAllowed(packageName)) {
                    return true;
                }
            }

            return false;
        }

        // Unlike hasCallerPackage, this needs no enrollment. It only checks that the named package
        // is one of the caller uid's packages, and throws IllegalAccessError, which the binder
        // methods do not catch, when it is not.
        private void checkCallerAuthorized(String callingPkg) {
            // The given package must belong to the calling uid.
            int uid = Binder.getCallingUid();

            PackageManager pm = IdentitySSOService.this.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (!Arrays.asList(packages).contains(callingPkg)) {
                throw new IllegalAccessError("This call is unauthorized");
            }
        }

        // Applies three gates in order: enrollment (possibly waiting for the user), enrolled
        // state, then caller permission. Every failed gate surfaces as NotEnrolledException, which
        // each caller turns into result code 2.
        private void ensureAuthenticated() throws AuthException, NotEnrolledException {
            if (!isEnrollmentComplete()) {
                LogUtil.info("IdentitySSOService", "Auth required");

                // The listener is registered before the activity starts, and the lock is held from
                // before startActivity until wait() releases it. So a notify from the listener on
                // another thread cannot run before the wait begins and be lost.
                PrefUtils.registerListener(prefsListener);
                synchronized (enrollmentLock) {
                    Intent activity = new Intent(getBaseContext(), Identity.class);
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.putExtra("extra_sso_enrollment", true);
                    startActivity(activity);
                    try {
                        LogUtil.info("IdentitySSOService", "Wait for enrollment result");
                        awaitEnrollment();
                    } catch (InterruptedException e) {
                        // An interrupted wait counts as not enrolled.
                        throw new NotEnrolledException();
                    } finally {
                        PrefUtils.unregisterListener(prefsListener);
                    }
                }


                // The thread also wakes on cancel or refresh(), so the session is checked again
                // before the enrollment time is recorded and synced.
                if (hasEnrollmentSession()) {
                    sessionManager.setEnrollmentTime(System.currentTimeMillis());
                    sessionManager.syncEnrollment();
                }
            }

            // The same session check is repeated, so a wait that ended by cancel or refresh
            // without enrollment ends in NotEnrolledException.
            if (!isEnrolled()) {
                LogUtil.warn("IdentitySSOService", "Device still not enrolled.");
                throw new NotEnrolledException();
            }

            // In this class reauthenticate only logs, so the second check gives the same answer
            // unless a subclass overrides it.
            if (!hasCallerPackage()) {
                reauthenticate();
            }

            if (!hasCallerPackage()) {
                throw new NotEnrolledException();
            }
        }

        // Returns code 2 when not enrolled. Otherwise it fills the expiry from the session and the
        // token from the telravio_user preference, leaving the version at the record's default.
        @Override
        public synchronized TokenRecord getTokenRecord() throws RemoteException {
            LogUtil.info("IdentitySSOService", "getUserInformation");
            TokenRecord tokenRecord = new TokenRecord();

            try {
                ensureAuthenticated();
            } catch (NotEnrolledException e) {
                tokenRecord.setVersion(2);
                return tokenRecord;
            }

            tokenRecord.setExpiry(sessionManager.getExpiryTime());
            tokenRecord.setToken(PrefUtils.getString("telravio_user", ""));
            return tokenRecord;
        }

        // Unless a refresh is requested, a cached token with at least ten minutes left is returned
        // with code 0. Otherwise the server is asked, and a successful token is cached. Failures
        // put the exception's code in version and its message in name, with 1 for unexpected
        // exceptions. For example, a reply naming _I18N_DeviceNotFoundError becomes
        // TokenException(8), then version 8, then a full reset and a fresh call with the same
        // arguments.
        @Override
        public synchronized SimpleTextRecord fetchRecord(String token, boolean needRefresh) throws RemoteException {
            LogUtil.info("IdentitySSOService", "Enter getSecurityToken:" + token + ", alwaysUseFreshToken:" + needRefresh);
            SimpleTextRecord secTokenResp = new SimpleTextRecord();

            try {
                ensureAuthenticated();
            } catch (NotEnrolledException e) {
                secTokenResp.setVersion(2);
                return secTokenResp;
            }

            if (!needRefresh) {
                // A null result covers a missing entry, an expiry recorded as -1, or a token close
                // to expiry, and falls through to the server.
                String samlToken = loadCachedToken(token);
                if (!TextUtils.isEmpty(samlToken)) {
                    secTokenResp.setText(samlToken);
                    secTokenResp.setVersion(0);
                    return secTokenResp;
                }
            }

            try {
                String samlToken = requestSamlToken(token);
                storeToken(token, samlToken);
                secTokenResp.setText(samlToken);
                secTokenResp.setVersion(0);
            } catch (TokenException e) {
                // TokenException carries its own code. SsoException's code is read from its
                // protected field, which is visible here because both classes share a package.
                secTokenResp.setVersion(e.getErrorCode());
                secTokenResp.setName(e.getMessage());
            } catch (SsoException e) {
                secTokenResp.setVersion(e.errorCode);
                secTokenResp.setName(e.getMessage());
            } catch (Exception e) {
                secTokenResp.setVersion(1);
                secTokenResp.setName("Failed to generate SAML token:" + e.getMessage());
            }

            // Codes 8 and 11 reset everything and repeat the whole call, so the retry goes through
            // the enrollment check again.
            if (secTokenResp.getVersion() == 8) {
                ResetUtils.resetEverything(getApplicationContext());
                return fetchRecord(token, needRefresh);
            }
            if (secTokenResp.getVersion() == 11) {
                ResetUtils.resetEverything(getApplicationContext());
                return fetchRecord(token, needRefresh);
            }
            return secTokenResp;
        }

        // NotEnrolledException returns code 2. Any other outcome comes from lookupUser, which
        // reports failures as version codes rather than exceptions, so codes 8 and 11 trigger the
        // same reset and retry as fetchRecord.
        @Override
        public synchronized ParcelablePolicy getBatch(String[] keys) throws RemoteException {
            LogUtil.info("IdentitySSOService", "Enter userLookup");
            ParcelablePolicy lookupResp = new ParcelablePolicy();
            try {
                ensureAuthenticated();
                lookupResp = lookupUser(keys);
            } catch (NotEnrolledException e) {
                lookupResp.setVersion(2);
                return lookupResp;
            }

            if (lookupResp.getVersion() == 8) {
                ResetUtils.resetEverything(getApplicationContext());
                return getBatch(keys);
            }
            if (lookupResp.getVersion() == 11) {
                ResetUtils.resetEverything(getApplicationContext());
                return getBatch(keys);
            }
            return lookupResp;
        }

        // The inner try keeps the not-enrolled case at code 2, apart from parsing failures.
        // TokenParseException gives 6 with its message, any other exception gives 1, and a parsed
        // record is returned with version 0.
        @Override
        public synchronized ProfileRecord fetchProfile(String samlResponse, boolean verifySign) throws RemoteException {
            LogUtil.info("IdentitySSOService", "Enter parseSecurityToken");
            ProfileRecord claimResp = new ProfileRecord();
            try {
                try {
                    ensureAuthenticated();
                } catch (NotEnrolledException e) {
                    claimResp.setVersion(2);
                    return claimResp;
                }
                claimResp = parseToken(samlResponse, verifySign);
                claimResp.setVersion(0);
            } catch (TokenParseException e) {
                claimResp.setVersion(6);
                claimResp.setName(e.getMessage());
            } catch (Exception e) {
                claimResp.setVersion(1);
                claimResp.setName("Failed to parse security token:" + e.getMessage());
            }

            return claimResp;
        }

        // The record, payload and binary calls skip enrollment and are not synchronized. Their
        // only guard is checkCallerAuthorized on the given package name.
        @Override
        public BaseParcelable lookupRecord(String name, String clientPackage) throws RemoteException {
            checkCallerAuthorized(clientPackage);

            return SdkRecordFactory.getInstance().lookup(name, clientPackage);
        }

        // Here the id argument is the package name checked against the caller.
        @Override
        public BaseParcelable registerPayload(String type, String id, byte[] payload, int action)
                throws RemoteException {
            checkCallerAuthorized(id);

            return SdkRecordFactory.getInstance().register(type, payload, action, id);
        }

        @Override
        public BinaryPayload getBinaryPayload(String name, String clientPackage) throws RemoteException {
            checkCallerAuthorized(clientPackage);

            return SdkRecordFactory.getInstance().getBinary(name, clientPackage);
        }

        @Override
        public synchronized void reset() throws RemoteException {
        }

        // Wakes any thread waiting in awaitEnrollment. ensureAuthenticated then re-checks
        // enrollment itself, so a wake-up without enrollment ends in code 2.
        @Override
        public void refresh() throws RemoteException {
            synchronized (enrollmentLock) {
                enrollmentLock.notifyAll();
            }
        }
    };


    /**
     * The encoded token is saved at once, but its expiry is written later by a background task.
     * The task parses the token without a signature check and stores its createdAt date as the
     * expiry time, or -1 if the date is missing or parsing fails. Until the task finishes, the
     * expiry key may be absent, which loadCachedToken reads as 0.
     */
    private void storeToken(final String tokenScope,
                            final String samlToken) {
        String encoded = TokenCodec.encode(samlToken);
        PrefUtils.setString("prefs_prefix_token_" + tokenScope, encoded);

        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                try {
                    ProfileRecord claimResp = parseToken(samlToken, false);
                    Date expiredDate = claimResp.getCreatedAt();
                    if (expiredDate != null) {
                        Log.i("IdentitySSOService", "Record token expired time: " + expiredDate.toString());
                        PrefUtils.setLong("prefs_prefix_expired_" + tokenScope, expiredDate.getTime());
                    } else {
                        PrefUtils.setLong("prefs_prefix_expired_" + tokenScope, -1);
                    }
                } catch (TokenParseException e) {
                    Log.w("IdentitySSOService", e.getMessage(), e);
                    PrefUtils.setLong("prefs_prefix_expired_" + tokenScope, -1);

                }
            }
        });
    }

    /**
     * Returns the decoded cached token, or null. An expiry of 0 means it has not been written yet,
     * so the token is used and storeToken runs again to schedule the expiry. An expiry of -1 means
     * it could not be determined, so the cache is bypassed.
     */
    private String loadCachedToken(String tokenScope) {
        String encoded = PrefUtils.getString("prefs_prefix_token_" + tokenScope, "");
        if (TextUtils.isEmpty(encoded)) {
            Log.i("IdentitySSOService", "Token is not in cache.");
            return null;
        }

        long expireTime = PrefUtils.getLong("prefs_prefix_expired_" + tokenScope, 0);

        if (expireTime == 0) {
            // There may be a case that the token exists in cache but the first expired time
            // is not generated yet. As the token is fresh, set the token as  the cache, then
            // the next time we'd be able to use the cache.
            Log.i("IdentitySSOService", "Token expired time is not recoreded, it's a fresh token.");
            String samlToken = TokenCodec.decode(encoded);

            storeToken(tokenScope, samlToken);
            return samlToken;
        }

        if (expireTime == -1) {
            Log.i("IdentitySSOService", "Token expired time cannot be saved due to some exceptions.");
            return null;
        }

        // A token is reused only with at least ten minutes left. An expiry nine minutes away gives
        // an offset of 540000 ms, below 600000, so null is returned; fifteen minutes away gives
        // 900000, and the cache is used. A past expiry gives a negative offset and also returns
        // null.
        long offset = expireTime - System.currentTimeMillis();

        if (offset < 10 * 60 * 1000) {
            Log.i("IdentitySSOService", "Token is expired or will be expired in 10 mins. Offset=" + offset);
            return null;
        }

        Log.i("IdentitySSOService", "Token will not be expired in 10 mins. Offset=" + offset);
        Log.i("IdentitySSOService", "Get token from cache");
        return TokenCodec.decode(encoded);
    }

    public IdentitySSOService() {
    }

    /**
     * The lookup's fields go into the parcel in the order the parcel writes them (after the
     * display name and description): phone numbers, mail, account state, directory ids, name
     * parts and address; the groups and the additional attributes go into the lists.
     */
    private void copyUserFields(ParcelablePolicy out, UserLookupResult in) {
        out.setValueList(in.groups);
        out.setObjectValues(in.additionalAttributes);
        out.setLabel(in.locked);
        out.setVersion(in.streetAddress);
        out.setExtra(in.state);
        out.setDescription(in.description);
        out.setProfileId(in.postalCode);
        out.setDisplayName(in.displayName);
        out.setGroup(in.uuid);
        out.setSource(in.path);
        out.setKeyList(in.additionalAttributeNames);
        out.setOwner(in.homeNumber);
        out.setScope(in.initials);
        out.setTarget(in.givenName);
        out.setIdentifier(in.canonicalName);
        out.setName(in.suffix);
        out.setCategory(in.mobileNumber);
        out.setStatus(in.officeNumber);
        out.setMode(in.enabled);
        out.setNote(in.country);
        out.setKind(in.locality);
        out.setToken(in.telephoneNumber);
        out.setReason(in.surname);
        out.setKey(in.emailAddress);
    }

    /**
     * Returns the token text when the reply is visible; otherwise it maps the failure to an
     * exception whose code fetchRecord copies into the response. The numeric errorCodeText is
     * checked first: -9 gives 11, -11 gives 7, -12 gives SsoException 12 and -10 gives 13. Next
     * messageId is matched, then the description text. A reply that matches none of these ends in
     * SsoException 1.
     */
    protected String requestSamlToken(String applicationId) throws TokenException, SsoException, Exception {
        String desName;
        IdentityApi session = ApiProvider.getInstance((IdentityApplication) getApplication());
        try {
            RangeRecord samlResp = session.requestSAMLToken(ComponentHolder.getComponent().getDeviceInfo().getDeviceId(), applicationId);
            if (samlResp.visible) {
                return samlResp.code;
            }
            String desError = samlResp.suffix;
            if (!TextUtils.isEmpty(samlResp.errorCodeText)) {
                // A non-numeric code makes parseInt throw NumberFormatException, which the final
                // catch rethrows, so fetchRecord reports it as code 1.
                int errorCode = Integer.parseInt(samlResp.errorCodeText);
                LogUtil.debug("IdentitySSOService", "error code is: " + errorCode);

                if (errorCode == -9) {
                    throw new TokenException(11, desError);
                }
                if (errorCode == -11) {
                    throw new TokenException(7, desError);
                }

                if (errorCode == -12) {
                    throw new SsoException(12, desError);
                }
                if (errorCode == -10) {
                    throw new TokenException(13, desError);
                }
            }

            // A null messageId is treated as empty so the comparisons below cannot throw.
            desName = samlResp.messageId != null ? samlResp.messageId : "";
            if (desName.equals("_I18N_SSOIsDisabled")) {
                throw new TokenException(7, desError);
            }

            if (desName.equals("_I18N_DeviceNotFoundError")) {
                throw new TokenException(8, desError);
            }

            if (desName.equals("_I18N_ApplicationNotFound")) {
                throw new SsoException(5, desError);
            }

            if (desName.equals("_I18N_DeviceNotEnrolled")) {
                throw new SsoException(12, desError);
            }

            // This plain Exception is rethrown unchanged by the last catch, so the client sees
            // code 1 with the prefixed message.
            if (desError.toLowerCase().indexOf("sso is disabled") != -1) {
                throw new Exception(desError);
            }
        } catch (ValidationException e) {
            // A validation failure becomes code 9, with the server's code appended to the message.
            desName = "getSamlToken from server failed with code";
            LogUtil.debug("IdentitySSOService", "getSamlToken response code from server :" + e.getErrorCode());
            throw new SsoException(9, desName + e.getErrorCode());
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before its superclass IOException; both give code 10
            // and differ only in the log line.
            LogUtil.warn("IdentitySSOService", "Failed to resolve host due to network errors");
            throw new SsoException(10, e.getMessage());
        } catch (IOException e) {
            LogUtil.warn("IdentitySSOService", "Failed with ioexception due to network errors");
            throw new SsoException(10, e.getMessage());
        } catch (Exception e) {
            // Everything else, including the SsoException thrown above, is rethrown as is.
            LogUtil.warn("IdentitySSOService", "Failed to get saml token");
            throw e;
        }
        // Reached only when the reply is not visible and matches no known code, message id or
        // text.
        LogUtil.info("IdentitySSOService", "Unknown error received from server:" + applicationId);
        throw new SsoException(1, "Unexpected error");
    }

    /**
     * When verifySignature is set, a bad signature fails before parsing; any parse error is
     * wrapped in TokenParseException with the cause's message. storeToken calls this without the
     * signature check.
     */
    public ProfileRecord parseToken(final String samlResponse, final boolean verifySignature) throws TokenParseException {

        String samlRequest = samlResponse;
        SamlTokenParser parser = SamlTokenParser.getInstance(samlRequest);
        if (verifySignature) {
            if (!parser.verifySignature()) {
                String errorMessage = "Security token signature is invalid.";
                throw new TokenParseException(errorMessage);
            }
        }

        try {
            return parser.parse();
        } catch (Exception e) {
            String errorMessage = "Parsing security token error, message=" + e.getMessage();
            throw new TokenParseException(errorMessage);
        }
    }


    /**
     * Uses the same server error mapping as requestSamlToken, but puts codes in the returned
     * record's version instead of throwing, and the failure text in its name. Unlike the token
     * path, there is no application-not-found case, and an unknown message id gives 1.
     */
    protected ParcelablePolicy lookupUser(String[] keys) {
        ParcelablePolicy lookupResp = new ParcelablePolicy();
        int errorCode;
        IdentityApi session = ApiProvider.getInstance((IdentityApplication) getApplication());
        try {
            UserLookupResult samlResp = session.getAuthorizedSession(
                    ComponentHolder.getComponent().getDeviceInfo().getDeviceId(), keys);

            if (samlResp.visible) {
                copyUserFields(lookupResp, samlResp);
                lookupResp.setVersion(0);
            } else {
                if (!TextUtils.isEmpty(samlResp.errorCodeText)) {
                    errorCode = Integer.parseInt(samlResp.errorCodeText);
                    LogUtil.debug("IdentitySSOService", "error code is: " + errorCode);

                    // Known numeric codes return at once without a name, so the message id is not
                    // consulted.
                    if (errorCode == -9) {
                        lookupResp.setVersion(11);
                        return lookupResp;
                    }
                    if (errorCode == -11) {
                        lookupResp.setVersion(7);
                        return lookupResp;
                    }

                    if (errorCode == -12) {
                        lookupResp.setVersion(12);
                        return lookupResp;
                    }
                    if (errorCode == -10) {
                        lookupResp.setVersion(13);
                        return lookupResp;
                    }
                }

                String deviceFailureReason = samlResp.suffix;
                String failureDescription = samlResp.messageId;

                if (failureDescription != null &&
                        failureDescription.equals("_I18N_SSOIsDisabled")) {
                    lookupResp.setVersion(7);
                } else if (failureDescription != null && failureDescription.equals("_I18N_DeviceNotFoundError")) {
                    lookupResp.setVersion(8);
                } else if (failureDescription != null && failureDescription.equals("_I18N_DeviceNotEnrolled")) {
                    lookupResp.setVersion(12);
                } else {
                    lookupResp.setVersion(1);
                }
                lookupResp.setName(deviceFailureReason);
            }

        } catch (ValidationException e) {
            // Validation failures return code 9; network failures give 10 and any other exception
            // 1, each with the exception message as name.
            errorCode = e.getErrorCode();
            String desName = "userLookup response code from server failed with status";
            LogUtil.debug("IdentitySSOService", "userLookup response code from server :" + e.getErrorCode());
            lookupResp.setVersion(9);
            lookupResp.setName(desName + errorCode);
            return lookupResp;
        } catch (UnknownHostException e) {
            LogUtil.warn("IdentitySSOService", "Failed to resolve host due to network errors");
            lookupResp.setVersion(10);
            lookupResp.setName(e.getMessage());
        } catch (IOException e) {
            LogUtil.warn("IdentitySSOService", "Failed with ioexception due to network errors");
            lookupResp.setVersion(10);
            lookupResp.setName(e.getMessage());
        } catch (Exception e) {
            LogUtil.warn("IdentitySSOService", "Failed to lookup user:" + e);
            lookupResp.setVersion(1);
            lookupResp.setName(e.getMessage());
        }

        return lookupResp;
    }

    /**
     * All the enrollment checks in this class reduce to hasEnrollmentSession; each is protected
     * and can be overridden separately.
     */
    protected boolean isEnrolled() {
        return hasEnrollmentSession();
    }

    protected boolean isEnrollmentComplete() {
        return isEnrolled();
    }

    /**
     * Hook called by ensureAuthenticated when the caller is not allowed; here it only logs.
     */
    protected void reauthenticate() {
        LogUtil.info("IdentitySSOService", "Re-authenticate!");
    }

    /**
     * Waits with no timeout until some thread calls notifyAll on enrollmentLock. It does not check
     * why it woke and leaves that to ensureAuthenticated.
     */
    protected void awaitEnrollment() throws InterruptedException {
        synchronized (enrollmentLock) {
            try {
                enrollmentLock.wait();
            } catch (InterruptedException e) {
                LogUtil.warn("IdentitySSOService", "Interrupted:" + e);
                throw e;
            }
        }

        LogUtil.info("IdentitySSOService", "Enrollment attempt ended");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug("IdentitySSOService", "onBind called");
        return binder;
    }

    /**
     * The package manager and session are set here, before any binding, and the binder's caller
     * checks rely on both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        packageManager = getPackageManager();
        sessionManager = SdkSession.getInstance();
        sessionManager.init(getApplicationContext());
    }

    /**
     * Cancelling enrollment wakes waiters unconditionally; a new enrollment time wakes them only
     * once a positive session id is stored. Other keys are ignored.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("CANCEL_ENROLLMENT_TIME")) {
            LogUtil.info("IdentitySSOService", "Enrollment cancelled, notify listeners");
            synchronized (enrollmentLock) {
                enrollmentLock.notifyAll();
                return;
            }
        } else if (key.equals("ENROLLMENT_TIME")) {
            if (isEnrollmentComplete()) {
                LogUtil.info("IdentitySSOService", "Enrollment finished, notify listeners");
                synchronized (enrollmentLock) {
                    enrollmentLock.notifyAll();
                }
                return;
            }
            return;
        }
        return;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.debug("IdentitySSOService", "onUnbind called");
        return super.onUnbind(intent);
    }

    /**
     * A missing id reads as -1, and 0 also counts as no session; only a positive id means
     * enrolled.
     */
    protected boolean hasEnrollmentSession() {
        long id = PrefUtils.getLong("MCM_ENROLLMENT_SESSION_ID", -1);
        LogUtil.info("IdentitySSOService", "Enrollment session id=" + id);
        return id > 0;
    }
}
