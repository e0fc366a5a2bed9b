/*
 * Keeps the push token encrypted in preferences and drives Firebase registration for the Fcm push
 * type, as one shared instance that PushNotificationUtil reaches through the AuthState interface.
 * Registration enables DirectControlFcmListenerService, makes sure a FirebaseApp exists (creating
 * it on the main looper when absent) and asks FirebaseMessaging for a token, which comes back
 * through PushNotificationUtil.saveToken and reportToken. A non-empty stored token counts as
 * registered. Unregistering deletes the Firebase token, and a forced re-registration deletes it,
 * clears the stored value and registers again.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.util.AppLockUtils;

import app.cipher.CipherController;
import app.log.LogUtil;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import auth.AuthState;

import org.apache.commons.lang3.StringUtils;

final class FcmPushProvider implements AuthState {
    private static final String TAG = "b";
    private static FcmPushProvider instance = null;

    /**
     * Returns true only when token differs from the stored token and the encrypted write succeeds. An
     * unchanged token returns false, so callers skip reporting it.
     */
    @Override
    public boolean checkToken(String token) {
        String storedToken = getToken();
        // The comparison is on plaintext: the stored ciphertext is decrypted first, and the new
        // token is encrypted only for the write.
        String decToken = CipherController.getInstance().decrypt(storedToken);
        if (!StringUtils.equals(token, decToken)) {
            String encToken = CipherController.getInstance().encrypt(token);
            return PrefUtils.setString("pref_push_notification_token", encToken);
        } else {
            LogUtil.info(TAG, "token has no change, not save it");
            return false;
        }
    }

    @Override
    public String getToken() {
        return PrefUtils.getString("pref_push_notification_token", null);
    }

    @Override
    public boolean isAuthenticated() {
        // An absent or empty stored token counts as unregistered, which is what lets isRefreshing
        // start a registration.
        return !TextUtils.isEmpty(getToken());
    }

    @Override
    public boolean isRefreshing() {
        // Returns true only when it starts a registration. The token arrives asynchronously, so
        // true does not mean a token is stored yet.
        if (isAuthenticated()) {
            LogUtil.debug(TAG, "already registered");
            return false;
        } else {
            LogUtil.debug(TAG, "register-Begin");
            enableAndRegister();
            return true;
        }
    }

    /**
     * Removes only the token; the push type and API key stay, unlike
     * PushNotificationUtil.clearPushPrefs.
     */
    public void clearToken() {
        PrefUtils.remove("pref_push_notification_token") ;
    }

    private FcmPushProvider() {

    }

    static String getTag() {
        return TAG;
    }

    private void enableAndRegister() {
        setRefreshing(true);
        fetchFcmToken();
    }

    private void setComponentState(int newState, Context context, PackageManager pm) {
        ComponentName name = new ComponentName(context, DirectControlFcmListenerService.class);
        pm.setComponentEnabledSetting(name, newState, PackageManager.DONT_KILL_APP);
    }

    private void fetchFcmToken() {
        LogUtil.debug(TAG, "getFCMToken");
        boolean firebaseInitialized = isFirebaseInitialized();
        // Without a FirebaseApp, initialization and the token request are both posted to the main
        // looper, so this returns before either runs.
        if (!firebaseInitialized ) {
            // FirebaseApp must be initialized on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::initOnUiThread);
        } else
            requestToken();
    }

    private void requestToken() {
        // A failed task is logged and ends here, and a blank token is ignored. A new token is
        // stored through checkToken and reported only if that write happened.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    LogUtil.errorWithCause(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                String fcmToken = task.getResult();
                if (!StringUtils.isBlank(fcmToken)) {
                    LogUtil.debug(TAG, "fcm token exist");
                    if (PushNotificationUtil.saveToken(fcmToken)) {
                        PushNotificationUtil.reportToken(fcmToken);
                    }
                }
            }
        });
    }

    public static FcmPushProvider getInstance() {
        if (instance == null) {
            instance = new FcmPushProvider();
        }

        return instance;
    }

    /**
     * initializeApp throws IllegalStateException when the default app already exists. That
     * exception is logged and the state is read back, so an existing app still yields true.
     */
    private boolean initFirebase ()  {
        try {
                    LogUtil.info(TAG, "initialize FirebaseApp");
                    Context context = IdentityApplication.getInstance();
                    FirebaseApp.initializeApp(context, FirebaseOptions.fromResource(context));
                } catch (IllegalStateException e) {
                    LogUtil.errorException(TAG, e);
                }
        return isFirebaseInitialized();
    }

    /**
     * getInstance throws IllegalStateException when no default app exists, and that is turned into
     * false here.
     */
    private boolean isFirebaseInitialized() {
        try {
            FirebaseApp firebaseApp = FirebaseApp.getInstance();
            return firebaseApp != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void initOnUiThread () {
        LogUtil.debug(TAG, "init on UI thread");
        boolean result = initFirebase();
        if (result)
            requestToken();
        LogUtil.debug(TAG, "init finish on UI thread");
    }

    @Override
    public void reset() {
        // Only creates the FirebaseApp, and only when logged in and the app is missing; no token
        // is requested here.
        if(AppLockUtils.isLoggedIn() && !this.isFirebaseInitialized()) {
            LogUtil.info(TAG, "FirebaseApp requires initialization");
            initFirebase();
        }
    }

    @Override
    public boolean isExpired() {
        // Order matters: the Firebase token is deleted, then the stored token is cleared so
        // isAuthenticated turns false, which makes isRefreshing start a fresh registration.
        // Returns true whatever the steps did.
        LogUtil.debug(TAG, "forceReregister-Begin");
        this.needsSignIn();
        clearToken();
        this.isRefreshing();
        return true;
    }

    @Override
    public boolean needsSignIn() {
        LogUtil.debug(TAG, "unRegister-Begin isRegistered: " + this.isAuthenticated());
        // deleteToken is started but not awaited, so true means the deletion was requested. The
        // stored token preference is left alone.
        if (this.isFirebaseInitialized() || this.initFirebase()) {
            FirebaseMessaging.getInstance().deleteToken();
            LogUtil.debug(TAG, "unRegister-end" + " ret: " + true);
            return true;
        } else {
            LogUtil.debug(TAG, "unRegister-end" + " ret: " + false);
            return false;
        }
    }
    @Override
    public void setRefreshing (boolean enable) {
        LogUtil.debug(TAG, "setComponentEnable-begin " + "enable: " + enable);
        // DONT_KILL_APP keeps the process running when the state changes.
        int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Context context = IdentityApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        setComponentState(newState, context, pm);
    }

}
