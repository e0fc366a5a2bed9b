/* Stand-in for the Samsung Knox device SDK (multi-user manager of EnterpriseDeviceManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private boolean allowed = true;

    public boolean allowMultipleUsers(boolean allow) { allowed = allow; return true; }
    public boolean multipleUsersAllowed() { return allowed && multipleUsersSupported(); }
    /** Several users on one device are a platform feature from Android 5 on. */
    public boolean multipleUsersSupported() { return android.os.Build.VERSION.SDK_INT >= 21; }
}
