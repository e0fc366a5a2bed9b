/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.kiosk.KioskMode): a plain device model for builds and tests, not the maker's code.
   Kiosk on/off is answered with the ENABLE/DISABLE_KIOSK_MODE_RESULT broadcast (extra ADMIN_UID, KIOSK_RESULT 0 on success). */
package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class KioskMode {
    private static final int OK = 0, FAIL = -1;

    private String homePackage;
    private boolean enabled;
    private boolean multiWindow = true, taskManager = true;
    private boolean navigationBarHidden, statusBarHidden, systemBarHidden;

    private static void tell(String action, int result) {
        Context context = EnterpriseDeviceManager.getContext();
        if (context != null) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.samsung.android.knox.intent.extra.ADMIN_UID", Process.myUid());
            intent.putExtra("com.samsung.android.knox.intent.extra.KIOSK_RESULT", result);
            context.sendBroadcast(intent);
        }
    }

    /** Kiosk with the given launcher; a package the device doesn't have fails. */
    public void enableKioskMode(String kioskPackage) {
        Context context = EnterpriseDeviceManager.getContext();
        boolean installed = false;
        if (context != null && kioskPackage != null) {
            try {
                context.getPackageManager().getPackageInfo(kioskPackage, 0);
                installed = true;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }
        synchronized (this) {
            if (installed) {
                homePackage = kioskPackage;
                enabled = true;
            }
        }
        tell("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT", installed ? OK : FAIL);
    }

    /** Kiosk with the device's own kiosk launcher. */
    public void enableKioskMode() {
        synchronized (this) {
            homePackage = "com.sec.android.kiosk";
            enabled = true;
        }
        tell("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT", OK);
    }

    public void disableKioskMode() {
        boolean was;
        synchronized (this) {
            was = enabled;
            enabled = false;
            homePackage = null;
        }
        tell("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT", was ? OK : FAIL);
    }

    public synchronized boolean isKioskModeEnabled() { return enabled; }
    public synchronized String getKioskHomePackage() { return homePackage; }
    public synchronized boolean allowMultiWindowMode(boolean allow) { multiWindow = allow; return true; }
    public synchronized boolean isMultiWindowModeAllowed() { return multiWindow; }
    public synchronized boolean allowTaskManager(boolean allow) { taskManager = allow; return true; }
    public synchronized boolean isTaskManagerAllowed() { return taskManager; }
    public synchronized boolean hideNavigationBar(boolean hide) { navigationBarHidden = hide; return true; }
    public synchronized boolean isNavigationBarHidden() { return navigationBarHidden; }
    public synchronized boolean hideStatusBar(boolean hide) { statusBarHidden = hide; return true; }
    public synchronized boolean isStatusBarHidden() { return statusBarHidden; }
    public synchronized boolean hideSystemBar(boolean hide) { systemBarHidden = hide; return true; }
    public synchronized boolean isSystemBarHidden() { return systemBarHidden; }
    /** The stand-in device keeps no recent-task list, so there is nothing left to wipe. */
    public boolean wipeRecentTasks() { return true; }
}
