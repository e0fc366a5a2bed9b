/*
 * Singleton that reaches an agent service over AIDL through two bindings. One is a SAFE
 * AgentService hosted by the separate agent package; the other is a KnoxAgentService hosted by
 * this app when a valid Knox license is present. Each getter binds on demand, then blocks on its
 * own lock until the matching ServiceConnection callback stores the binder and notifies, or 30
 * seconds pass. The binder stays cached until a disconnect or unbindAgent clears it. The bundled
 * agent apk is copied to the files directory so its version can be compared with the installed
 * agent.
 */
package app.policy6;

import app.knox.ContainerManagerBase;
import app.knox.SeLinuxManagerHolder;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;

import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;

import app.license.LicenseStore;

import app.log.LogUtil;

import app.policy7.KlmsActivator;

import app.prefs.PrefUtils;

import app.security.AfwUtils;
import app.security.MdmState;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import app.util.GenericUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import app.broadcast.LocalBroadcaster;

import app.knoxlicense.KnoxLicenseChecker;

public final class SamsungAgentManager{

	private static SamsungAgentManager instance;
	/**
	 * Static fields initialise in textual order, so AGENT_PACKAGE must stay initialised before the
	 * three action strings that concatenate it.
	 */
	public static final String AGENT_PACKAGE = getAgentPackage();
	public static final String AGENT_INSTALL_ACTION = AGENT_PACKAGE + ".ACTION_AGENT_INSTALL";
	public static final String AGENT_UPDATE_ACTION = AGENT_PACKAGE + ".ACTION_AGENT_UPDATE";
	public static final String AGENT_ACTIVATE_DA_ACTION = AGENT_PACKAGE + ".ACTION_AGENT_ACTIVATE_DA";

	public static final String ACTIVATE_DA_ACTION = getActivateDaAction();
	/**
	 * Initialising this constant calls getDeactivateDaAction, so its debug log is written while
	 * the class loads.
	 */
	private static final String DEACTIVATE_DA_ACTION = getDeactivateDaAction();

	/**
	 * Cached binders. Each is null until its connection callback fires, and is reset to null on
	 * disconnect or in unbindAgent.
	 */
	private AgentService agentService;
	private KnoxAgentService knoxService;
	/**
	 * True while a getter waits for a bind. The getter sets it before bindService and the callback
	 * clears it, so a connection that arrives before the wait starts leaves nothing to wait for.
	 */
	private boolean bindingInProgress;
	private boolean knoxBindingInProgress;
	/**
	 * These locks are separate from this, so connection callbacks, which never take the instance
	 * lock, can notify a getter that holds it.
	 */
	private Object agentLock = new Object();
	private Object knoxLock = new Object();
	private Context context;
	
	private MdmSettings helper;
	private LocalBroadcaster installHelper;

	private static final String TAG = "SamsungAgentManager";

	/**
	 * Connection callbacks arrive on the main thread. They store the binder and wake the getter
	 * waiting on agentLock.
	 */
	private ServiceConnection agentConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.info(TAG, "onServiceConnected-Begin");
			agentService = AgentService.Stub.asInterface(service);
			LogUtil.debug(TAG, "mStop: " + bindingInProgress);
			 synchronized(agentLock) {
			    bindingInProgress = false;
			    agentLock.notify();
			 }
			LogUtil.info(TAG, "onServiceConnected-End");
		}

		public void onServiceDisconnected(ComponentName name) {
			LogUtil.info(TAG, "onServiceDisconnected-Begin, name:" + name + ", mStop: " + bindingInProgress);
			// Cleared so the next getAgentService call binds afresh instead of returning a dead
			// binder.
			agentService = null;
			// rebind the service.
			new InitializeAgentService().execute();
			LogUtil.info(TAG, "onServiceDisconnected-End");
		}
	};

	private ServiceConnection knoxConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.info(TAG, "onServiceConnected-Begin");
			knoxService = KnoxAgentService.Stub.asInterface(service);
			LogUtil.debug(TAG, "mKnoxStop: " + knoxBindingInProgress);
			synchronized(knoxLock) {
					knoxBindingInProgress = false;
        knoxLock.notify();
			}
			LogUtil.info(TAG, "onServiceConnected-End");
		}

		public void onServiceDisconnected(ComponentName name) {
			LogUtil.info(TAG, "onServiceDisconnected-Begin, name: " + name + ", mKnoxStop: " + knoxBindingInProgress);
			// Unlike the SAFE connection, nothing is started here; the next getKnoxAgentService
			// call binds again.
			knoxService = null;

			LogUtil.info(TAG, "onServiceDisconnected-End");
		}

	};

	/**
	 * Requires the IdentityApplication instance to exist and to be an Application, since it is
	 * cast for SamsungAgent.
	 */
	private SamsungAgentManager() {
		context = IdentityApplication.getInstance();
		helper = MdmSettings.getInstance(context);
		SamsungAgent.getInstance().setApplication((Application) context);
		installHelper = LocalBroadcaster.getInstance(context);
	}

	/**
	 * Does nothing before getInstance has run. Otherwise it refreshes the settings helper and,
	 * only with a Knox license, hands the application to SamsungAgent again.
	 */
	public static synchronized void reset(){
		if (instance != null){
			instance.helper = MdmSettings.getInstance(instance.context);
			if(KnoxLicenseChecker.hasKnoxLicense(instance.context)){
				SamsungAgent.getInstance().setApplication((Application) instance.context);
			}
		}

	}

	/**
	 * get AgentActivateDAAction
	 */
	private static String getActivateDaAction() {
		return "com.telravio.agent.samsung.ACTION_ACTIVATE_DA";
	}

	/**
	 * get AgentDeactivateDAAction
	 */
	private static String getDeactivateDaAction() {
		LogUtil.debug(TAG, "getAgentDeactivateAction-begin");

		return "com.telravio.agent.samsung.ACTION_DEACTIVATE_DA";
	}

	/**
	 * Get agent package name.
	 * */
	public static String getAgentPackage() {
		return "com.telravio.agent.samsung";
	}

	/**
	 * get agent service package for KNOX function
	 */
	private String getKnoxAgentPackage()
	{
		// Returns this app's package only when a Knox license is present and valid. Otherwise it
		// returns null, and getKnoxAgentService gives up without binding.
		LogUtil.debug(TAG, "getAgentServicePackageForKnox-begin");
		String agentServicePackage = null;
		// has Knox license and is running Knox version.
		if(KnoxLicenseChecker.hasKnoxLicense(context) && KnoxLicenseChecker.isLicenseValid()){
			agentServicePackage = context.getPackageName(); // knox version uses its own agent
		}

		LogUtil.debug(TAG, "getAgentServicePackageForKnox-end");
		return agentServicePackage;
	}

	private String getSafeAgentPackage(){
		LogUtil.debug(TAG, "getAgentServicePackageForSAFE-begin");
		String agentServicePackage = null;
		// has Knox license and is running Knox version.
		boolean activate = KnoxLicenseChecker.hasKnoxLicense(context) && KnoxLicenseChecker.isLicenseValid();
		// A valid Knox license selects this app. Otherwise the separate agent is used only when
		// its DAReceiver is an active device admin and isAgentOutdated is false. Any other case
		// yields null, and getAgentService then returns null without binding.
		if (activate){
			agentServicePackage = context.getPackageName();// knox version uses its own agent
		}
		else{
			activate = GenericUtil.isDeviceAdminActive(context, AGENT_PACKAGE,
					AGENT_PACKAGE + ".DAReceiver");
			if (activate && !isAgentOutdated()){
				// only get the safe agent package after DA is activated.
				agentServicePackage = AGENT_PACKAGE;
			}
		}

		LogUtil.debug(TAG, "getAgentServicePackageForSAFE-end");
		return agentServicePackage;
	}

	/**
	 * Get singleton instance of AgentManager.
	 */
	public synchronized static SamsungAgentManager getInstance() {
		// Created lazily under the class lock, so concurrent first callers share one instance.
		if (instance == null) {
			instance = new SamsungAgentManager();
		}
		return instance;
	}

	private static final String AGENTNAME = "samsung_agent.apk";

	/**
	 * Get the version code from agent apk file
	 */
	@SuppressWarnings("deprecation")
	private int getAgentVersionCode(){

		LogUtil.debug(TAG, "getVersionCodeFromAgentApk-begin");

		// Reads the copy made by syncApkFile, not the raw resource, so before a successful copy
		// this returns -1.
		File file = new File(context.getFilesDir(), AGENTNAME);
		if (file.exists()) {
			PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
			if (info != null){
				LogUtil.debug(TAG, "getVersionCodeFromAgentApk-end info.versionCode: "+info.versionCode);

                                return info.versionCode;
			}
		}

		LogUtil.debug(TAG, "getVersionCodeFromAgentApk-end agent version code not found");
		// -1 covers both a missing file and an archive the package manager cannot parse.
		return -1;
	}
	/**
	 * check if the container based on Knox policy is created or not
	 * @return true: created, otherwise: false
	 */
	public boolean isContainerCreated(){
		LogUtil.debug(TAG, "isContainerCreated-start");
		boolean created = false;

		// May block while binding. A missing service and a RemoteException both give false.
		KnoxAgentService agent = getKnoxAgentService();
		if (agent != null) {
			try {
				int containerState = agent.getContainerState();
				if ( containerState == -1 || containerState == 93 || containerState == 94){
					// -1, 93 and 94 mean the container is not created.
					created = false;
				}
				else{
					// Every state value other than -1, 93 and 94, including 0, counts as created.
					created = true;
				}
				LogUtil.debug(TAG, "isContainerCreated-end " + created);
				return created;
			} catch (RemoteException e) {
				LogUtil.errorException(TAG, e);
			}
		}
		return false;
	}

	/**
	 * True only when the app runs as MDM and the Knox API level is at least 6.
	 */
	public boolean isKnoxSupported() {
		if(!MdmState.isAppAsMdm())
			return false;
		return KnoxApiLevel.isApiLevelAtLeast6();
	}

	public boolean isKnoxAgentReady() {
        boolean knoxLicensed = LicenseStore.isKnoxLicensed();
        boolean knoxSupported = isKnoxSupported();
        // License validity is checked only when a Knox license exists, and all three conditions
        // must hold.
        boolean licenseValid = KnoxLicenseChecker.hasKnoxLicense(context)
                ? KnoxLicenseChecker.isLicenseValid()
                : false;
        return knoxSupported && knoxLicensed && licenseValid;
	}

        public boolean isSafeAgentReady(){
        boolean safeLicensed = LicenseStore.isSafeLicensed();
        return isSafeDevice() && safeLicensed;
        }

        public boolean isSafeDevice(){
            // A SAFE device here means the app runs as MDM, isAfwMode is false, and the API level
            // is at least the minimum.
            return MdmState.isAppAsMdm() && !AfwUtils.isAfwMode(IdentityApplication.getInstance()) && KnoxApiLevel.isApiLevelAtLeastMinApi();
        }

        public boolean isKnoxActivated() {
            // Decided purely from the API level range, at least 6 and below 24; no license or
            // activation state is read.
            return KnoxApiLevel.isApiLevelAtLeast6() && KnoxApiLevel.isApiLevelBelow24();
        }

	/**
	 * Copies the bundled agent apk to the files directory when required.
	 */
	public void syncApkFile() {
		LogUtil.debug(TAG, "syncApkFile-->Begin");
		// Defaults to true, so the first run copies. The flag is cleared only after a complete
		// copy, so a failed attempt is retried on the next call.
		boolean isNeedCopy = PrefUtils.getBoolean("COPY_AGENT_APK_REQUIRED", true);
		LogUtil.debug(TAG, "isNeedCopy=" + isNeedCopy);
		if (!isNeedCopy)
			return;

		File encyptedAgent = new File(context.getFilesDir(), AGENTNAME);

		// The old copy is removed first, so a failed copy leaves no file rather than a stale one.
		if (encyptedAgent.exists()) {
			encyptedAgent.delete();
		}

		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.samsung_agent);
			try {
			FileOutputStream fauthos = context.openFileOutput(AGENTNAME,
					Context.MODE_PRIVATE);

			try {
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// Copies in 1024-byte chunks until read returns -1 at end of stream. The nested
				// finally blocks close the output before the input, even when a write fails.
				while ((len1 = inputStream.read(buffer)) != -1) {
					fauthos.write(buffer, 0, len1);
				}
				fauthos.flush();
			} finally {
				fauthos.close();
			}
			} finally {
				inputStream.close();
			}

		} catch (IOException e) {
			// The partial file is deleted and the flag stays true. Until a later copy succeeds,
			// getAgentVersionCode returns -1.
			LogUtil.warn(TAG, e.getMessage());
			encyptedAgent.delete();
			return;
		}
		LogUtil.debug(TAG, "save value COPY_AGENT_APK_REQUIRED=false");
		PrefUtils.setBoolean("COPY_AGENT_APK_REQUIRED", false);
		LogUtil.debug(TAG, "syncApkFile-->Begin end");

	}

	public void unbindAgent() {
            LogUtil.debug(TAG, "unbindAgent-Begin");
            // Each unbind is tried on its own, so one that throws (for example because that
            // connection was never bound) does not skip the other. Both fields are still cleared
            // so the getters bind again.
            try {
                context.unbindService(agentConnection);
            } catch (Exception e) {
                LogUtil.error(TAG, "mContext.unbindService " + e);
            }
            try {
                context.unbindService(knoxConnection);
            } catch (Exception e) {
                LogUtil.error(TAG, "mContext.unbindService " + e);
            }

            agentService = null;
            knoxService = null;
            LogUtil.debug(TAG, "unbindAgent-End");
	}

	/**
	 * Forces the agent apk file to be copied again.
	 */
	public void updateAgentApkFile() {
		LogUtil.debug(TAG, "updateAgentApkFile--->Begin");
		// Setting the flag first makes syncApkFile copy even if an earlier copy succeeded.
		PrefUtils.setBoolean("COPY_AGENT_APK_REQUIRED", true);
		syncApkFile();
		LogUtil.debug(TAG, "updateAgentApkFile--->end");
	}

	/**
	 * Create a new Knox container.
	 */
	public void createContainer() {
		LogUtil.info(TAG, "Create container based on policy");
		// Runs on a new single-thread executor because getKnoxAgentService may block up to 30
		// seconds while binding.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					KnoxAgentService agent = getKnoxAgentService();
					if (agent !=  null) {
						int result = agent.createContainer();
						// Any non-zero result counts as failure, and the number is inserted into
						// the error text shown to the user.
						if (result != 0 ) {
							LogUtil.error(TAG, "Create creation failed"+result);
							final String error = IdentityApplication.getInstance()
								.getString(R.string.container_creation_error, Integer.toString(result));
							// Toast needs a thread with a Looper, so the message is posted to the
							// main looper from this worker thread.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(IdentityApplication.getInstance(), error, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} catch (RemoteException e) {
					LogUtil.errorException(TAG, e);
				}
			}
		});
	}

	/**
	 * Deactivate the agent Device Admin.
	 *
	 */
	public void deactivateAgentDa() {
		LogUtil.debug(TAG, "deactivateAgentDA-begin");
		// Stays false when no service is bound or the remote call throws. The outcome is only
		// logged, not returned.
		boolean result = false;
		final AgentService service = getAgentService();
		if (service != null) {
			try {
				result = service.removeAgentDeviceAdminRight();
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getLocalizedMessage());
			}
		}

		LogUtil.debug(TAG, "removeAgentDeviceAdminRight: " + result);
		LogUtil.debug(TAG, "deactivateAgentDA-end");
	}

	/**
	 * Passes the stored ENABLE_LOGGING value, on or off, to the agent; when on, the agent
	 * prints more debug log.
	 *
	 */
	public void syncAgentDebugMode() {
		LogUtil.debug(TAG, "enableAgentDebugMode->Begin");

		boolean isKnox = KnoxLicenseChecker.hasKnoxLicense(context);
		// With a Knox license the logging flag is never sent, even on a SAFE device.
		if (!isKnox && isSafeDevice()) {// only for SAFE devices without a Knox license.
			// Submitted to the task executor because getAgentService can block while binding.
			TaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    @BackgroundTask
			public void run() {
                            AgentService service = getAgentService();
                            if (service != null) {
                                LogUtil.debug(TAG, "service is not null");
                                try {
                                    // Read inside the task, so the value sent is the one stored
                                    // when the task runs, not when it was submitted.
                                    boolean enabled = PrefUtils.getBoolean("ENABLE_LOGGING", false);
                                    LogUtil.debug(TAG, "enabled=" + enabled);
                                    service.setLoggingEnabled(enabled);
                                } catch (RemoteException e) {
                                    LogUtil.debugException(TAG, e);
                                }
                            }
                    }
			});
		}

		LogUtil.debug(TAG, "enableAgentDebugMode-->end");
	}

	/**
	 * Get the agent service AIDL interface, do not invoke this func in the UI
	 * thread.
	 */
	public synchronized AgentService getAgentService() {
		// This only logs. Connection callbacks also arrive on the main thread, so a wait started
		// there cannot be woken by them and lasts the full 30 seconds.
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
			LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
		}

		if(!isSafeDevice()){
			LogUtil.debug(TAG, "This is not a SAFE device");
			return null;
		}
		// A cached binder is returned without rechecking the license, device admin or version
		// state.
		if (agentService != null) {
			LogUtil.debug(TAG, "mAgentService is not null, return");
			return agentService;
		}

		String agentServicePackage = getSafeAgentPackage();

		if(agentServicePackage == null){
			LogUtil.debug(TAG, "agentServicePackage is null");
			return null;
		}

		// Set before bindService so that a callback running before the wait begins has already
		// cleared it.
		bindingInProgress = true;
		final Intent intent = new Intent();
		intent.setClassName(agentServicePackage, AGENT_PACKAGE
				+ ".SAFEAgentService");

		intent.setAction(AGENT_PACKAGE + ".action.BIND_SAFE_SERVICE");
		boolean ret = context.bindService(intent, agentConnection, Context.BIND_AUTO_CREATE);
		LogUtil.debug(TAG, "mContext.bindService: " + ret + ",bind to " + agentServicePackage);

		// When bindService returns false no callback will come, so the wait is skipped and the
		// still-null field is returned.
		if (ret) {
			synchronized(agentLock) {
				while(bindingInProgress) {
					try {
						agentLock.wait(30000);
						// Cleared after any wake-up, by notify or by timeout, so the loop waits at
						// most once. Only an interrupt leaves it true and repeats the wait.
						bindingInProgress = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Null after a 30-second timeout with no connection.
		return agentService;
	}


	/**
	 * Same bind as getAgentService, but always targets AGENT_PACKAGE and skips the Knox license,
	 * device admin and version checks. It still requires a SAFE device and shares the cached
	 * binder, so a service bound here is what getAgentService returns afterwards.
	 */
	public synchronized AgentService getAgentServiceNoSafeCheck() {


		LogUtil.debug(TAG, "getAgentService2-begin");

		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()){
			LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
		}

		if(!isSafeDevice()){
			LogUtil.debug(TAG, "This is not a SAFE device");
			return null;
		}
		if (agentService != null) {
			LogUtil.debug(TAG, "mAgentService is not null, return");
			return agentService;
		}

		String agentServicePackage = AGENT_PACKAGE;

		bindingInProgress = true;
		final Intent intent = new Intent();
		intent.setClassName(agentServicePackage, AGENT_PACKAGE
				+ ".SAFEAgentService");

		intent.setAction(AGENT_PACKAGE + ".action.BIND_SAFE_SERVICE");
		boolean ret = context.bindService(intent, agentConnection, Context.BIND_AUTO_CREATE);
		LogUtil.debug(TAG, "mContext.bindService: " + ret);

		if (ret) {
			synchronized(agentLock) {
				while(bindingInProgress) {
					try {
						agentLock.wait(30000);
						bindingInProgress = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return agentService;
	}
	/**
	 * Get KNOX Agent Service AIDL interface, do not invoke this func in the UI
	 * thread.
	 */
	public synchronized KnoxAgentService getKnoxAgentService() {
		// Binding needs Knox support and KlmsActivator's Knox mode; if either is missing, this
		// returns null.
		if (!isKnoxSupported()) {
			LogUtil.debug(TAG, "This is not a Knox device");
			return null;
		}
		if (!KlmsActivator.isKnoxModeActivated()){
			LogUtil.debug(TAG, "Knox mode is not activated.");
			return null;
		}
		if (knoxService != null) {
			LogUtil.debug(TAG, "mKnoxAgentService is not null, return");
			return knoxService;
		}
		String agentServicePackage = getKnoxAgentPackage();
		if(agentServicePackage == null){
			LogUtil.warn(TAG, "Failed to get agent service package");
			return null;
		}
		knoxBindingInProgress = true;
		final Intent intent = new Intent();
		// The class name keeps the AGENT_PACKAGE prefix even though the target package is this
		// app's own.
		intent.setClassName(agentServicePackage, AGENT_PACKAGE + ".SAFEAgentService");
		intent.setAction(AGENT_PACKAGE + ".action.BIND_KNOX_SERVICE");

		boolean ret = context.bindService(intent, knoxConnection, Context.BIND_AUTO_CREATE);
		LogUtil.debug(TAG, "mContext.bindService: " + ret + ",agent service package:"+agentServicePackage);

		if (ret) {
			synchronized(knoxLock) {
				// Same single-wait pattern as getAgentService, using knoxLock and
				// knoxBindingInProgress.
				while(knoxBindingInProgress) {
					try {
						knoxLock.wait(30000);
						knoxBindingInProgress = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return knoxService;
	}

	public ContainerManagerBase getPolicyManager() {
		return SeLinuxManagerHolder.getInstance();
	}

	/**
	 * Has the Agent Device Admin right in the device
	 *
	 *
	 */
	public boolean hasDeviceAdmin() {
		LogUtil.debug(TAG, "hasDA()--->Begin");
		// Checks the separate agent's DAReceiver, not an admin component of this app.
		ComponentName agent = new ComponentName(AGENT_PACKAGE, AGENT_PACKAGE
				+ ".DAReceiver");
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager.isAdminActive(agent)) {
			LogUtil.debug(TAG, "hasDA()--->end,  has DA right");
			return true;
		} else {
			LogUtil.debug(TAG, "hasDA()--->end,  no DA right");
			return false;
		}
	}

	/**
	 * Initiate attestation.
	 *
	 * @param nonce the attestation nonce
	 */
	public void initiateAttestation(String nonce) {
		try {
			LogUtil.info(TAG, "initiateAttestation begin");
			KnoxAgentService agent = getKnoxAgentService();
			if (agent != null) {
				// The nonce is stored before the remote call, so it is kept even if
				// requestAttestation fails. It is not stored when no Knox service is available.
				PrefUtils.setString("ATTESTATION_NONCE", nonce);
				agent.requestAttestation(nonce);
			}
		} catch (RemoteException e) {
			LogUtil.errorException(TAG, e);
		}
	}

	/**
	 * Check whether the Samsung agent has installed.
	 *
	 * @return True if there is an agent installed.
	 */
	public boolean isAgentInstalled() {
		return GenericUtil.isPackageInstalled(AGENT_PACKAGE);

	}

	/**
	 * Check whether the Samsung agent is outdated.
	 *
	 * @return True if there is an agent installed and need an update.
	 */
	public boolean isAgentOutdated() {
		// Example: an installed versionCode of 5 against a bundled 7 gives true. When the bundled
		// copy is missing, -1 is compared, so an installed version of 0 or more is never outdated.
		// An agent that is not installed gives false through NameNotFoundException.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo oldInfo = pm.getPackageInfo(AGENT_PACKAGE, 0);
			LogUtil.debug(TAG,"AGENT_PACKAGE"+AGENT_PACKAGE);
			if (oldInfo != null){
				LogUtil.debug(TAG, "oldInfo.versionCode: "+oldInfo.versionCode);
				return oldInfo.versionCode < getAgentVersionCode();
			}else {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}
}
