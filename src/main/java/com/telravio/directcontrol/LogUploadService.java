/*
 * Uploads either one audit log file or a freshly collected device log bundle, as a background job.
 * enqueueUpload puts a JSON string into the "UploadInfo" extra, and handleIntent parses it, fills
 * in "FileName", and sends it through sendWithNetworkPolicy. That method checks "WifiOnly" against
 * the current network, and dispatchLog then picks the API call by "LogType". The local file or log
 * directory is removed after the attempt, whether or not the send succeeded, and nothing is
 * retried.
 */
package com.telravio.directcontrol;

import android.content.Intent;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.auditlog.AuditLogController;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.util.DeviceLogUtils;
import app.util.NetworkUtils;

import device.info.DeviceInfo;

import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadService extends BaseJobService {
    private final static String LOG_TAG = LogUploadService.class.getSimpleName();

    /**
     * Resolved in the constructor from ComponentHolder, so the injector component must be set
     * before the service is created.
     */
    private DeviceInfo deviceIdSource;

    public LogUploadService() {
        deviceIdSource = ComponentHolder.getComponent().getDeviceInfo();
    }

    private boolean sendIfConnected(JSONObject uploadLogInfo) {
        if (NetworkUtils.isNetworkConnected(IdentityApplication.getInstance())) {
            return dispatchLog(uploadLogInfo);
        }
        return false;
    }

    private boolean sendIfWifi(JSONObject uploadLogInfo) {
        if (NetworkUtils.isWifiConnected()) {
            return dispatchLog(uploadLogInfo);
        }
        return false;
    }

    /**
     * A missing or non-boolean "WifiOnly" throws JSONException, which is logged and returns false
     * without sending.
     */
    private boolean sendWithNetworkPolicy(JSONObject uploadLogInfo) {
        boolean sendOk = false;
        try {
            if (uploadLogInfo.getBoolean("WifiOnly")) {
                sendOk = sendIfWifi(uploadLogInfo);
            } else {
                sendOk = sendIfConnected(uploadLogInfo);
            }
        } catch (JSONException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        }
        return sendOk;
    }

    /**
     * The job id is looked up in ServiceIdRegistry under the simple class name "LogUploadService".
     */
    public static void enqueueUpload(String strUploadInfo) {
        Intent intent = new Intent(IdentityApplication.getInstance(), LogUploadService.class);
        intent.putExtra("UploadInfo", strUploadInfo);

        BaseJobService.startService(IdentityApplication.getInstance(), LogUploadService.class, ServiceIdRegistry.serviceIds.get(LOG_TAG).intValue(), intent);
    }

    /**
     * Adds "DeviceId" to the caller's params object. Returns true when requestTokenText returns
     * normally, and false after logging any of the four caught exceptions.
     */
    private boolean uploadLogFile(JSONObject params) {
        IdentityApi api = ApiProvider.getInstance(this);
        try {
            params.put("DeviceId", deviceIdSource.getDeviceId());
            api.requestTokenText(params);
            return true;
        } catch (ValidationException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        } catch (JSONException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Same flow as uploadLogFile, but it calls postForString, and a ValidationException is logged
     * at warn level.
     */
    private boolean storeLogFile(JSONObject params) {
        IdentityApi api = ApiProvider.getInstance(this);
        try {
            params.put("DeviceId", deviceIdSource.getDeviceId());
            api.postForString(params);
            return true;
        } catch (ValidationException e) {
            LogUtil.warn(LOG_TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        } catch (JSONException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * LogType 1 goes to uploadLogFile, and any other value, for example 2, goes to storeLogFile; a
     * missing LogType returns false.
     */
    private boolean dispatchLog(JSONObject uploadLogInfo) {
        boolean sendOk = false;
        try {
            int logType = uploadLogInfo.getInt("LogType");
            if (logType == 1) {
                sendOk = uploadLogFile(uploadLogInfo);
            } else {
                sendOk = storeLogFile(uploadLogInfo);
            }
        } catch (JSONException e) {
            LogUtil.debug(LOG_TAG, e.getMessage());
        }
        return sendOk;
    }

    @Override
    protected void handleIntent(Intent intent) {
        LogUtil.info(LOG_TAG, LOG_TAG + " service invoked");

        if (intent == null) {
            LogUtil.warn(LOG_TAG, "intent is null");
            return;
        }

        String strUploadInfo = intent.getStringExtra("UploadInfo");
        if (strUploadInfo == null) {
            LogUtil.warn(LOG_TAG, "strUploadInfo is null");
            return;
        }
        String logFilePath = null;
        boolean sendSuccess = false;
        try {
            JSONObject uploadLogInfo = new JSONObject(strUploadInfo);
            int logType = uploadLogInfo.getInt("LogType");
            if (logType == 1) {
                // For type 1, FileName arrives relative to the audit log directory. Example:
                // "a.log" is sent as getLogDirectory() + "a.log", but deleteLogFile receives the
                // original "a.log" after the send attempt, whatever its result.
                logFilePath = uploadLogInfo.getString("FileName");
                uploadLogInfo.put("FileName", AuditLogController.getInstance().getLogDirectory() + logFilePath);
                sendSuccess = sendWithNetworkPolicy(uploadLogInfo);
                AuditLogController.getInstance().deleteLogFile(logFilePath);
            } else {
                // Collect the device log into a file and send it
                logFilePath = DeviceLogUtils.collectDeviceLogs();
                uploadLogInfo.put("FileName", logFilePath);
                sendSuccess = sendWithNetworkPolicy(uploadLogInfo);
                // Clean up the log directory after sending
                DeviceLogUtils.clearLogDirectory();
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing LogType ends here with sendSuccess still false, and in
            // that case nothing is deleted.
            LogUtil.error(LOG_TAG, e.getMessage());
        }
        // logFilePath is still null here if parsing failed before it was set.
        LogUtil.info(LOG_TAG, logFilePath + " sendSuccess: " + sendSuccess);
    }
}
