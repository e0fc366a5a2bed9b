/*
 * Reacts to package install, removal and replacement broadcasts on an enrolled device, updating
 * policy state, Knox VPN flags, kiosk state and reporting for the affected package. onReceive
 * turns this app's own-update broadcast into a package-replaced intent and hands it to
 * handlePackageEvent. That method checks the enrolment status and then does all of its work on a
 * background executor. When the replaced package is this app, processAppUpgrade runs a chain of
 * one-time migrations keyed on the version code saved at the previous upgrade, then saves the new
 * code. Knox container events take their own route through handleKnoxContainerPackageEvent.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import app.policy6.BuildInfo;
import app.policy6.InitializeAgentService;
import app.policy6.PolicyComplianceChecker;
import app.policy6.ProfileController;
import app.policy6.SamsungAgentManager;
import app.appmanager.AppsManager;
import app.policy4.ApplicationPolicyController;
import asynctask.AsyncTaskController;
import app.cert.CertPolicyManager;
import policy.AbstractPolicyController;
import app.database.DBAdapter;
import exchange.ExchangeManagerAfw;
import keystore.KeyStoreManagerFactory;
import app.kiosk.DeviceKioskManager;
import app.kiosk.KioskAppConfig;
import app.knox.aidl.KnoxAgentService;
import knox.provider.BasePolicy;
import app.policy7.KlmsActivator;
import app.log.LogUtil;
import app.passcode.PasscodePolicy;
import app.passcode.PasscodePolicyFactory;
import policy2.PolicyManagerHolder;
import app.prefs.PrefUtils;
import app.security.PermissionUtils;
import app.settings.SettingsTask;
import app.shortcut.ShortcutSyncProvider;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.AppLockUtils;
import app.util.FileUtility;
import app.vpn4.GenericVpnProfile;

import com.telravio.agent.samsung.knox.Knox2IntentService;
import com.telravio.directcontrol.kiosk.DeviceKioskService;
import com.telravio.directcontrol.knox.mcm.MCMLocalAuthService;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.umc.UmcUtils;
import com.telravio.mdm.samsung.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageReceiver extends BroadcastReceiver {
	public PackageReceiver() {
		super();
	}

	/**
	 * Login URLs that are replaced with the default login URL resource on an upgrade from a saved
	 * version below 15110 on a secure, non-UMC install; the match is exact, so a URL differing in
	 * case or trailing slash is kept.
	 */
	private static final Set<String> emmServerUrls = new HashSet<String>(Arrays.asList(new String[] {
			"https://emm1.samsungknox.com/", 
			"https://emm2.samsungknox.com/", 
			"https://emm3.samsungknox.com/" 
			}));
	
	/**
	 * Each migration block runs when the version saved at the last upgrade is below its threshold,
	 * so a jump across several versions runs every matching block in order. Example: a saved 16050
	 * runs the 16060, 16080, 17030, 17090 and 18080 blocks and skips the earlier ones; a missing
	 * value reads as -1 and runs all of them.
	 */
	private void processAppUpgrade(Context context) {
		final String TAG = "PackageReceiver";
		LogUtil.info(TAG, "App upgrade processing");

		SamsungAgentManager.getInstance().updateAgentApkFile();

		// These two flags are set on every upgrade before the migrations, so the kibble step below
		// can still turn production pinning back off.
		refreshReportingState();
		// pin to the production server
		PrefUtils.setBoolean("PIN_PROD_SERVER", true);
		// enable cert pinning
		PrefUtils.setBoolean("ENABLE_CERT_PINNING", true);

		PackageManager pm = context.getPackageManager();
		int versionCode;
		try {
			// The saved code must be read here, before it is overwritten at the end of this
			// method; every comparison below depends on it still holding the previous version.
			int currentVersionCode = PrefUtils.getInt("pref_mdm_app_version", -1);
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			if (currentVersionCode < 15020) {
				// clean up the old service certificate
				KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert)
						.deleteCertificate("mdmServiceCertificate.key");
			}
			if (currentVersionCode < 15029) {
				// delete the baidu folder if Baidu push is not in use
				String pushType = PushNotificationUtil.getPushType();
				if (!StringUtils.equals(pushType, "Baidu")) {
					// Without storage permission the folder stays and only a warning is logged,
					// and the version is still saved afterwards, so this cleanup does not run
					// again on a later upgrade.
					if (PermissionUtils.hasStoragePermission(context)) {
						String baiduFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "baidu";
						File baiduFolder = new File(baiduFolderPath);
						if (baiduFolder.exists() && baiduFolder.isDirectory()) {
							FileUtility.deleteDirectory(baiduFolder);
							LogUtil.debug(TAG, "Folder deleted");
						}
					} else {
						LogUtil.warn(TAG, "Missing storage permission while upgrade.");
					}
				}
			}

			if (currentVersionCode < 15110 && BuildInfo.isDeviceSecure()
					&& UmcUtils.getInstallType() != UmcUtils.InstallType.UMC) {
				String defaultAddress = context.getString(R.string.loginpage_url);
				String address = PrefUtils.getString("LOGINURL", defaultAddress); 
				LogUtil.info(TAG, "currentLoginUrl login url:" + address);
				// An unset login URL reads as the default, which is left unchanged.
				if (emmServerUrls.contains(address)) {
					LogUtil.info(TAG, "Login url correction required, changing it from:" + address + " to:" + defaultAddress);
					PrefUtils.setString("LOGINURL", defaultAddress);
				}
			}

			// Changes the passcode complexity rule only on a non-secure build and only when a
			// policy object exists; a null policy skips the step.
			if (currentVersionCode < 16010 && ! BuildInfo.isDeviceSecure()) {
				PasscodePolicy passcodePolicy = PasscodePolicyFactory.getPasscodePolicy();
				if (passcodePolicy != null) {
					passcodePolicy.setComplexRule(1, true);
				}
			}

			if (currentVersionCode < 16011) {
				// kibble users don't pin to the production cert
				String address = PrefUtils.getString("LOGINURL", "");
				// This is a substring match, so any saved login URL containing the word turns
				// production pinning off; an unset URL reads as empty and keeps pinning on.
				if (address.contains("kibble")) {
					LogUtil.info(TAG, "Kibble users are set not use production cert for cert pinning");
					PrefUtils.setBoolean("PIN_PROD_SERVER", false);
				}
			}

			if (currentVersionCode < 16030) {
				DBAdapter dba = DBAdapter.getInstance();
				// Looks for profile rows whose policykey equals 53; finding at least one sets the
				// network reapply flag, and a null cursor skips the step.
				Cursor cursor = dba.queryCursor("profile",
								null,
								"policykey=?",
								new String[] { String.valueOf(53) },
								null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						LogUtil.info(TAG, "Perform cloud sync for 16.3 update pref set");
						PrefUtils.setBoolean("PREF_REAPPLY_GP_NETWORK", true);
					}

					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}

			if (currentVersionCode < 16060) {
				// migrate the admin app locked pref from boolean to int
				boolean isLocked = PrefUtils.getBoolean("pref_admin_app_locked", false);
				PrefUtils.remove("pref_admin_app_locked");
				PrefUtils.setInt("admin_lock_status", isLocked? 1 : 0);
			}

			if (currentVersionCode < 16080) {
				// Remove this setting if it was present.
				PrefUtils.remove("PREF_SHOW_GROUP_VIEW");
			}

			if (currentVersionCode < 17030) {
				LogUtil.info(TAG, "upgrade Client from " + currentVersionCode);
				// Reads the current app lock PIN and writes it back through the setter, then
				// reloads the accounts from the application component.
				String pin = AppLockUtils.getAppLockPin();
				AppLockUtils.setAppLockPin(pin);
				IdentityApplication application = IdentityApplication.getInstance();
				application.getAppComponent().loadAccounts();
			}
			
			//Reset Push state on upgrade
			if (currentVersionCode < 17090) {
				LogUtil.info(TAG, "upgrade Client from " + currentVersionCode);
				resetPushState();
			}
			
			if (currentVersionCode < 18080) {
				handleLegacyUpgrade();
			}

			// Saved only after every migration block has run; if getPackageInfo throws above, none
			// of this runs and the saved version stays old, so the pending blocks run at the next
			// upgrade.
			PrefUtils.setInt("pref_mdm_app_version", versionCode);
			PrefUtils.remove("pref_all_apps_result_hash");

			// Uses the installed package's version code, not the previously saved one.
			updateKnoxLicensing(pi);

			removeNotSupportedGpApps();
			
			// reset shortcut synchronization after upgrade
			ShortcutSyncProvider.getInstance().reset();
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.info(TAG, "current package cannot be found:" + context.getPackageName());
		}
	}

	/**
	 * Refreshes the push token, then removes the old token from the last saved report.
	 */
	private void resetPushState() {
		AppLockUtils.refreshPushNotificationToken();
		removePushTokenFromLastReport();
	}
	
	private void handleLegacyUpgrade() {
	}
	
	/**
	 * Events are dropped unless the STATUS preference equals the logged-in value. That check runs
	 * on the broadcast thread and everything else runs on the TaskExecutor. The package name is
	 * the scheme-specific part of the intent data, so the intent must carry data.
	 */
	private void handlePackageEvent(final Context context, final Intent intent, final String action) {
		if(!PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
			return;
		}
		TaskExecutor.getInstance().submit(new Runnable() {
			@Override
			@BackgroundTask
			public void run() {
				final String TAG = "PackageReceiver";
				String uri = intent.getData().getSchemeSpecificPart();
				// Knox container broadcasts use these custom actions and skip the added, removed
				// and replaced handling below.
				if(action.equals("com.telravio.directcontrol.knox2.PACKAGE_ADDED") || action.equals("com.telravio.directcontrol.knox2.PACKAGE_REMOVED")) {
					LogUtil.info(TAG, "KNOX2 container app installation broadcast");
					handleKnoxContainerPackageEvent(context, intent, uri);
					ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.APP_CHANGE);
				} else {
					KnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
					// For package names with this container prefix, a missing Knox service drops
					// the event entirely, including the final app status update.
					if(uri.startsWith("sec_container_1")) {
						if(knoxService == null) {
							return;
						}
						try {
							// For these two container states, only the app status is updated. A
							// RemoteException falls through to the normal handling below.
							if(knoxService.getContainerState() == 93 || knoxService.getContainerState() == 94) {
								LogUtil.info(TAG, "Creating/Removing container, " + uri + ", no need to call home.");
								AppsManager.getInstance(context).updateAppStatus(uri);
								return;
							}
						} catch (RemoteException e) {
							LogUtil.warnException(TAG, e);
						}
					}

					// An app update sends removal and addition broadcasts with EXTRA_REPLACING set
					// before the replaced broadcast. Skipping those keeps the install and
					// uninstall handling for real installs only and leaves updates to the replaced
					// branch.
					boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && replacing == false) {
						LogUtil.info(TAG, "Package added: " + uri);
						if (uri.equalsIgnoreCase("com.telravio.agent.samsung")) {
							new InitializeAgentService().execute();
						}
						if (uri.equalsIgnoreCase("sec_container_1.com.telravio.sso.samsung")) {
							if(!SamsungAgentManager.getInstance().isKnoxActivated()) {
								LogUtil.info(TAG, "sso no longer support in knox 3.0.");
							} else {
								// The MCM service starts only when the admin is not active by
								// default; SSO settings then run only if the SSO policy is a
								// SettingsTask.
								if(!BuildInfo.isAdminActiveDefault()) {
									Intent MCMserviceintent = new Intent(context, MCMLocalAuthService.class);
									MCMLocalAuthService.startService(context, MCMserviceintent);
								}
								LogUtil.info(TAG, "Trigger SSO setup");
								BasePolicy policy = SamsungAgentManager.getInstance().getPolicyManager().getSsoPolicy();
								if(policy instanceof SettingsTask){
									((SettingsTask)policy).runSettings();
								}
							}
						}
						// Installing or removing this package restarts the Exchange setup.
						if (uri.equalsIgnoreCase("com.google.android.gm")) {
							new ExchangeManagerAfw().startExchange();
						}
						AppLockUtils.installVpnAppIfRequired(uri);
						applyKnoxVpnPolicy(context, uri);
						ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.APP_CHANGE);
						
						// Passing false marks a fresh install, which is the only case where
						// default and custom kiosk types react.
						updateKioskAppState(uri, context, false);

						ProfileController manager = PolicyManagerHolder.getManager();
						AbstractPolicyController policyController = manager.getPolicy("com.telravio.mobile.app.safe");
						if(policyController!=null && policyController instanceof ApplicationPolicyController){
							((ApplicationPolicyController)policyController).onPackageInstalled( uri);
						}
						
						refreshKioskIfTaskManager(uri);

						// VPN policies are refreshed after every install and removal, whichever
						// package changed.
						manager.refreshPolicies("com.telravio.mobile.vpn.androidforwork");
					} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && replacing == false) {
						LogUtil.info(TAG, "Package removed: " + uri);
						applyKnoxVpnPolicyOnRemoval(uri);
						ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.APP_CHANGE);
						
						ProfileController manager = PolicyManagerHolder.getManager();
						AbstractPolicyController policyController = manager.getPolicy("com.telravio.mobile.app.safe");
						if(policyController!=null && policyController instanceof ApplicationPolicyController){
							((ApplicationPolicyController)policyController).onPackageUninstalled( uri);
						}
						if (uri.equalsIgnoreCase("com.google.android.gm")) {
							new ExchangeManagerAfw().startExchange();
						}
						refreshKioskIfTaskManager(uri);
						manager.refreshPolicies("com.telravio.mobile.vpn.androidforwork");
					} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
						LogUtil.info(TAG, "Package replaced: " + uri);
						// Upgrade processing runs only for this app's own package; for logged-in
						// users isRegistered is called first and its result is not used.
						if (StringUtils.equals(uri, context.getPackageName())) {
							if(AppLockUtils.isLoggedIn()) {
								PushNotificationUtil.isRegistered();
							}
							processAppUpgrade(context);
						}
						updateKioskAppState(uri, context, true);
						// Receives the service fetched before the branch; a null service only logs
						// a warning.
						reapplyKnoxPoliciesOnAppUpdate(knoxService);
						if (uri.equalsIgnoreCase("com.telravio.agent.samsung")) {
							new InitializeAgentService().execute();
						}
						AppLockUtils.installVpnAppIfRequired(uri);

						AppLockUtils.removeMfaPolicyOnUnsupportedKnox();
						ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.APP_CHANGE);
						// If any policy is out of compliance after the update, the user is
						// notified.
						if(!PolicyComplianceChecker.checkAllPolicyCompliance()){
							PolicyComplianceChecker.notifyUserNonCompliance();
						}
					}
					// Runs after all three branches, and also for replacing add or remove events
					// and for actions that matched no branch.
					AppsManager.getInstance(context).updateAppStatus(uri);
				}
			}
		});
	}

	/**
	 * Asks the application policy controller to reset the policies removed from group policy;
	 * nothing happens if that controller is absent or of another type.
	 */
	private void removeNotSupportedGpApps() {
		final String TAG = "PackageReceiver";
		LogUtil.debug(TAG, "handleRemoveNotSupportedGp ");

		ProfileController manager = PolicyManagerHolder.getManager();
		AbstractPolicyController policyController = manager.getPolicy("com.telravio.mobile.app.safe");
		if(policyController!=null && policyController instanceof ApplicationPolicyController){
			((ApplicationPolicyController)policyController).resetPoliciesRemovedFromGpo();
		}
	}
	
	/**
	 * Acts only when the kiosk policy exists and kiosk mode is enabled. isUpdate is true for the
	 * replaced broadcast and false for a fresh install.
	 */
	private void updateKioskAppState(String uri, Context context, boolean isUpdate) {
		ProfileController manager = PolicyManagerHolder.getManager();
		AbstractPolicyController aPolicy = manager.getPolicy("com.telravio.mobile.kiosk");
		if(aPolicy!=null && aPolicy instanceof DeviceKioskManager) {
			DeviceKioskManager kioskManager = (DeviceKioskManager)aPolicy;
			KioskAppConfig policy = kioskManager.getKioskPolicy();
			if( policy !=null && policy.kioskModeEnabled ) {
				// A default kiosk reruns the profile task with id 20 on fresh installs only.
				if(policy.kioskType == KioskAppConfig.KioskType.DEFAULT && !isUpdate) {
					AsyncTaskController controller = AsyncTaskController.getInstance();
					controller.runProfileAsyncTask(20);
				} else if(policy.kioskType == KioskAppConfig.KioskType.MDM) {
					//reload the intended state of app if update seen for the agent itself
					String currentPkgName = context.getPackageName();
					// An MDM kiosk reacts only to this app's own package, on both installs and
					// updates, by sending KIOSK_APP_UPDATED with the package name to
					// DeviceKioskService.
					if(currentPkgName.equals(uri)) {
						Intent agentIntent = new Intent("com.telravio.directcontrol.action.KIOSK_APP_UPDATED");
						agentIntent.putExtra("app_pkg_name", uri);
						agentIntent.setComponent(new ComponentName(context, DeviceKioskService.class));
						DeviceKioskService.startService(context, agentIntent);
					}
				} else if(policy.state.ordinal() == KioskAppConfig.AppState.ERROR.ordinal() && policy.kioskType.ordinal() ==KioskAppConfig.KioskType.CUSTOM.ordinal() && policy.packageName.equals(uri)) {
					// The ordinal comparisons above work like enum equality. A custom kiosk in the
					// error state requests a reapply when its package is freshly installed; an
					// update of that package does nothing.
					if(!isUpdate) kioskManager.requestCustomReapply();
				}
			}
		}
	}
	
	/**
	 * The only action is a getStatus call on the remote service; a RemoteException is logged and
	 * otherwise ignored.
	 */
	private void reapplyKnoxPoliciesOnAppUpdate(final KnoxAgentService knoxService) {
		final String TAG = "PackageReceiver";
		LogUtil.info(TAG, "handleKnoxPolicyReapplyOnAppUpdate");
		if(knoxService == null) {
			LogUtil.warn(TAG, "knox service is not availbe to apply prending policies if any");
			return;
		}
		try {
			LogUtil.info(TAG, "App updated, apply pending knox policies if any");
			knoxService.getStatus();
		} catch (RemoteException e) {
			LogUtil.warnException(TAG, e);
		}
	}
	
	/**
	 * Applies only when the installed version code is at least 13111 and Knox is supported. If the
	 * service reports isBluetoothEnabled as true, both Knox mode flags are set; a RemoteException
	 * leaves them untouched.
	 */
	private void updateKnoxLicensing(final PackageInfo pi) {
		final String TAG = "PackageReceiver";
		LogUtil.debug(TAG, "handleNewKnoxLicenseModel ");

		try {
			//Must be 13.11 or above
			if(pi.versionCode >= 13111) {
				SamsungAgentManager manager = SamsungAgentManager.getInstance();
				if(manager.isKnoxSupported()) {
					KnoxAgentService service = manager.getKnoxAgentService();
					if(service != null && service.isBluetoothEnabled()) {
						LogUtil.debug(TAG, "Setting licensing to true as contianer already exists");
						KlmsActivator.setKnoxModeActivated(true);
						KlmsActivator.setWasKnoxModeActivatedBefore(true);
					}
				}
			}
		} catch (RemoteException e) {
			LogUtil.info(TAG, "remote exception while checking for containers");
		}
	}
	
	private void refreshDeviceCertificateApp() {
		ProfileController manager = PolicyManagerHolder.getManager();
		AbstractPolicyController controller = manager.getPolicy("com.telravio.mobile.certificate.androidforwork.devicezso.");
		// instanceof also rejects null, so a missing certificate controller is skipped.
		if(controller instanceof CertPolicyManager) {
			((CertPolicyManager)controller).applySuppressDialogs();
		}
	}
	
	/**
	 * The match ignores case; any other package changes nothing.
	 */
	private void refreshKioskIfTaskManager(String uri) {
		if(StringUtils.equalsIgnoreCase(uri, "com.sec.android.app.taskmanager")) {
			ProfileController manager = PolicyManagerHolder.getManager();
			AbstractPolicyController aPolicy = manager.getPolicy("com.telravio.mobile.kiosk");
			if(aPolicy!=null && aPolicy instanceof DeviceKioskManager) {
				((DeviceKioskManager)aPolicy).loadSafeRestrictionPolicies();
			}
		}
	}
	
	/**
	 * Needs Knox support and an agent service, even for the SSO branch, which does not use the
	 * service. Each flag group is committed synchronously before getStatus is called, so the flags
	 * are stored before that call. Packages not listed change nothing.
	 */
	private void applyKnoxVpnPolicy(Context context, String packageName) {
		final String TAG = "PackageReceiver";
		if(!SamsungAgentManager.getInstance().isKnoxSupported()) {
			return;
		}

		KnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
		if(knoxService == null) {
			return;
		}
		SharedPreferences.Editor prefsEdit = PrefUtils.edit();
		if (packageName.equalsIgnoreCase("com.mocana.vpn.android")) {
			prefsEdit.putBoolean("KNOX_VPN_POLICY_CHANGED", true);
			prefsEdit.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
			prefsEdit.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
			prefsEdit.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
			prefsEdit.commit();
			try {
				knoxService.getStatus();
			} catch (RemoteException e) {
				LogUtil.warnException(TAG, e);
			}
		} else if (packageName.equalsIgnoreCase("com.f5.edge.client_ics")
				|| packageName.equalsIgnoreCase("net.juniper.junos.pulse.android")
				|| packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.avf")) {
			prefsEdit.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
			prefsEdit.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
			prefsEdit.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
			prefsEdit.commit();
			try {
				knoxService.getStatus();
			} catch (RemoteException e) {
				LogUtil.warnException(TAG, e);
			}
		} else if (packageName.equalsIgnoreCase("com.telravio.sso.samsung")) {
			// SSO setup starts the Knox2 service only when Knox is activated; otherwise it is only
			// logged.
			if(!SamsungAgentManager.getInstance().isKnoxActivated()) {
				LogUtil.info(TAG, "We don't support sso setup for knox 3.0 or above");
			} else {
				LogUtil.info(TAG, "sso setup");
				Intent MCMserviceintent = new Intent(context, Knox2IntentService.class);
				MCMserviceintent.setAction("com.telravio.directcontrol.knox2.SSO_SERVICE_INSTALLED");
				Knox2IntentService.startService(context, MCMserviceintent);
			}
		}
	}

	/**
	 * Follows applyKnoxVpnPolicy for removals, with one extra Cisco package and no SSO branch.
	 */
	private void applyKnoxVpnPolicyOnRemoval(String packageName) {
		final String TAG = "PackageReceiver";
		if(!SamsungAgentManager.getInstance().isKnoxSupported()) {
			return;
		}

		KnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
		if(knoxService == null) {
			return;
		}
		SharedPreferences.Editor prefsEdit = PrefUtils.edit();
        if (packageName.equalsIgnoreCase("com.mocana.vpn.android")) {
            prefsEdit.putBoolean("KNOX_VPN_POLICY_CHANGED", true);
            prefsEdit.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
            prefsEdit.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
            prefsEdit.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
            prefsEdit.commit();
			try {
				knoxService.getStatus();
			} catch (RemoteException e) {
				LogUtil.warnException(TAG, e);
			}
        } else if (packageName.equalsIgnoreCase("com.f5.edge.client_ics")
                || packageName.equalsIgnoreCase("net.juniper.junos.pulse.android")
                || packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.avf")
                || packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.samsung43")) {
        	// For this package, each genericvpn row using it with status 1 gets its vendor package
        	// name replaced by the vpnPackageNames entry for its vendor type and is written back
        	// by profile name. A null cursor skips the rewrite, but the flags are still set.
        	if(StringUtils.equals(packageName, "com.cisco.anyconnect.vpn.android.samsung43")) {
        		DBAdapter db = DBAdapter.getInstance();
        		Cursor c = db.queryCursor("genericvpn", null, 
        				"vendor_pkg_name=? AND status=?", 
        				new String[] {"com.cisco.anyconnect.vpn.android.samsung43", Integer.toString(1)}, null, null, null);
        		if(c != null) {
        			if(c.moveToFirst()) {
        				do {
        					GenericVpnProfile profile = new GenericVpnProfile(c);
            				profile.vendorPackageName = AppLockUtils.vpnPackageNames.get(profile.vendorType);
            				long result = db.updateTable("genericvpn", profile.toContentValues(), 
        							"profile_name=?", 
        							new String[] {profile.profileName});
            				LogUtil.info(TAG, "db.update: " + result + "");
        				} while (c.moveToNext());
        			}
        			if(!c.isClosed()) {
		    			c.close();
		    		}
        		}
        	}
        	prefsEdit.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
            prefsEdit.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
            prefsEdit.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
            prefsEdit.commit();
			try {
				knoxService.getStatus();
			} catch (RemoteException e) {
				LogUtil.warnException(TAG, e);
			}
        }
	}

	/**
	 * An empty or missing report leaves the preference alone. A report without a token is written
	 * back unchanged, and unparsable JSON is logged and kept as it is.
	 */
	private void removePushTokenFromLastReport() {
		final String TAG = "PackageReceiver";
		LogUtil.info(TAG, "removePushTokenFromLastReport");
		String mLastReport = PrefUtils.getString("pref_last_report_content", "");
		if (!TextUtils.isEmpty(mLastReport)) {
			JSONObject lastReportJson = null;
			try {
				lastReportJson = new JSONObject(mLastReport);
				if (lastReportJson != null && lastReportJson.has("Token"))
					lastReportJson.remove("Token");
				PrefUtils.setString("pref_last_report_content", lastReportJson.toString());
			} catch (JSONException e) {
				LogUtil.errorWithCause(TAG, "Failed to construct the mLastReport with exception", e);
			}
		}
	}
	
	/**
	 * Called at the start of every upgrade, so the daily report is scheduled again on each app
	 * update.
	 */
	private void refreshReportingState() {
		ReportingManager.getInstance().scheduleDailyReport();
	}

	/**
	 * Added events also reapply certificate dialog suppression, while removals only reset the VPN
	 * flags. Every action still updates the app status, using the application instance rather than
	 * the given context.
	 */
	protected void handleKnoxContainerPackageEvent(Context context, Intent intent, String uri) {
		String action = intent.getAction();
		if(action.equals("com.telravio.directcontrol.knox2.PACKAGE_ADDED")) {
			applyKnoxVpnPolicy(context, uri);
			refreshDeviceCertificateApp();
		} else if(action.equals("com.telravio.directcontrol.knox2.PACKAGE_REMOVED")) {
			applyKnoxVpnPolicyOnRemoval(uri);
		}
		AppsManager.getInstance(IdentityApplication.getInstance()).updateAppStatus(uri);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String TAG = "PackageReceiver";
		String action = intent.getAction();
		// From Android 8 the manifest receiver learns of the own update only by MY_PACKAGE_REPLACED.
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			// The new intent carries a package URI for this app, so handlePackageEvent reads this
			// app's own package name and takes the replaced branch, which starts upgrade
			// processing.
			intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", context.getPackageName(), null));
			action = intent.getAction();
		}
		LogUtil.info(TAG, "packageName = " + intent.getDataString() + " action: " + action);
		handlePackageEvent(context, intent, action);
	}
}
