/*
 * Job service that runs the enrollment, unenrollment and light-unenrollment workflows, chosen by
 * an integer extra that the static start methods put on the intent. Every start method passes the
 * same registry job ID, and handleIntent hands the matching workflow name to WorkflowManager.
 * While the service exists, a listener on the workflow recorder counts errors up and info or
 * warning entries down. It stops the service once that count is back at zero.
 */
package com.telravio.directcontrol.enrollment;

import android.content.Intent;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.ResetUtils;

import app.listener.LogListener;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import identity.sdk.ServiceIdRegistry;
import app.workflow.WorkflowManager;
import app.workflow.WorkflowNode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService extends BaseJobService {

    private static final String TAG = "AuthenticationService";
    private static final String KEY_ENROLLMENT_TYPE = "enrollment-type";
    private static final int ENROLLMENT_TYPE_ENROLLMENT = 1;
    private static final int ENROLLMENT_TYPE_UNENROLLMENT = 2;
    private static final int ENROLLMENT_TYPE_UNENROLLMENT_LIGHT = 3;

    /**
     * Updated only under pendingLock. Starting from 0, one error followed by one info entry gives
     * +1 and then 0, and that 0 stops the service.
     */
    private Integer pendingCount = 0;

    private final Object pendingLock = new Object();

    
    /**
     * Only error, info and warning entries change the count; event and data entries are ignored.
     */
    private LogListener callback = new LogListener() {
        @Override
        public void logEvent(String event, WorkflowNode node, Object value) {
        }

        @Override
        public void logError(String error) {
            synchronized (pendingLock) {
                pendingCount++;
            }
        }

        @Override
        public void logData(String data, WorkflowNode node) {
        }

        @Override
        public void logInfo(String info) {
            synchronized (pendingLock) {
                pendingCount--;
            }
            stopIfIdle();
        }

        @Override
        public void logWarning(String warn) {
            synchronized (pendingLock) {
                pendingCount--;
            }
            stopIfIdle();
        }

        // Sleeps one second on the calling thread before checking, so a new error in that window
        // raises the count first; stopSelf is called only if the count is exactly zero at that
        // moment.
        private void stopIfIdle() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                LogUtil.warnException(TAG, ex);
            }
            synchronized (pendingLock) {
                if (pendingCount == 0) {
                    stopSelf();
                }
            }
        }
    };

    /**
     * Light unenrollment carries no extra beyond the type, and its workflow starts with null
     * parameters.
     */
    public static void startLightUnenrollment() {
        IdentityApplication context = IdentityApplication.getInstance();
        Intent intent = new Intent(context, AuthenticationService.class);
        intent.putExtra(KEY_ENROLLMENT_TYPE, ENROLLMENT_TYPE_UNENROLLMENT_LIGHT);
        BaseJobService.startService(context, AuthenticationService.class,
                ServiceIdRegistry.serviceIds.get(AuthenticationService.class.getSimpleName()), intent);
    }

    public static void startUnenrollment() {
        IdentityApplication context = IdentityApplication.getInstance();
        Intent intent = new Intent(context, AuthenticationService.class);
        intent.putExtra(KEY_ENROLLMENT_TYPE, ENROLLMENT_TYPE_UNENROLLMENT);
        BaseJobService.startService(context, AuthenticationService.class,
                ServiceIdRegistry.serviceIds.get(AuthenticationService.class.getSimpleName()), intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        // A missing type defaults to 0, which matches no case and is only logged.
        int type = intent.getIntExtra(KEY_ENROLLMENT_TYPE, 0);
        LogUtil.info(TAG, "doWakefulWork type:" + type);

        switch (type) {
            case ENROLLMENT_TYPE_ENROLLMENT:
                // The last profile update time, last report content and last reported apps are
                // removed before the workflow starts, so the workflow finds them absent.
                PrefUtils.remove("PROFILE_LAST_UPDATE_TIME");
                PrefUtils.remove("pref_last_report_content");
                PrefUtils.remove("pref_last_apps_reported");
                Map<String, Object> startParam = new HashMap<>();
                // The login parameter is the JSON string that startEnrollment built, passed on
                // under the same key.
                startParam.put("meta_login_auth", intent.getStringExtra("meta_login_auth"));
                WorkflowManager.getInstance().startWorkflow("enrollment-flow", startParam);
                break;

            case ENROLLMENT_TYPE_UNENROLLMENT:
                WorkflowManager.getInstance().startWorkflow("unenrollment-flow", null);
                break;

            case ENROLLMENT_TYPE_UNENROLLMENT_LIGHT:
                WorkflowManager.getInstance().startWorkflow("light-unenrollment-flow", null);
                break;

            default:
                LogUtil.warn(TAG, "Unknown enrollment type: " + type);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, "Start enrollment service at " + new Date().toString());
        // The listener is added here and removed in onDestroy, so counting covers only workflow
        // activity while this service exists.
        WorkflowManager.getInstance().getRecorder().addListener(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WorkflowManager.getInstance().getRecorder().removeListener(callback);
        LogUtil.info(TAG, "Enrollment service ended at " + new Date().toString());
    }

    /**
     * Clears the stored apps result hash, then wraps key and value in a one-entry JSON object; key
     * "k" with value "v" becomes {"k":"v"}. If the JSON put fails, the key is logged and no
     * service starts, but the hash has already been cleared.
     */
    public static void startEnrollment(String key, String value) {
        LogUtil.info(TAG, "startEnrollment : " + KEY_ENROLLMENT_TYPE + "  : " + ENROLLMENT_TYPE_ENROLLMENT);
        try {
            ResetUtils.clearAppsResultHash();
            IdentityApplication context = IdentityApplication.getInstance();
            Intent intent = new Intent(context, AuthenticationService.class);
            intent.putExtra(KEY_ENROLLMENT_TYPE, ENROLLMENT_TYPE_ENROLLMENT);
            JSONObject authParm = new JSONObject();
            authParm.put(key, value);
            intent.putExtra("meta_login_auth", authParm.toString());
            BaseJobService.startService(context, AuthenticationService.class,
                    ServiceIdRegistry.serviceIds.get(AuthenticationService.class.getSimpleName()), intent);
        } catch (JSONException e) {
            LogUtil.error(TAG, "Error setting auth param:" + key);
        }
    }
}
