/*
 * Sets up process-wide services when the app process starts and tracks whether any of its
 * activities is visible. onCreate runs in a fixed order: preferences first, since the logger
 * setup, the pod URL sync and later steps read them, then logging, the injector, the cipher,
 * workflow registration, the crash handler, policy reload, the screen receiver and the lifecycle
 * callbacks. Other classes reach the running instance and the main-thread Handler through static
 * getters, which return null until onCreate has set them. The lifecycle callbacks keep a count of
 * started activities; its move from 0 to 1 and its drop to 0 decide the foreground and background
 * broadcasts. A separate connectivity receiver waits for the network and then sends a pending
 * local report once.
 */
package com.telravio.directcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.policy6.IdentityLruCache;
import app.policy6.MdmSettings;
import app.policy6.ScreenOnReceiver;
import policy2.PolicyManagerHolder;

import crash.CrashHandler;

import app.di2.ComponentHolder;
import app.di2.ContextModule;
import app.di2.DaggerAppComponent;

import app.log.LogUtil;

import app.otp.OtpAccountManager;

import app.cipher.CipherController;

import app.workflow.WorkflowManager;

import enrollment.EnrollmentFlow;
import enrollment.LightUnenrollmentFlow;
import enrollment.UnenrollmentFlow;

import app.prefs.PrefUtils;

import app.util.AppLockUtils;

import com.telravio.directcontrol.reporting.ReportingManager;

import identity.sdk.SdkReleaseManager;

import java.lang.ref.WeakReference;

public class IdentityApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Class name of the most recently started activity other than Identity; it is cleared only
     * when that same activity is destroyed.
     */
    private static String foregroundActivityName;
    /**
     * Number of activities between onStart and onStop; the step from 0 to 1 marks foreground and a
     * value of 0 or less marks background.
     */
    private int startedActivityCount;

    /**
     * Held weakly so a resumed activity is not kept alive by the Application; set on each resume
     * and cleared in onLowMemory.
     */
    private WeakReference<Activity> activityRef;
    private ScreenOnReceiver screenReceiver;
    private static final String LOG_TAG = "IdentityApplication";
    private static IdentityApplication instance;
    /**
     * Built in onCreate with the no-argument constructor, which runs on the main thread, so posts
     * to it run on the main looper.
     */
    private static Handler mainHandler;
    private OtpAccountManager appComponent;
    /**
     * Records which lifecycle callback ran last, across all activities;
     * onActivitySaveInstanceState leaves it unchanged.
     */
    private LifecycleState lifecycleState;

    private enum LifecycleState {
        Create, Start, Resume, Pause, Stop, Destroy
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static IdentityApplication getInstance() {
        return instance;
    }

    // Another form that callers use for getInstance, typed as a Context.
    public static Context getAppContext() {
        return instance;
    }


    /**
     * Sends an explicit broadcast to BackgroundForegroundReceiver; while AppLockUtils reports not
     * logged in, transitions produce no broadcast at all.
     */
    private void sendStateBroadcast(String action) {
        if (AppLockUtils.isLoggedIn()) {
            Intent intent = new Intent(IdentityApplication.this, BackgroundForegroundReceiver.class);
            intent.setAction(action);
            sendBroadcast(intent);
        }
    }

    /**
     * Only a POD_URL that holds the literal text "null" is replaced. Example: PREFERRED_URL "podA"
     * and POD_URL "null" set POD_URL to "podA", while an empty POD_URL or a PREFERRED_URL of "" or
     * "null" leaves it unchanged.
     */
    private void syncPodUrl() {
        String preferredUrl = PrefUtils.getString("PREFERRED_URL", "");
        LogUtil.info(LOG_TAG, "preferred  pod url" + preferredUrl);
        String podFqdnUrl = PrefUtils.getString("POD_URL", "");
        LogUtil.info(LOG_TAG, "pod fqdn url" + podFqdnUrl);
        // Replace a "null" POD_URL with the preferred URL
        if (!TextUtils.isEmpty(preferredUrl) && !preferredUrl.equals("null") && (!TextUtils.isEmpty(podFqdnUrl) && podFqdnUrl.equals("null"))) {
            LogUtil.info(LOG_TAG, "Changing Pod FQDN url from " + podFqdnUrl + "to " + preferredUrl);
            PrefUtils.setString("POD_URL", preferredUrl);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex needs the attached base context to
        // load the secondary dex files.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Returns the last resumed activity, which may now be paused. Returns null before any resume,
     * after the activity is garbage collected, or after onLowMemory clears the reference.
     */
    public Activity getCurrentActivity() {
        if (activityRef != null) {
            return activityRef.get();
        } else {
            return null;
        }
    }

    public String getForegroundActivityName() {
        return foregroundActivityName;
    }

    /**
     * onCreate calls this factory and aborts the rest of its startup when handleCrash returns
     * false.
     */
    protected CrashHandler createCrashHandler() {
        return new CrashHandler();
    }

    public OtpAccountManager getAppComponent() {
        return appComponent;
    }

    // Builds the dependency injection component for the given context
    protected void initInjector(Context context) {
        // Code that reads ComponentHolder.getComponent(), such as the LogUploadService
        // constructor, depends on this having run.
        final ContextModule contextModule = new ContextModule(context);
        ComponentHolder.setComponent(DaggerAppComponent.builder().module(contextModule).build());
    }

    /**
     * The registration lasts until the first broadcast that reports a connection, because the
     * receiver then unregisters itself.
     */
    public void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    public void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Unregisters before reading LOCAL_REPORT, so later connectivity changes don't trigger it
     * again. The flag is removed whether it was true or false. Example: LOCAL_REPORT=false is
     * removed and nothing is sent, while true is removed and triggers one DAILY_REPORTING.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that lacks EXTRA_NO_CONNECTIVITY reads as false and is treated as
            // connected.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                    !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                getInstance().unregisterConnectivityReceiver();
                // Network is just connected
                // Send the pending local report, if any
                if (PrefUtils.contains("LOCAL_REPORT")) {
                    boolean bLocalReport = PrefUtils.getBoolean("LOCAL_REPORT", false);
                    PrefUtils.remove("LOCAL_REPORT");
                    if (bLocalReport) {
                        // Sending local report here.
                        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.DAILY_REPORTING);
                    }
                }
            }
        }
    };


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        lifecycleState = LifecycleState.Create;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        lifecycleState = LifecycleState.Destroy;
        // Identity activities are never recorded, so only the recorded non-Identity activity
        // clears the name when it is destroyed.
        if (!(activity instanceof Identity) && activity.getClass().getName().equals(foregroundActivityName)) {
            foregroundActivityName = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = LifecycleState.Pause;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lifecycleState = LifecycleState.Resume;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        lifecycleState = LifecycleState.Start;
        // The count is incremented before the check, so the first start reads as 1. The
        // isInForeground test stops a second foreground broadcast when the flag is already true.
        // Example: A starts (1, broadcast), B starts (2), A stops (1), B stops (0, background).
        startedActivityCount++;
        LogUtil.debug(LOG_TAG, activity.getClass().getSimpleName() + " started, activity number: " + startedActivityCount);
        // The first started activity while not in foreground means the app is up from background
        if (startedActivityCount == 1 && !AppLockUtils.isInForeground()) {
            LogUtil.info(LOG_TAG, "client is brought to foreground");
            AppLockUtils.setInForeground(true);
            sendStateBroadcast("TO_FOREGROUND_ACTION");
        }
        if (!(activity instanceof Identity)) {
            foregroundActivityName = activity.getClass().getName();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = LifecycleState.Stop;
        // The background path does not check the current foreground flag, so every stop that
        // leaves the count at 0 or below broadcasts again.
        startedActivityCount--;
        LogUtil.debug(LOG_TAG, activity.getClass().getSimpleName() + " Stopped, activity number: " + startedActivityCount);
        // No started activity is left, so the app went to the background
        if (startedActivityCount <= 0) {
            LogUtil.info(LOG_TAG, "client is put to the background");
            AppLockUtils.setInForeground(false);
            sendStateBroadcast("TO_BACKGROUND_ACTION");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrefUtils.init(this);
        LogUtil.init(this, getFilesDir() + "/logs", false);
        LogUtil.info(LOG_TAG, "IdentityApplication.onCreate");
        // Set before the crash handler, which receives it, and before any other class can ask for
        // getInstance.
        instance = this;
        initInjector(this);
        // Push token, OTP secrets and tenant are stored through the cipher.
        CipherController.init(this);
        // AuthenticationService starts these flows by name.
        WorkflowManager.getInstance()
                .registerWorkflow(new EnrollmentFlow())
                .registerWorkflow(new UnenrollmentFlow())
                .registerWorkflow(new LightUnenrollmentFlow());
        // Must follow PrefUtils.init, because it reads and writes preferences.
        syncPodUrl();
        SdkReleaseManager.setFlavorAudience("dev");
        mainHandler = new Handler();
        appComponent = new OtpAccountManager();
        // Set up the crash handler
        if (!(createCrashHandler().handleCrash(instance))) {
            // Returning here skips the policy reload, the screen receiver and the lifecycle
            // callback registration, so foreground tracking never starts in this process.
            LogUtil.debug(LOG_TAG, "Haven't handled app crash, stop application onCreate.");
            return;
        }
        // An enrolled device fills the policy controller table again; enrolment does it the first time.
        if (MdmSettings.getInstance(this).getEnrollmentState() != MdmSettings.EnrollmentState.NOT_ENROLLED.getCode()) {
            PolicyManagerHolder.getManager().reloadPolicies();
        }
        // Register screen on/off receiver
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Kept in a field so onLowMemory can unregister it.
        screenReceiver = new ScreenOnReceiver();
        registerReceiver(screenReceiver, screenIntentFilter);
        // Register activity lifecycle listener
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onLowMemory() {
        // The screen receiver is unregistered and set to null, so a second call skips that step;
        // nothing in this class registers it again. Clearing activityRef makes getCurrentActivity
        // return null until the next resume.
        LogUtil.debug(LOG_TAG, "IdentityApplication.onLowMemory");
        super.onLowMemory();
        // Need to unregister receiver because we create the receiver not by static mode
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        // Clear all cached components to reduce the memory
        IdentityLruCache.getInstance().onLowMemory();
        if (activityRef != null) {
            activityRef.clear();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level and defers to the default handling.
        LogUtil.debug(LOG_TAG, "onTrimMemory " + level);
        super.onTrimMemory(level);
    }

}
