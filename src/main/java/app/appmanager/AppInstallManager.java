/*
 * Installs a MobileApp into a secured container on a worker thread, and downloads its APK first
 * when no cached copy exists. queueInstall and queueInstallWithFlag hand work to TaskExecutor with
 * the application context. installInContainer checks that the agent service exists and reports a
 * secure device. installViaKnox then either installs the file from the external cache directory,
 * or re-queues the app in TaskQueue and calls downloadApp. downloadApp fetches binary info from
 * the identity API, stores it on the app and starts DownloadService. Outcomes are sent as local
 * broadcast intents, and failures may remove the app from the shared TaskQueue.
 */
package app.appmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.broadcast.LocalBroadcaster;
import app.device.model.AppRecord;
import app.knox.aidl.KnoxAgentService;
import app.knox.aidl.KnoxAppCallback;
import app.log.LogUtil;
import app.policy4.TaskQueue;
import app.policy6.SamsungAgentManager;
import app.policy7.ContainerAppRegistry;
import app.security.AppUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import com.telravio.directcontrol.appstore.DownloadService;
import com.telravio.mdm.samsung.R;
import identity.sdk.ValidationException;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public final class AppInstallManager {

	/**
	 * Lazily created single instance; getInstance checks it once outside the class lock and again
	 * inside, so only one thread constructs it.
	 */
	private static AppInstallManager instance;

	private AppInstallManager() {
		super();
	}

	public static AppInstallManager getInstance() {
		if (instance == null) {
			synchronized (AppInstallManager.class) {
				if (instance == null) {
					instance = new AppInstallManager();
				}
			}
		}

		return instance;
	}

	/**
	 * On success (fireNotification true) this sends APP_ALREADY_DOWNLOADING_ON_BACKGROUND if the
	 * app is still queued, otherwise APP_INSTALLED. On failure it first drops the queued task when
	 * the APK is no longer in the external cache, then uses GENERIC_FAIL.
	 */
	private void broadcastResult(Context appContext, TaskQueue taskQueue, MobileApp mApp, int exitCode, boolean fireNotification,
			boolean isBackground) {
		Intent it;

		if (fireNotification) {
			if (taskQueue.containsTask(mApp)) {
				it = new Intent("com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND");
			} else {
				it = new Intent("com.telravio.directcontrol.action.APP_INSTALLED");
			}
		} else {
			if (!(new File(appContext.getExternalCacheDir(), AppsManager.apkFileName(mApp))).exists()) {
				taskQueue.removeTask(mApp);
			}
			it = new Intent("com.telravio.directcontrol.action.GENERIC_FAIL");
		}
		// Background installs send nothing, but the queue cleanup above has already happened.
		if (!isBackground) {
			LocalBroadcaster.getInstance(appContext).sendBroadcast(it);
		}
	}

	/**
	 * Needs the APK under the name from AppsManager.apkFileName in the external cache directory;
	 * without it, no install is attempted.
	 */
	private void installViaKnox(final Context ctx, final TaskQueue taskQueue, KnoxAgentService knox, final MobileApp app,
			final boolean isBackground) {
		File apkFile = new File(ctx.getExternalCacheDir(), AppsManager.apkFileName(app));

		if (apkFile.exists()) {
			String path = apkFile.getAbsolutePath();

			try {
				boolean status = knox.installApp(path, 503, new KnoxAppCallback.KnoxAppCallbackStub() {
					@Override
					public void notifyResult(int code, Bundle extraInfo) throws RemoteException {
						LogUtil.debug("AppInstallManager", "updateStatus:errorcode:" + code + ",mApp:" + app);

						// Code 1006 takes the success path: the app is registered with
						// ContainerAppRegistry when non-null and the app list is reloaded before
						// the success broadcast. Any other code takes the failure path.
						if (code == 1006) {
							if (app != null) {
								ContainerAppRegistry.getInstance().registerApp(app.description, app.packageName);
							}

							clearAppCache(ctx, app);
							broadcastResult(ctx, taskQueue, app, R.string.appdetails_toast_knox_app_installed, true, isBackground);
						} else {
							broadcastResult(ctx, taskQueue, app, R.string.appdetails_dialog_install_knoxapp_failed, false, isBackground);
						}
					}
				}, app.packageName);

				// The immediate installApp result is also broadcast: true takes the success
				// path, false the failure path.
				broadcastResult(ctx, taskQueue, app, R.string.appdetails_dialog_install_knoxapp_failed, status, isBackground);
			} catch (RemoteException e) {
				// A remote failure is only logged; no result broadcast is sent and the queue is
				// left as it was.
				LogUtil.error("AppInstallManager", "checkContainerRemoteError");
			}
		} else {
			// No cached APK: the app is removed and re-added in TaskQueue, then its download is
			// started in place of an install.
			taskQueue.removeTask(app);
			taskQueue.addTask(app);

			downloadApp(ctx, app);
		}
	}

	private void reportUrlError(final Context context, final MobileApp app, final String exitCode) {
		LogUtil.error("AppInstallManager", "checkGetAppBinaryUrlResultError");
		TaskQueue.getInstance().removeTask(app);
		Intent it = new Intent("com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL");
		LocalBroadcaster.getInstance(context).sendBroadcast(it);
	}

	/**
	 * Reloads the AppsManager list first, then reapplies the stored status to this app.
	 */
	private void clearAppCache(final Context context, final MobileApp app) {
		AppsManager.getInstance(context).reloadApps();
		AppsManager.getInstance(context).applyStoredStatus(app);
	}

	/**
	 * The identity API is called synchronously here, so a call from the main looper throws at
	 * once.
	 */
	private void downloadApp(final Context ctx, final MobileApp app) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("youShouldRunOnSafeThread");
		}

		IdentityApi api = ApiProvider.getInstance(ctx);

		try {
			// Either call returns an AppRecord; its description is stored in description2 and its
			// title in url2.
			AppRecord ret = AppUtils.isSupportedVersion17_5() ? api.generateAppBinaryInfo(app.rowKey) : api.getAppBinaryUrl(app.rowKey);

			app.description2 = ret.description;
			app.url2 = ret.title;

			// An empty url2 is handled like the exceptions below, through reportUrlError.
			if (!TextUtils.isEmpty(app.url2)) {
				LocalBroadcaster.getInstance(ctx).sendBroadcast(new Intent("com.telravio.directcontrol.action.APP_DOWNLOADING"));

				// Start the download service
				DownloadService.startDownload(ctx, app);
			} else {
				reportUrlError(ctx, app, "urlWasEmpty");
			}
		} catch (ValidationException e) {
			reportUrlError(ctx, app, e.getMessage());

		} catch (JSONException e) {
			reportUrlError(ctx, app, e.getMessage());
		} catch (IOException e) {
			reportUrlError(ctx, app, e.getMessage());
		}
	}

	/**
	 * mdmInit is true only when the agent service exists and isDeviceSecure returns true. A
	 * RemoteException leaves it false, so CONTAINER_NOT_EXIST is broadcast.
	 */
	private void installInContainer(final MobileApp app, final Context appContext, final boolean isBackground) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("youShouldRunOnSafeThread");
		}

		KnoxAgentService knoxAgent = SamsungAgentManager.getInstance().getKnoxAgentService();
		boolean mdmInit = false;

		if (knoxAgent != null) {
			try {
				mdmInit = knoxAgent.isDeviceSecure();
			} catch (RemoteException e) {
				LogUtil.warnException("AppInstallManager", e);
			}
		}

		if (knoxAgent != null && mdmInit) {
			installViaKnox(appContext, TaskQueue.getInstance(), knoxAgent, app, isBackground);
		} else {
			Intent it = new Intent("com.telravio.directcontrol.action.CONTAINER_NOT_EXIST");
			LocalBroadcaster.getInstance(appContext).sendBroadcast(it);
		}
	}

	/**
	 * A null context is logged and ignored. The application context is captured so the queued
	 * Runnable does not keep the caller's context. This path goes straight to download without the
	 * container check.
	 */
	public void queueInstall(final Context context, final MobileApp app) {
		if (context == null) {
			LogUtil.debug("AppInstallManager", "checkContextNull");
			return;
		}

		final Context appContext = context.getApplicationContext();
		TaskExecutor.getInstance().submit(new Runnable() {
			@Override
			@BackgroundTask
			public void run() {
				downloadApp(appContext, app);
			}
		});
	}

	/**
	 * Same null check as queueInstall, but runs installInContainer, which installs from the cached
	 * APK when present; isBackground suppresses the result broadcasts.
	 */
	public void queueInstallWithFlag(final Context context, final MobileApp app, final boolean isBackground) {
		if (context == null) {
			LogUtil.debug("AppInstallManager", "checkContextNull");
			return;
		}

		final Context appContext = context.getApplicationContext();
		TaskExecutor.getInstance().submit(new Runnable() {
			@Override
			@BackgroundTask
			public void run() {
				installInContainer(app, appContext, isBackground);
			}
		});
	}
}
