/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.deviceinfo.DeviceInventory): a plain device model for builds and tests, not the maker's code.
   Answers from the platform (Build, storage, keyguard); call counts start at zero as on a device without calls. */
package com.samsung.android.knox.deviceinfo;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;

public class DeviceInventory {
    private int successCalls, missedCalls, droppedCalls;

    private static long available(File dir) { try { return new StatFs(dir.getPath()).getAvailableBytes(); } catch (RuntimeException e) { return 0; } }
    private static long total(File dir) { try { return new StatFs(dir.getPath()).getTotalBytes(); } catch (RuntimeException e) { return 0; } }

    public long getAvailableCapacityExternal() { return available(Environment.getExternalStorageDirectory()); }
    public long getAvailableCapacityInternal() { return available(Environment.getDataDirectory()); }
    public long getTotalCapacityExternal() { return total(Environment.getExternalStorageDirectory()); }
    public long getTotalCapacityInternal() { return total(Environment.getDataDirectory()); }
    public String getDeviceOS() { return "Android"; }
    public String getDeviceOSVersion() { return Build.VERSION.RELEASE; }
    @SuppressWarnings("deprecation")
    public String getSerialNumber() { return Build.SERIAL; }
    public int getDroppedCallsCount() { return droppedCalls; }
    public int getMissedCallsCount() { return missedCalls; }
    public int getSuccessCallsCount() { return successCalls; }
    public boolean resetCallsCount() { successCalls = missedCalls = droppedCalls = 0; return true; }

    private static KeyguardManager keyguard() {
        Context context = EnterpriseDeviceManager.getContext();
        return context == null ? null : (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }
    public boolean isDeviceLocked() { KeyguardManager k = keyguard(); return k != null && k.isKeyguardLocked(); }
    public boolean isDeviceSecure() { KeyguardManager k = keyguard(); return k != null && k.isDeviceSecure(); }
}
