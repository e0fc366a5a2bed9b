/*
 * Starts and stops the app's background machinery: an account-change listener, package and Wi-Fi
 * broadcast receivers, and a device-admin foreground service together with its polling alarm.
 * State is held in static fields, so each register method pairs with its unregister method, which
 * reads those fields and clears them. The service methods act only while device admin is enabled.
 */
package app.admin;

import afw.AfwManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.log.LogUtil;
import app.util.AppLockUtils;

import com.telravio.directcontrol.PackageReceiver;
import com.telravio.directcontrol.WifiStateReceiver;
import com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService;
import com.telravio.directcontrol.deviceadminservices.Polling;

public class ReceiverManager
{
    private static final String TAG = "a";
    private static OnAccountsUpdateListener accountsListener;
    private static AccountManager accountManager;
    private static BroadcastReceiver packageReceiver;
    private static BroadcastReceiver wifiReceiver;



	/**
	 * Gives the anonymous account listener the same log tag as the static methods.
	 */
	static String getTag()
	{
		return TAG;
	}



    /**
     * Keeps the AccountManager and listener in static fields so unregisterAccountListener can
     * later remove exactly this listener; calling again replaces the stored references.
     */
    public static void registerAccountListener(Context context) {
        ReceiverManager.accountManager = AccountManager.get(context);
        ReceiverManager.accountsListener = new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                try {
                    LogUtil.info(getTag(), "onAccountsUpdated");
                    // Exceptions are caught and logged here so that a failed refresh does not
                    // propagate out of the account callback.
                    AfwManager.getInstance().refreshAfwStatus();
                } catch (Exception e) {
                    LogUtil.error(getTag(), "onAccountsUpdated failed " + e.getMessage());
                }
            }
        };
        // A null handler delivers callbacks on the main thread, and passing true makes the
        // listener fire once right away with the current accounts, so the status is refreshed at
        // registration as well as on later changes.
        accountManager.addOnAccountsUpdatedListener(ReceiverManager.accountsListener, null, true);
    }



    /**
     * Only the most recently registered receiver of each kind is kept, so each call should be
     * matched by one unregisterReceivers call.
     */
    public static void registerReceivers(Context context)
    {
        LogUtil.info(TAG, "registering all receivers");

        IntentFilter apkInstall = new IntentFilter();
        apkInstall.addAction("android.intent.action.PACKAGE_ADDED");
        apkInstall.addAction("android.intent.action.PACKAGE_REMOVED");
        apkInstall.addAction("android.intent.action.PACKAGE_REPLACED");
        apkInstall.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry a package: data URI, and a filter with these actions but no
        // data scheme would not match them.
        apkInstall.addDataScheme("package");
        packageReceiver = new PackageReceiver();
        context.registerReceiver(packageReceiver, apkInstall);

        IntentFilter wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiReceiver = new WifiStateReceiver();
        context.registerReceiver(wifiReceiver, wifiStateFilter);
    }



	/**
	 * Shutdown is requested by delivering an ACTION_SHUTDOWN intent to the service through
	 * startService; the polling alarm is cancelled in the same step.
	 */
	public static void stopForegroundService(Context context)
	{
	    if (AppLockUtils.isDeviceAdminEnabled(context))
        {
			Intent serviceIntent = new Intent("com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_SHUTDOWN");
			serviceIntent.setComponent(new ComponentName(context, DeviceAdminForegroundService.class));
			context.startService(serviceIntent);
			Polling.cancelAlarm(context);
		}
	}



	public static void unregisterAccountListener()
	{
		// The null check makes a second call, or a call before registration, a no-op.
		if(accountsListener != null && accountManager != null)
		{
            try
            {
                // AccountManager throws IllegalArgumentException when the listener is not
                // currently registered; that case is logged and the fields are still cleared.
                accountManager.removeOnAccountsUpdatedListener(accountsListener);
            }
            catch (IllegalArgumentException ex)
            {
                LogUtil.info(TAG, "ignored " + ex.getMessage());
            }

			accountManager = null;
            accountsListener = null;
        }
	}



    public static void unregisterReceivers(Context context)
    {
        LogUtil.info(TAG, "un-registering all receivers");
        // Each receiver is unregistered only if this class registered it, and its field is then
        // nulled so a repeat call does nothing.
        if (packageReceiver != null)
        {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        if (wifiReceiver != null)
        {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }



	public static void startForegroundService(Context context)
	{
		// Android 12 is API level 31.
		int residenceBadInt = 31;
		int sdkInt = Build.VERSION.SDK_INT;

		if(AppLockUtils.isDeviceAdminEnabled(context))
		{
			// From API 31 on, the service is only started while the app is in the foreground
			if(AppLockUtils.isInForeground() || sdkInt < residenceBadInt)
            {
                Intent serviceIntent = new Intent("com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_START");
                serviceIntent.setComponent(new ComponentName(context, DeviceAdminForegroundService.class));
                LogUtil.info(TAG, "starting DeviceAdminForegroundService");
                // startForegroundService exists from API 26, and the started service is then
                // expected to call startForeground promptly.
                context.startForegroundService(serviceIntent);
            }

			// The polling alarm is scheduled whenever device admin is enabled, even when the
			// foreground check above skipped starting the service.
			Polling.scheduleAlarm(context);
		}
	}
}
