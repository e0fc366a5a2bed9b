/*
 * Shows one managed app, found in the app cache by the intent's "row_key" extra, and lets the user
 * install, open, update or reinstall it from the options menu. Each call to invalidateOptionsMenu
 * rebuilds the menu from mApp.status and from whether the shared TaskQueue holds the app, and that
 * rebuild also shows or collapses the animated download progress strip. Installs go either to the
 * device (installTarget 0) or to the container (installTarget 1), through a direct APK install,
 * the agent service or KnoxOperationViewModel, whose result map is sent to the onApp* handlers. A
 * single reusable ProgressDialog covers the long steps. Local broadcasts, registered in onResume
 * and removed in onPause, refresh the shown info and progress.
 */
package com.telravio.directcontrol.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import app.policy6.SamsungAgentManager;
import appcache.AppCacheUtil;
import app.appmanager.AppsManager;
import app.appmanager.MobileApp;
import app.broadcast.LocalBroadcaster;
import app.policy4.TaskQueue;
import app.policy7.KlmsActivator;
import app.knox5.KnoxApiLevel;
import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;
import app.knox.aidl.KnoxAppCallback;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.status.AppIdentifier;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.task2.UiTask;
import app.util.AppLockUtils;
import androidx.lifecycle.ViewModelProvider;
import activity.behavior.AppLockBaseActivity;

import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

import knox.viewmodel.KnoxOperationViewModel;

import java.io.File;
import java.util.HashMap;

public class AppDetailsActivity extends AppLockBaseActivity {
    private  static final String LOG_TAG = "AppDetailsActivity";
    /**
     * The three flag values are passed to MenuItem.setShowAsAction. Tablets use ACTION_FLAGS_2 for
     * both primary and secondary items, while phones use ACTION_FLAGS_1 and ACTION_FLAGS_8.
     */
    private  static final int ACTION_FLAGS_1 = 1;
    private  static final int ACTION_FLAGS_2 = 2;
    private  static final int ACTION_FLAGS_8= 8;
    /**
     * These are the item ids added to the options menu; onOptionsItemSelected switches on them.
     */
    private  static final int MENU_DIALOG_INSTALL = 0;
    private  static final int MENU_DIALOG_OPEN = 1;
    private  static final int MENU_DIALOG_REINSTALL = 2;
    private  static final int MENU_DIALOG_UPDATE = 3;

    /**
     * Stays null when the row key is missing from the cache; initViews, updateActionButton and
     * onResume all check for that before touching it.
     */
    private MobileApp mApp;
    /**
     * Set when a download starts; cleared when a download reports failure or when onResume finds
     * the app already installed.
     */
    private String mDownloadingAppRowKey; // app row key in async downloading
    private LocalBroadcaster mLocalBroadcaster;
    /**
     * Membership in this queue is what updateActionButton uses to show only the progress strip
     * instead of action buttons.
     */
    private TaskQueue mTaskQueue; // download queue
    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private View mProgressGroup;
    /**
     * Set to true before handing uninstall to AppsManager.uninstallApp, set from the agent's
     * result in performUninstall, and cleared when the reinstall background task ends.
     */
    private boolean mUninstallInProgress;
    private KnoxOperationViewModel operationViewModel;
    /**
     * Shared by every flow; showProgressDialog creates it lazily and dismissProgressDialog nulls
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Registered only while resumed, so these view updates happen only when the screen is in the
     * foreground.
     */
    private BroadcastReceiver mAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    String rowKey = intent.getStringExtra("row_key");
                    if (action.equals("com.telravio.directcontrol.action.ACTION_APP_UPDATED")) {
                        // Broadcasts without a row key, or for a different app, are ignored so
                        // another app's events do not change this screen.
                        if (rowKey == null || !mApp.rowKey.equals(rowKey)) {
                            return;
                        }
                        updateAppInfo(mApp);
                        invalidateOptionsMenu();
                    } else if (action.equals("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS")) {
                        // A missing "progress" extra reads as 0, which updateProgress shows as an
                        // indeterminate bar.
                        int progress = intent.getIntExtra("progress", 0);
                        if (rowKey == null || !mApp.rowKey.equals(rowKey)) {
                            return;
                        }
                        updateProgress(progress);
                        invalidateOptionsMenu();
                    } else if (action.equals("com.telravio.directcontrol.action.APP_MALICIOUS")) {
                        // This action is not filtered by row key: any such broadcast shows the
                        // toast, drops the progress dialog and rebuilds the menu.
                        Toast.makeText(getApplicationContext(), R.string.notification_block_installation, Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                        invalidateOptionsMenu();

                    }
                }
            }
    };
    /**
     * When no dialog exists, progressDialog is null and dismiss throws; the catch logs the
     * message, so callers can call this without checking. On success the field is nulled so the
     * next showProgressDialog builds a new dialog with its own message.
     */
    private void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception e) {
            LogUtil.warn(LOG_TAG, e.getMessage());
        }
    }
    /**
     * Registers behavior ids 1 and 5 with the base class at construction, before any lifecycle
     * callback runs.
     */
    public AppDetailsActivity() {
        addBehaviorId(1);
        addBehaviorId(5);
    }

    private int getPrimaryActionFlags() {
        return AppLockUtils.isTablet(this) ? ACTION_FLAGS_2 : ACTION_FLAGS_1;
    }

    private int getSecondaryActionFlags() {
        return AppLockUtils.isTablet(this) ? ACTION_FLAGS_2 : ACTION_FLAGS_8;
    }

    /**
     * Called by every startAppDownload observer; a true result does nothing here. On false it
     * shows the alert, forgets the downloading row key and rebuilds the menu so the install or
     * update buttons come back.
     */
    private void showDownloadFailedDialog(final Boolean success) {
        if (!success) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.appdetails_alert_download_title)
                    .setMessage(R.string.appdetails_alert_download_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            mDownloadingAppRowKey = null;
            invalidateOptionsMenu();
        }
    }

    /**
     * Returns at once if the group is already collapsed. Otherwise it fades the group out and
     * shrinks its height from the dimension resource to 0 over 900 ms.
     */
    private void hideProgressBar() {
        if (mProgressGroup.getHeight() == 0) {
            return;
        }

        mProgressGroup.animate().alpha(0);
        ValueAnimator animator = ValueAnimator.ofInt(getResources().getDimensionPixelSize(
                R.dimen.default_app_detail_profile_progress_bar_height), 0);
        animator.setDuration(900);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // Writing the layout height on every frame and requesting layout is what makes the
                // group visibly shrink; changing alpha alone would leave its space in place.
                mProgressGroup.getLayoutParams().height = (int)animation.getAnimatedValue();
                mProgressGroup.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Runs on a background thread from onReinstallClicked, so the view model work is posted to the
     * UI thread through TaskExecutor, because LiveData.observe must be called on the main thread.
     * The return value only reports a finished device install via the agent. A download started in
     * its place returns false, and a container request returns true as soon as it is posted,
     * before its outcome is known.
     */
    private boolean downloadApp() throws RemoteException {
        boolean installResult = false;
        final File apkFile = new File(getExternalCacheDir(), AppsManager.apkFileName(mApp));
        if (mApp.installTarget == 0) { // install on the device
            // A cached APK is installed directly, but only when isSafeDevice holds and the agent
            // service exists; otherwise installResult stays false.
            if (apkFile.exists()) {
                if (SamsungAgentManager.getInstance().isSafeDevice()) {
                    AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
                    if (agentService != null) {
                        installResult = agentService.installApplication(apkFile.getAbsolutePath(), false); // Device agent
                    }
                }
            } else {
                // The task is queued before the download starts so a menu rebuild during the
                // download shows the progress strip.
                mTaskQueue.addTask(mApp);
                TaskExecutor.getInstance().submitWithContext(AppDetailsActivity.this, new Runnable() {
                    @UiTask
                    @Override
                    public void run() {
                        operationViewModel.startAppDownload(mApp).observe(AppDetailsActivity.this, new Observer<Boolean>() {
                            @Override
                            public void onChanged(final Boolean success) {
                                showDownloadFailedDialog(success);
                            }
                        });
                    }
                });
                mDownloadingAppRowKey = mApp.rowKey; // downloading
            }
        } else if (mApp.installTarget == 1){ // install in the container
            TaskExecutor.getInstance().submitWithContext(this, new Runnable() {
                @Override
                @UiTask
                public void run() {
                    // Mode 1 with the cached APK path; the observer below dismisses the progress
                    // dialog that onReinstallClicked left open for container installs.
                    operationViewModel.loadCountsForApp(mApp, 1, apkFile.getAbsolutePath()).observe(AppDetailsActivity.this, new Observer<HashMap<AppIdentifier, Integer>>() {
                        @Override
                        public void onChanged(final HashMap<AppIdentifier, Integer> appIdentifierIntegerHashMap) {
                            dismissProgressDialog();
                            // Keys are checked in a fixed order and only the first one present is
                            // handled. For example, a map holding both AppInstalled and AppUpdated
                            // runs onAppInstalled only. With none of the named keys, the message
                            // id is read from Others.
                            if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppDownloading)) {
                                onAppDownloading(appIdentifierIntegerHashMap.get(AppIdentifier.AppDownloading));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppInstalled)) {
                                onAppInstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppInstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUninstalled)) {
                                onAppUninstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppUninstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUpdated)) {
                                onAppUpdated(appIdentifierIntegerHashMap.get(AppIdentifier.AppUpdated));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppNotExists)) {
                                showContainerRequiredDialog(appIdentifierIntegerHashMap.get(AppIdentifier.AppNotExists).intValue());
                            }  else {
                                showErrorDialog(appIdentifierIntegerHashMap.get(AppIdentifier.Others).intValue());
                            }

                        }
                    });
                }
            });
            installResult = true;
        }
        return installResult;
    }
    
    /**
     * Type 0 apps go to the store page. Type 1 apps first reload their stored status, so an
     * install that finished elsewhere is seen here and not repeated.
     */
    private void onInstallClicked() {
        if (mApp.type == 0) {
            AppsManager.openPlayStore(AppDetailsActivity.this, mApp.packageName);
        } else if (mApp.type == 1) {
            AppsManager.getInstance(AppDetailsActivity.this).applyStoredStatus(mApp);
            if (mApp.status == 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.this_application_has_already_been_installed), Toast.LENGTH_LONG).show();
                invalidateOptionsMenu();
            } else {
                File apkFile = new File(getExternalCacheDir(), AppsManager.apkFileName(mApp));
                if (mApp.installTarget == 0) {
                    // A cached APK skips the download: the status is updated and the package
                    // installer is started at once.
                    if (apkFile.exists()) {
                        AppsManager.getInstance(AppDetailsActivity.this).updateAppStatus(mApp.packageName);
                        AppsManager.installApk(AppDetailsActivity.this, apkFile.getAbsolutePath());
                    } else if (mTaskQueue.containsTask(mApp)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.this_application_is_being_downloaded_or_updated_on_the_background), Toast.LENGTH_LONG).show();
                    } else {
                        // Queuing before invalidateOptionsMenu makes the rebuilt menu show only
                        // the progress strip while the download runs.
                        mTaskQueue.addTask(mApp);
                        invalidateOptionsMenu();
                        operationViewModel.startAppDownload(mApp).observe(this, new Observer<Boolean>() {
                            @Override
                            public void onChanged(final Boolean success) {
                                showDownloadFailedDialog(success);
                            }
                        });
                        mDownloadingAppRowKey = mApp.rowKey; // downloading
                    }
                } else if (mApp.installTarget == 1){
                    // Container installs pass a null path to loadCountsForApp, unlike the update
                    // flow, which passes the cached APK. The dialog stays up until the observer
                    // reports a result.
                    showProgressDialog(R.string.appdetails_progress_install);
                    operationViewModel.loadCountsForApp(mApp, 1, null).observe(this, new Observer<HashMap<AppIdentifier, Integer>>() {
                        @Override
                        public void onChanged(final HashMap<AppIdentifier, Integer> appIdentifierIntegerHashMap) {
                            dismissProgressDialog();
                            if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppDownloading)) {
                                onAppDownloading(appIdentifierIntegerHashMap.get(AppIdentifier.AppDownloading));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppInstalled)) {
                                onAppInstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppInstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUninstalled)) {
                                onAppUninstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppUninstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUpdated)) {
                                onAppUpdated(appIdentifierIntegerHashMap.get(AppIdentifier.AppUpdated));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppNotExists)) {
                                showContainerRequiredDialog(appIdentifierIntegerHashMap.get(AppIdentifier.AppNotExists).intValue());
                            }  else {
                                showErrorDialog(appIdentifierIntegerHashMap.get(AppIdentifier.Others).intValue());
                            }

                        }
                    });

                }
            }
        }
    }

    /**
     * Device apps are launched directly. Container apps go through loadCountsForApp with mode 0,
     * and the result map is handled by the same key dispatch as the other flows.
     */
    private void onOpenClicked(final Context context, final MobileApp app) {
        if (app.installTarget == 0) {
            try {
                AppsManager.launchApp(context, app.packageName);
            } catch (Exception e) {
                LogUtil.error(LOG_TAG, "Failed to open the application");
                // start failed
                Intent intent = AppsManager.getLaunchIntent(context, app.packageName);
                if (intent != null) {
                    Toast.makeText(context, context.getString(R.string.failed_to_open_the_application), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.appdetails_toast_open_app_not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (app.installTarget == 1){
            operationViewModel.loadCountsForApp(mApp, 0, null).observe(this, new Observer<HashMap<AppIdentifier, Integer>>() {
                @Override
                public void onChanged(final HashMap<AppIdentifier, Integer> appIdentifierIntegerHashMap) {
                    dismissProgressDialog();
                    if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppDownloading)) {
                        onAppDownloading(appIdentifierIntegerHashMap.get(AppIdentifier.AppDownloading));
                    } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppInstalled)) {
                        onAppInstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppInstalled));
                    } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUninstalled)) {
                        onAppUninstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppUninstalled));
                    } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUpdated)) {
                        onAppUpdated(appIdentifierIntegerHashMap.get(AppIdentifier.AppUpdated));
                    } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppNotExists)) {
                        showContainerRequiredDialog(appIdentifierIntegerHashMap.get(AppIdentifier.AppNotExists).intValue());
                    }  else {
                        showErrorDialog(appIdentifierIntegerHashMap.get(AppIdentifier.Others).intValue());
                    }
                }
            });
        }
    }

    /**
     * Only type 1 apps can update here. An installed status or an already queued task stops the
     * flow with a toast before any file or network work.
     */
    private void onUpdateClicked() {
        if (mApp.type == 1) {
            AppsManager.getInstance(AppDetailsActivity.this).applyStoredStatus(mApp);
            if (mApp.status == 1) {
                // if already installed, will skip download operation.
                Toast.makeText(getApplicationContext(), getString(R.string.this_application_has_already_been_installed), Toast.LENGTH_LONG).show();
                invalidateOptionsMenu();
                return;
            } else {
                if (mTaskQueue.containsTask(mApp)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.this_application_is_being_downloaded_or_updated_on_the_background), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            File apkFile = new File(getExternalCacheDir(), AppsManager.apkFileName(mApp));
            if (apkFile.exists()) {
                if (mApp.installTarget == 0) {
                    AppsManager.installApk(AppDetailsActivity.this, (apkFile.getAbsolutePath()));
                } else if (mApp.installTarget == 1){
                    showProgressDialog(R.string.appdetails_progress_update);
                    operationViewModel.loadCountsForApp(mApp, 1, apkFile.getAbsolutePath()).observe(this, new Observer<HashMap<AppIdentifier, Integer>>() {
                        @Override
                        public void onChanged(final HashMap<AppIdentifier, Integer> appIdentifierIntegerHashMap) {
                            dismissProgressDialog();
                            if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppDownloading)) {
                                onAppDownloading(appIdentifierIntegerHashMap.get(AppIdentifier.AppDownloading));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppInstalled)) {
                                onAppInstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppInstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUninstalled)) {
                                onAppUninstalled(appIdentifierIntegerHashMap.get(AppIdentifier.AppUninstalled));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppUpdated)) {
                                onAppUpdated(appIdentifierIntegerHashMap.get(AppIdentifier.AppUpdated));
                            } else if (appIdentifierIntegerHashMap.containsKey(AppIdentifier.AppNotExists)) {
                                showContainerRequiredDialog(appIdentifierIntegerHashMap.get(AppIdentifier.AppNotExists).intValue());
                            }  else {
                                showErrorDialog(appIdentifierIntegerHashMap.get(AppIdentifier.Others).intValue());
                            }

                        }
                    });
                }
            } else {
                // Removing before adding re-queues the app fresh for this download instead of
                // relying on whatever entry the queue held before.
                mTaskQueue.removeTask(mApp);
                mTaskQueue.addTask(mApp);
                invalidateOptionsMenu();
                operationViewModel.startAppDownload(mApp).observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(final Boolean success) {
                        showDownloadFailedDialog(success);
                    }
                });
                mDownloadingAppRowKey = mApp.rowKey; // downloading
            }
        }
    }

    /**
     * Reloads the app list, copies the stored status onto mApp, then rebuilds the menu so the
     * buttons match the new status.
     */
    private void refreshAppStatus() {
        AppsManager.getInstance(AppDetailsActivity.this).reloadApps();
        AppsManager.getInstance(AppDetailsActivity.this).applyStoredStatus(mApp);
        invalidateOptionsMenu();
    }

    /**
     * On devices where isSafeDevice holds, reinstall is done in this activity as uninstall
     * followed by downloadApp on a background thread. On other devices, only the uninstall is
     * handed to AppsManager.uninstallApp.
     */
    private void onReinstallClicked() {
        if (mApp.type == 0) {
            AppsManager.openPlayStore(AppDetailsActivity.this, mApp.packageName);
        } else if (mApp.type == 1) {
            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                TaskExecutor.getInstance().submitWithContext(AppDetailsActivity.this, new Runnable() { // install or update in hidden thread
                    @BackgroundTask
                    @Override
                    public void run() {
                        // isSafeDevice is checked again inside the task, so nothing runs if it no
                        // longer holds when the task executes.
                        if (SamsungAgentManager.getInstance().isSafeDevice()) {
                            try {
                                int resId = mApp.installTarget == 0
                                        ? R.string.appdetails_progress_device_uninstall
                                        : R.string.appdetails_progress_uninstall;
                                updateProgressMessage(resId);

                                boolean result = performUninstall();
                                LogUtil.debug(LOG_TAG, "uninstall result : " + result);
                                // The dismiss between the steps is needed: showProgressDialog
                                // reuses an existing dialog and keeps its first message, so the
                                // install message below only appears after this clears the dialog.
                                updateProgressMessage(null); // hide progress dialog when finish uninstall

                                resId = mApp.installTarget == 0
                                        ? R.string.appdetails_progress_device_install
                                        : R.string.appdetails_progress_install;
                                updateProgressMessage(resId);

                                result = downloadApp();
                                LogUtil.debug(LOG_TAG, "install result : " + result);
                                // Container installs keep the dialog open here because the
                                // loadCountsForApp observer in downloadApp dismisses it when the
                                // result arrives.
                                if (mApp.installTarget == 0) { // for Device Agent installation
                                    updateProgressMessage(null); // hide progress dialog when finish installation
                                }
                                // Cleared once both steps have run. A RemoteException also clears
                                // it and hides the progress dialog.
                                mUninstallInProgress = false;
                            } catch (RemoteException e) {
                                LogUtil.debugException(LOG_TAG, e);
                                mUninstallInProgress = false;
                                updateProgressMessage(null);
                            }
                        }
                    }
                });
            } else {
                // Marked before uninstallApp is called for the non-agent path.
                mUninstallInProgress = true;
                AppsManager.uninstallApp(AppDetailsActivity.this, mApp.packageName);
            }
        }
    }

    /**
     * Refreshes the given app's info, then copies the stored status onto mApp and rebuilds the
     * menu.
     */
    private void updateAppInfo(MobileApp _app) {
        AppsManager.getInstance(AppDetailsActivity.this).refreshAppInfo(_app);
        AppsManager.getInstance(AppDetailsActivity.this).applyStoredStatus(mApp);
        invalidateOptionsMenu();
    }

    private void initViews() {
        // Phones show the toolbar title, while tablets hide the action bar title.
        if (!AppLockUtils.isTablet(this)) {
            setToolbarTitle(getString(R.string.appdetails_title));
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        WebImageView appicon = findViewById(R.id.app_icon);
        appicon.setData(mApp.icon);
        // set app name
        TextView tv = findViewById(R.id.app_name_text);
        tv.setText(mApp.displayName);

        // set app version
        if (mApp.type == 1 || mApp.type == 0) {
            // The version row is shown only for type 0 and type 1 apps; other types leave it in
            // its layout state.
            tv = findViewById(R.id.app_version_text);
            LogUtil.debug(LOG_TAG, mApp.versionName + "  " + mApp.versionCode);
            tv.setText(mApp.versionName);
            tv.setVisibility(View.VISIBLE);
        }

        // set app description
        tv = findViewById(R.id.app_desc_text);
        // The description text view shows mApp.packageVersion.
        tv.setText(mApp.packageVersion);

        // progress view initialization
        mProgressGroup = findViewById(R.id.app_download_progress_group);
        mProgressText = findViewById(R.id.app_download_progress_text);
        mProgressBar = findViewById(R.id.app_download_progressbar);
    }

    /**
     * Takes a string resource id, such as the Others value from a result map.
     */
    private void showErrorDialog(int resourceId) {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(resourceId)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The message is applied only when the dialog is created. While a dialog exists, a call with a
     * different message just shows the old one again. The dialog cannot be cancelled by the user,
     * so it stays until dismissProgressDialog runs.
     */
    private void showProgressDialog(int message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

    }
    /**
     * Choosing yes starts container creation through KlmsActivator; cancel just closes the dialog.
     */
    private void showContainerRequiredDialog(int resourceId) {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(resourceId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new KlmsActivator().userCreateContainer(AppDetailsActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }
    /**
     * Updates progress bar and related views with progress and animate it.
     */
    private void updateProgress(int progress) {
        // Any positive value switches the bar to determinate and animates it. The label, however,
        // uses the queue's current progress for this app, not the argument. Zero or negative
        // values switch to an indeterminate bar labelled 0.
        if (progress > 0) {
            mProgressBar.setIndeterminate(false);
            animateProgress(progress);
            mProgressText.setText(getString(R.string.appdetails_progress_installing, TaskQueue.getInstance().getProgress(mApp)));
        } else {
            mProgressBar.setIndeterminate(true);
            mProgressText.setText(getString(R.string.appdetails_progress_installing, 0));
        }
    }

    private void showProgressBar() {
        // Returns at once if the group is already expanded. Otherwise it grows from 0 to the
        // dimension resource height over 900 ms and fades in.
        if (mProgressGroup.getHeight() > 0) {
            return;
        }

        ValueAnimator animator = ValueAnimator.ofInt(0, getResources().getDimensionPixelSize(
                R.dimen.default_app_detail_profile_progress_bar_height));
        animator.setDuration(900);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mProgressGroup.getLayoutParams().height = (int)animation.getAnimatedValue();
                mProgressGroup.requestLayout();
            }
        });
        animator.start();
        mProgressGroup.animate().alpha(1);
    }

    /* Return true if uninstallation is completed successfully. */
    private boolean performUninstall() {
        try {
            // Device uninstall is synchronous: the agent's boolean result becomes both
            // mUninstallInProgress and the return value. A missing agent service returns false
            // without touching the field.
            if (mApp.installTarget == 0) {
                AgentService service = SamsungAgentManager.getInstance().getAgentService();
                if (service == null) {
                    return false;
                }
                mUninstallInProgress = service.uninstallApplication(mApp.packageName, false);
                 LogUtil.debug(LOG_TAG, "uninstall app result : " + mUninstallInProgress);
            } else if (mApp.installTarget == 1) {
                KnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (knoxService == null) {
                    return false;
                }
                // Async operation so don't set result.
                LogUtil.debug(LOG_TAG, "uninstall package : " + mApp.packageName);
                // The container uninstall passes a callback whose notifyResult does nothing, so
                // this method returns mUninstallInProgress unchanged for container apps.
                knoxService.uninstallApp(mApp.packageName, new KnoxAppCallback() {
                    @Override
                    public IBinder asBinder() {
                        return null;
                    }

                    @Override
                    public void notifyResult(int code, Bundle result) {
                    }
                });
            }
        } catch (RemoteException e) {
            // Exception is considered as "skip uninstallation".
            LogUtil.debugException(LOG_TAG, e);
        }

        // After a RemoteException the field also keeps its earlier value, which is what gets
        // returned.
        return mUninstallInProgress;
    }

    /**
     * Runs on every menu rebuild. Status 0 offers install, status 1 offers open and reinstall,
     * status 2 offers update and reinstall. A queued app at status 0 or 2 gets only the progress
     * strip. Any other status adds no items and leaves the strip as it was.
     */
    private void updateActionButton(Menu menu) {
        // set up action button
        LogUtil.debug(LOG_TAG, "updateActionButton");
        if (mApp == null) {
            return;
        }
        int status = mApp.status;
        if (status ==  0) {
            if (TaskQueue.getInstance().containsTask(mApp)) {
                showProgressOnly(menu);
            } else {
                addInstallItem(menu);
            }
        } else if (status ==  1) {
            addOpenAndReinstallItems(menu);
        } else if (status ==  2) {
            if (TaskQueue.getInstance().containsTask(mApp)) {
                showProgressOnly(menu);
            } else {
                addUpdateItems(menu);
            }
        }
    }

    /**
     * Adds no menu items; the progress strip stands in for the buttons while the app is queued.
     */
    private void showProgressOnly(Menu menu) {
        showProgressBar();
    }

    private void addOpenAndReinstallItems(Menu menu) {
        hideProgressBar();

        // add "Open" button
        if (KnoxApiLevel.isApiLevelBelow11() || mApp.installTarget == 0) {
            menu.add(Menu.NONE, MENU_DIALOG_OPEN, 0, R.string.appdetails_btn_open)
                    .setShowAsAction(getPrimaryActionFlags());
        }

        // Reinstall gets the secondary flags only if the menu already holds more than one item at
        // this point. For example, an empty menu plus Open gives a size of 1, so Reinstall still
        // gets the primary flags.
        if (menu.size() > 1) {
            menu.add(Menu.NONE, MENU_DIALOG_REINSTALL, 1, R.string.appdetails_btn_reinstall)
                    .setShowAsAction(getSecondaryActionFlags());
        } else {
            menu.add(Menu.NONE, MENU_DIALOG_REINSTALL, 1, R.string.appdetails_btn_reinstall)
                    .setShowAsAction(getPrimaryActionFlags());
        }
    }

    private void addUpdateItems(Menu menu) {
        hideProgressBar();

        // add "Update" button
        menu.add(Menu.NONE, MENU_DIALOG_UPDATE, 0, mApp.installTarget == 0 ? getString(R.string.appdetails_btn_update) : getString(R.string.appdetails_btn_update_knox))
                .setShowAsAction(getPrimaryActionFlags());
        // add "Reinstall" button
        menu.add(Menu.NONE, MENU_DIALOG_REINSTALL, 1, mApp.installTarget == 0 ? getString(R.string.appdetails_btn_reinstall) : getString(R.string.appdetails_btn_reinstall_knox))
                .setShowAsAction(getSecondaryActionFlags());
    }

    private void addInstallItem(Menu menu) {
        hideProgressBar();

        // add "Install" button
        menu.add(Menu.NONE, MENU_DIALOG_INSTALL, 0, mApp.installTarget == 0 ? getString(R.string.appdetails_btn_install) : getString(R.string.appdetails_btn_install_knox))
                .setShowAsAction(getPrimaryActionFlags());
    }

    /**
     * Can be called from a background thread because the dialog work is posted through
     * TaskExecutor as a UI task. A non-null id shows the dialog; null dismisses it and rebuilds
     * the menu.
     */
    private void updateProgressMessage(final Integer message) {
        TaskExecutor.getInstance().submitWithContext(this, new Runnable() {
            @Override
            @UiTask
            public void run() {
                if (message != null) {
                    showProgressDialog(message);
                } else {
                    dismissProgressDialog();
                    invalidateOptionsMenu();
                }
            }
        });
    }

    private void animateProgress(final int newProgress) {
        // Starts from the bar's current value, so a move from 40 to 70 animates through the values
        // in between over 500 ms instead of jumping.
        ValueAnimator animator = ValueAnimator.ofInt(mProgressBar.getProgress(), newProgress);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mProgressBar.setProgress((int)animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Called on the observer's thread, so the work is moved to the UI thread. The message is not
     * used; the status is refreshed and the download started through the view model.
     */
    public void onAppDownloading(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAppStatus();
                dismissProgressDialog();
                operationViewModel.startAppDownload(mApp).observe(AppDetailsActivity.this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(final Boolean success) {
                        showDownloadFailedDialog(success);
                    }
                });
            }
        });
    }

    /**
     * The message must be an Integer string resource id; it is cast and shown as a toast after the
     * status refresh.
     */
    public void onAppInstalled(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAppStatus();
                dismissProgressDialog();
                Toast.makeText(AppDetailsActivity.this, getString(((Integer)message).intValue()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAppUninstalled(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAppStatus();
                dismissProgressDialog();
                Toast.makeText(AppDetailsActivity.this, getString(((Integer)message).intValue()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAppUpdated(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAppStatus();
                dismissProgressDialog();
                Toast.makeText(AppDetailsActivity.this, getString(((Integer)message).intValue()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void finish() {
        // overridePendingTransition is called right after super.finish, which is when Android
        // applies the exit animation. Only tablets get the fade and slide.
        super.finish();
        if (AppLockUtils.isTablet(this)){
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appdetails_activity);
        initToolbar();
        // The queue must be set before onResume, which reads it once mApp exists.
        mTaskQueue = TaskQueue.getInstance();
        mDownloadingAppRowKey = null;

        mLocalBroadcaster = LocalBroadcaster.getInstance(this);

        /* Get app information */
        String appInfoRowKey = getIntent().getStringExtra("row_key");
        // Returns null when the row key is missing or not in the cache; the screen then shows no
        // app views and no menu items.
        mApp = (AppCacheUtil.getMobileAppsFromCache()).findByRowKey(appInfoRowKey);

        // Phones get the full toolbar setup, while tablets only make the toolbar background
        // transparent.
        if (!AppLockUtils.isTablet(this)) {
            setupToolbar();
        } else {
            getToolbar().setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        if (mApp != null) {
            initViews();
        }
        // Each onCreate builds a new KnoxOperationViewModel; the factory instantiates it directly.
        ViewModelProvider.Factory viewModelFactory = new ViewModelProvider.NewInstanceFactory();
        operationViewModel = viewModelFactory.create(KnoxOperationViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Always returns true, so the menu is shown even when updateActionButton adds nothing.
        updateActionButton(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(LOG_TAG, "onDestroy-begin");
        LogUtil.debug(LOG_TAG, "mDownloadingAppRowKey: " + mDownloadingAppRowKey);
        LogUtil.debug(LOG_TAG, "mApp.rowKey: " + (mApp != null ? mApp.rowKey : null));
        LogUtil.debug(LOG_TAG, "onDestroy-end");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home goes back but does not return early; the switch below still runs and matches none
        // of the menu ids.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        // for action dialog buttons
        switch(item.getItemId()) {
            case MENU_DIALOG_INSTALL:
                onInstallClicked();
                break;
            case MENU_DIALOG_OPEN:
                onOpenClicked(this, mApp);
                invalidateOptionsMenu();
                break;
            case MENU_DIALOG_UPDATE:
                onUpdateClicked();
                break;
            case MENU_DIALOG_REINSTALL:
                onReinstallClicked();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no broadcast reaches the views while the
        // activity is paused.
        mLocalBroadcaster.unregisterReceiver(mAppReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh and registration happen only when the app exists and the stored STATUS
        // preference equals the logged-in value; otherwise the screen stays static and no receiver
        // is registered.
        if (mApp != null && PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            // update app info
            updateAppInfo(mApp);

            // update download progress
            if (mTaskQueue.containsTask(mApp)) {
                // An installed app that is still queued is taken off the queue here, so the menu
                // shows open and reinstall instead of the progress strip.
                if (mApp.status == 1) { // if installed then remove task from queue
                    mDownloadingAppRowKey = null;
                    mTaskQueue.removeTask(mApp);
                }
                // Runs even when the task was just removed, using whatever progress the queue
                // reports for the app.
                updateProgress(mTaskQueue.getProgress(mApp));
            }

            // Rebuilding the menu before registering means the buttons reflect the refreshed
            // status before any broadcast arrives.
            invalidateOptionsMenu();
            IntentFilter filter =
                    new IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS");
            filter.addAction("com.telravio.directcontrol.action.APP_MALICIOUS");
            mLocalBroadcaster.registerReceiver(mAppReceiver, filter);
        }
    }
}
