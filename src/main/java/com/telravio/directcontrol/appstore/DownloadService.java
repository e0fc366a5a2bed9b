/*
 * Runs as queued background work that downloads app packages, checks them against an expected
 * SHA-256 checksum and installs them. Each incoming intent first goes through handleIntent, which
 * can set the cancel or recommended-install flags and adds apps to the shared TaskQueue singleton,
 * either from the intent's extra or from a database query for recommended apps. onHandleWork then
 * takes the head of the queue, downloads it into the external cache with downloadApp, checks it
 * with isMalicious, and installs it silently through the agent service, through the package
 * installer, or through the interactive install queue. downloadApp sets apkPath and isMalicious
 * and installSilently read it, so each download must come before its check and install. The
 * cancelAll flag lets a later intent stop the chunk loop in downloadApp and the queue loop in
 * onHandleWork.
 */
package com.telravio.directcontrol.appstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.telravio.directcontrol.IdentityApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import okhttp3.ResponseBody;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.appmanager.AppInstallManager;
import app.appmanager.AppsManager;
import app.appmanager.MobileApp;
import app.appmanager.SilentInstallNotifier;
import app.database.DBAdapter;
import app.device.model.AppRecord;
import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy4.TaskQueue;
import app.policy6.IdentityNotificationManager;
import app.policy6.SamsungAgentManager;
import app.policy6.UnenrollmentService;
import app.security.AppUtils;
import app.util.AppLockUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import retrofit2.Response;

/**
 * Download service
 */
public class DownloadService extends UnenrollmentService {
    private static final String logTag = "DownloadService";
    /**
     * Absolute path of the current app's final APK file, set by downloadApp and read by
     * isMalicious and installSilently for the same app.
     */
    private String apkPath;
    /**
     * Assigned at the start of each onHandleWork run that is not cancelled, before downloadApp
     * uses it.
     */
    private IdentityApi appApi;
    /**
     * Set by a "cancel_all" intent and cleared at the end of onHandleWork; while set, handleIntent
     * queues nothing and downloads stop at their next chunk.
     */
    private boolean cancelAll;
    /**
     * Set by an "install_recommended" intent and cleared in handleIntent once the recommended apps
     * have been queued.
     */
    private boolean installRecommended;

    /**
     * Sends this service a "cancel_all" intent, which handleIntent turns into cancelAll = true.
     */
    private void sendCancelAll() {
        Intent intent = new Intent(IdentityApplication.getInstance(), DownloadService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", "cancel_all");
        startServiceSafely(IdentityApplication.getInstance(), DownloadService.class, ServiceIdRegistry.serviceIds.get(logTag), intent);
    }

    /**
     * Returns true when a non-blank expected checksum differs from the hash of the file at
     * apkPath.
     */
    private boolean isMalicious(String checksum) {
        boolean isMalicious = false;
        LogUtil.info(logTag, "the checksum: " + checksum);
        if (StringUtils.isNotBlank(checksum)) {
            try {
                // The digest goes through URL-safe Base64 with no padding and no line wrap so it
                // can be compared as a string with the expected value; a 32-byte SHA-256 digest
                // becomes 43 characters in this form.
                String issueChecksum = Base64.encodeToString(computeSha256(new File(apkPath)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                isMalicious = !StringUtils.equals(checksum, issueChecksum);
            } catch (IOException e) {
                LogUtil.errorException(logTag, e);
                // A file that can't be read counts as a mismatch, so the app is not installed.
                isMalicious = true;
            } catch (NoSuchAlgorithmException e) {
                LogUtil.errorException(logTag, e);
            }
        }
        LogUtil.info(logTag, "isMalicious: " + isMalicious);
        return isMalicious;
    }

    /**
     * Hashes the file in 1024-byte chunks and returns the raw 32-byte SHA-256 digest.
     */
    private byte[] computeSha256(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream inputStream = new FileInputStream(file);
        byte[] buf = new byte[1024];
        md.update("".getBytes(StandardCharsets.UTF_8));
        // n starts at 0 so the loop runs at least once, and it ends when read returns -1 at end of
        // file; a read of 0 bytes adds nothing to the digest.
        for (int n = 0; n != -1; ) {
            n = inputStream.read(buf);
            if (n > 0) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    /**
     * Returns true only when the final APK file exists afterwards, either from an earlier run or
     * from a download finished here; on failure the temporary file is deleted.
     */
    private boolean downloadApp(MobileApp appDownload) {
        LogUtil.info(logTag, "downloadApp-begin src: " + appDownload.description);
        boolean result = false;
        File apkFile = new File(getExternalCacheDir(), AppsManager.apkFileName(appDownload));
        // An APK already present under the final name is treated as complete and reused, with no
        // notification, progress broadcast or queue check.
        if (apkFile.exists()) {
            apkPath = apkFile.getAbsolutePath();
            return true;
        }
        // The download is written to this temporary name and renamed only when it finishes, so a
        // partial file never sits under the final name that the check above accepts as complete.
        File tmpApkFile = new File(getExternalCacheDir(), appDownload.packageName + "_" + appDownload.versionCode + "_temp.apk");

        TaskQueue taskQueue = TaskQueue.getInstance();
        boolean isDownloading = taskQueue.containsTask(appDownload);
        // An app that is no longer in the queue counts as cancelled, so nothing is fetched.
        if (!isDownloading) {
            LogUtil.debug(logTag, "This app is not in the download list: " + appDownload.packageName);
            return false;
        }

        SilentInstallNotifier installNotifier = SilentInstallNotifier.getInstance(getApplicationContext());
        installNotifier.showNotification(appDownload.description, 0);
        sendProgress(appDownload.rowKey, 0);
        try {
            installNotifier.showNotification(appDownload.description, 1);
            AppRecord appRecord;
            // The binary URL is fetched only when the app has none yet; the endpoint depends on
            // the server version check. A record that is not visible leaves url2 empty, so the
            // check below skips the download and result stays false.
            if (TextUtils.isEmpty(appDownload.url2)) {
                if (AppUtils.isSupportedVersion17_5()) {
                    appRecord = appApi.generateAppBinaryInfo(appDownload.rowKey);
                } else {
                    appRecord = appApi.getAppBinaryUrl(appDownload.rowKey);
                }
                if (appRecord.visible) {
                    appDownload.url2 = appRecord.title;
                    appDownload.description2 = appRecord.description;
                } else {
                    LogUtil.error(logTag, "getAppBinaryResult failed: " + appRecord.suffix);
                }
            }
            apkPath = apkFile.getAbsolutePath();

            if (StringUtils.isEmpty(appDownload.url2)) {
                LogUtil.debug(logTag, "apk url: " + appDownload.url2);
            } else {
                Response<ResponseBody> response = appApi.downloadApk(appDownload.url2).execute();
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // contentLength can be -1 when the size is unknown, and then no
                        // intermediate progress is sent.
                        long contentLen = responseBody.contentLength();
                        appDownload.size = contentLen;
                        InputStream is = responseBody.byteStream();
                        OutputStream os = new FileOutputStream(tmpApkFile);
                        byte[] buf = new byte[1024];
                        int len;
                        long length = 0;
                        // Progress goes out about every tenth of the size: for 5000 bytes, partial
                        // is 500, so 10% is sent once 500 bytes arrive, then 20% at 1000, and so
                        // on. Below 10 bytes, partial is 0 and every chunk sends progress.
                        long partial = contentLen / 10;
                        int partialCnt = 1;
                        sendProgress(appDownload.rowKey, 0);
                        while ((len = is.read(buf)) != -1) {
                            length = length + len;
                            appDownload.updateTime = length;
                            if (contentLen >= 0) {
                                if (length >= partialCnt * partial) {
                                    partialCnt += 1;
                                    sendProgress(appDownload.rowKey, (int)(length * 100 / contentLen));
                                }
                            }
                            os.write(buf, 0, len);
                            // The queue and cancelAll are checked again after each chunk, so
                            // removing the app or cancelling stops the download within one
                            // 1024-byte read.
                            isDownloading = taskQueue.containsTask(appDownload);
                            if (cancelAll || !isDownloading) {
                                os.close();
                                is.close();
                                result = apkFile.exists();
                                if (result) {
                                    apkFile.delete();
                                }
                                return false;
                            }
                        }
                        os.flush();
                        os.close();
                        is.close();
                        tmpApkFile.renameTo(apkFile);
                        result = true;
                    }
                }
            }
        } catch (ValidationException e) {
            LogUtil.warn(logTag, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LogUtil.warn(logTag, e.getMessage());
        } catch (SocketTimeoutException e) {
            LogUtil.warn(logTag, e.getMessage());
        } catch (IOException e) {
            LogUtil.warn(logTag, e.getMessage());
        } catch (JSONException e) {
            LogUtil.warn(logTag, e.getMessage());
        }
        if (result) {
            installNotifier.showNotification(appDownload.description, 2);
            sendProgress(appDownload.rowKey, 100);
        } else {
            installNotifier.showNotification(appDownload.description, 6);
            if (tmpApkFile.exists()) {
                tmpApkFile.delete();
            }
        }
        LogUtil.info(logTag, "downloadApp-end success: " + result);
        return result;
    }

    /**
     * Interactively install mobile app
     *
     * @param app mobile application
     * @return always true
     */
    private boolean installInteractively(MobileApp app) {
        // Only queues the install, so a true result means the request was handed over, not that
        // the app is installed.
        AppInstallManager.getInstance().queueInstallWithFlag(this, app, true);
        return true;
    }

    /**
     * Silently install mobile app
     *
     * @param app mobile application
     * @return whether application is installed or not
     */
    private boolean installSilently(MobileApp app) {
        boolean success = false;
        SilentInstallNotifier installNotifier = SilentInstallNotifier.getInstance(getApplicationContext());

        LogUtil.debug(logTag, "installSilently-begin");
        // The notification codes are passed through as given; app.status == 2 selects a second
        // pair of success and failure codes below.
        installNotifier.showNotification(app.description, 3);
        AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
        // Without an agent service, success stays false and the failure notification is shown.
        if (agentService != null) {
            try {
                // Installs the file that downloadApp stored in apkPath for this app.
                success = agentService.installApplication(apkPath, false);
            } catch (RemoteException e) {
                LogUtil.debug(logTag, e.getMessage());
            }
        }
        if (success) {
            if (app.status == 2) {
                installNotifier.showNotification(app.description, 7);
            } else {
                installNotifier.showNotification(app.description, 4);
            }
        } else {
            if (app.status == 2) {
                installNotifier.showNotification(app.description, 8);
            } else {
                installNotifier.showNotification(app.description, 5);
            }
        }

        LogUtil.debug(logTag, "installSilently-end");
        return success;
    }

    /**
     * Only apps with installTarget 1 are checked: they need a container agent service and a
     * container state other than -1. Every other target returns true.
     */
    private boolean canInstall(MobileApp app) {
        if (app.installTarget == 1) {
            KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (knoxAgentService == null) {
                return false;
            }

            try {
                int containerState = knoxAgentService.getContainerState();
                if (containerState == -1) {
                    return false;
                }
            } catch (RemoteException e) {
                // A failed remote call is logged and then falls through to true.
                LogUtil.warnException(logTag, e);
            }
        }
        return true;
    }

    /**
     * Broadcasts download progress inside the app process; negative values send nothing.
     */
    private void sendProgress(String rowKey, int progress) {
        if (progress < 0) {
            return;
        }

        Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS");
        intent.putExtra("row_key", rowKey);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @SuppressLint("Range")
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("action")) {
            // The two action checks are independent ifs, and either flag stays set until it is
            // cleared elsewhere.
            if (intent.getStringExtra("action").equals("cancel_all")) {
                cancelAll = true;
            }
            if (intent.getStringExtra("action").equals("install_recommended")) {
                installRecommended = true;
            }
        }
        // While a cancel is pending, the intent adds nothing to the queue, including its
        // extra_app.
        if (cancelAll) {
            return;
        }
        TaskQueue taskQueue = TaskQueue.getInstance();

        try {
            if (installRecommended) {
                // Selects recommended rows with type 1 and a status other than 1; each row is
                // rebuilt into a MobileApp from the listed columns.
                Cursor cursor = DBAdapter.getInstance().queryTable(
                        "mobileapp",
                        null,
                        "type=? AND status!=? AND recommended=?",
                        new String[]{Integer.toString(1), String.valueOf(1), String.valueOf(1)},
                        null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MobileApp appDownload = new MobileApp();
                        appDownload.description = cursor.getString(cursor.getColumnIndex("name"));
                        appDownload.rowKey = cursor.getString(cursor.getColumnIndex("rowkey"));
                        appDownload.versionCode = cursor.getInt(cursor.getColumnIndex("version_code"));
                        appDownload.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                        appDownload.installTarget = cursor.getInt(cursor.getColumnIndex("install_target"));
                        appDownload.status = cursor.getInt(cursor.getColumnIndex("status"));

                        if (canInstall(appDownload)) {
                            LogUtil.debug(logTag, "appDownload.name: " + appDownload.description);
                            boolean isDownloading = taskQueue.containsTask(appDownload);
                            LogUtil.debug(logTag, "isDownloading: " + isDownloading);
                            // Apps already in the queue are skipped to avoid duplicate downloads,
                            // and this app's own package is never queued.
                            if (!isDownloading && !appDownload.packageName.equals(getPackageName())) {
                                taskQueue.addTask(appDownload);
                            }
                        }
                    } while (cursor.moveToNext());
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // Cleared so a later intent without the action does not run the query again.
                installRecommended = false;
            }
        } catch (Exception e) {
            LogUtil.errorException(logTag, e);
        }

        // Filled by startDownload; intents from the other starters don't carry it, so nothing more
        // is queued for them.
        MobileApp appDownload = intent.getParcelableExtra("extra_app");

        if ((appDownload != null && canInstall(appDownload))) {
            LogUtil.debug(logTag, "appDownload.name: " + appDownload.description);
            boolean isDownloading = taskQueue.containsTask(appDownload);
            LogUtil.debug(logTag, "isDownloading: " + isDownloading);
            if (!isDownloading && !appDownload.packageName.equals(getPackageName())) {
                taskQueue.addTask(appDownload);
            }
        }
    }

    /**
     * Start download service
     *
     * @param context context used for starting service
     * @param appDownload application downloaded by {@link #onHandleWork(Intent)}
     */
    public static void startDownload(Context context, MobileApp appDownload) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_app", appDownload);
        // All three starters use the same service id, looked up in the registry by logTag.
        startServiceSafely(context, DownloadService.class, ServiceIdRegistry.serviceIds.get(logTag), intent);
    }

    /**
     * Asks the service to queue every recommended app from the local database that is not yet
     * queued.
     */
    public static void startInstallRecommended(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", "install_recommended");
        startServiceSafely(context, DownloadService.class, ServiceIdRegistry.serviceIds.get(logTag), intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        LogUtil.info(logTag, "Start apk download service");
        handleIntent(intent);
        if (!cancelAll) {
            appApi = ApiProvider.getInstance(this);

            TaskQueue taskQueue = TaskQueue.getInstance();
            List<MobileApp> appDownloads = TaskQueue.getInstance().getTasks();
            // Device capabilities are read once per run and apply to every app in this loop.
            boolean isSafeDevice = SamsungAgentManager.getInstance().isSafeDevice();
            boolean isKnoxSupported = SamsungAgentManager.getInstance().isKnoxSupported();
            // The loop only ends when the list is cleared on cancel or becomes empty, so it
            // depends on removeTask below shrinking the same list that getTasks returned.
            while (appDownloads != null && appDownloads.size() > 0) {
                if (cancelAll) {
                    appDownloads.clear();
                    break;
                }

                MobileApp appDownload = appDownloads.get(0);
                boolean success = downloadApp(appDownload);
                boolean isInstallAgent = appDownload.packageName.equals(getPackageName());
                // This app's own package is downloaded but never checked or installed here.
                success = success && !isInstallAgent;

                boolean isInstalled = false;
                if (success) {
                    // enabled holds the checksum result: true means a mismatch, so the file is
                    // deleted instead of installed.
                    appDownload.enabled = isMalicious(appDownload.description2);
                    if (!appDownload.enabled) {
                        // Target 0 installs through the agent service on devices that support it;
                        // otherwise the package installer is started and isInstalled stays false.
                        if (appDownload.installTarget == 0) {
                            if (isSafeDevice) {
                                isInstalled = installSilently(appDownload);
                            } else {
                                File file = new File(getExternalCacheDir(), appDownload.packageName + "_" + appDownload.versionCode + ".apk");
                                if (file.exists()) {
                                    try {
                                        AppsManager.installApk(this, file.getAbsolutePath());
                                    } catch (Exception e) {
                                        LogUtil.error(logTag, "Unable to install apk : " + e);
                                    }
                                }
                            }
                        } else if (appDownload.installTarget == 1) {
                            // Target 1 is queued for interactive install only where the container
                            // is supported; otherwise isInstalled stays false.
                            if (isKnoxSupported) {
                                isInstalled = installInteractively(appDownload);
                            }
                        }
                    } else {
                        File file = new File(getExternalCacheDir(), AppsManager.apkFileName(appDownload));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                // The app leaves the queue whatever the outcome, so a failed download is not
                // retried in this loop.
                taskQueue.removeTask(appDownload);

                // after downloading and installing application, remove itself from list.
                if (!isInstalled || isInstallAgent) {
                    // A checksum mismatch is reported by a local broadcast when the app is in the
                    // foreground, or otherwise by a notification unless the app is locked; any
                    // other case refreshes the app's stored status.
                    if (appDownload.enabled) {
                        if (AppLockUtils.isInForeground()) {
                            Intent maliciousAppIntent = new Intent("com.telravio.directcontrol.action.APP_MALICIOUS");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(maliciousAppIntent);
                        } else {
                            if (!AppLockUtils.isAppLocked()) {
                                IdentityNotificationManager.getInstance().showBlockInstallationNotification();
                            }
                        }
                    } else {
                        AppsManager.getInstance(this).updateAppStatus(appDownload.packageName);
                        sendProgress(appDownload.rowKey, -1);
                    }
                }
            }
        }
        // Cleared at the end of every run so the next intent is not cancelled by an earlier
        // request.
        cancelAll = false;
        LogUtil.info(logTag, "End apk download service");
    }

    @Override
    public void onUnenrolled() {
        LogUtil.info(logTag, "enter afterUnenrolled");
        List<MobileApp> appDownloads = TaskQueue.getInstance().getTasks();
        if(appDownloads.size() > 0) {
            sendCancelAll();
        }
    }
}
