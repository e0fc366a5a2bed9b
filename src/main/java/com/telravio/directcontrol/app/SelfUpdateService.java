package com.telravio.directcontrol.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.StatusRecord;
import app.di2.ComponentHolder;
import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import identity.sdk.ServiceIdRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Self-update of this client when it was not installed from the store (UMC installs): asks the
 * cloud for the client update info (GetClientUpdateInfo), keeps its minimum and latest versions in
 * AppMinVersion/AppLatestVersion, and when this build is older than the latest one downloads the
 * APK from the given Url and installs it through the Samsung agent.
 */
public class SelfUpdateService extends JobIntentService {
    private static final String TAG = "SelfUpdateService";
    private static final String EXTRA_UPDATE_INFO = "extra_update_info";

    public static void startUpdate(Context context) {
        startUpdate(context, null);
    }

    /**
     * @param value the data of the UpdateMobileClient push, if the update came from one
     */
    public static void startUpdate(Context context, String value) {
        Intent intent = new Intent(context, SelfUpdateService.class);
        intent.putExtra(EXTRA_UPDATE_INFO, value);
        enqueueWork(context, SelfUpdateService.class, ServiceIdRegistry.serviceIds.get(TAG), intent);
    }

    /**
     * True when the latest version last reported by the cloud is above this build's version code.
     */
    public static boolean isUpdateAvailable(Context context) {
        int latest;
        try {
            latest = Integer.parseInt(PrefUtils.getString("AppLatestVersion", "0"));
        } catch (NumberFormatException e) {
            return false;
        }
        return getVersionCode(context) < latest;
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogUtil.info(TAG, "self-update requested: " + intent.getStringExtra(EXTRA_UPDATE_INFO));
        try {
            IdentityApi api = ApiProvider.getInstance(this);
            StatusRecord info = api.getClientUpdateInfo(ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
            if (!info.active) {
                LogUtil.info(TAG, "no client update offered");
                return;
            }
            PrefUtils.setString("AppMinVersion", info.source);
            PrefUtils.setString("AppLatestVersion", info.target);
            if (!isUpdateAvailable(this) || StringUtils.isEmpty(info.message)) {
                LogUtil.info(TAG, "client is up to date");
                return;
            }
            File apkFile = new File(getCacheDir(), "self_update.apk");
            Response<ResponseBody> response = api.downloadApk(info.message).execute();
            if (!response.isSuccessful() || response.body() == null) {
                LogUtil.error(TAG, "update download failed: " + response.code());
                return;
            }
            try (InputStream is = response.body().byteStream(); OutputStream os = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }
            AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
            if (agentService == null) {
                LogUtil.error(TAG, "no agent to install the update");
                return;
            }
            boolean installed = agentService.installApplication(apkFile.getAbsolutePath(), false);
            LogUtil.info(TAG, "update install result: " + installed);
        } catch (Exception e) {
            LogUtil.errorWithCause(TAG, "self-update failed", e);
        }
    }
}
