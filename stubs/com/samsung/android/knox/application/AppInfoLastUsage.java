/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.application.AppInfoLastUsage): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.application;

public class AppInfoLastUsage {
    public long lastAppUsage;
    public long lastLaunchTime;
    public int launchCountPerMonth;
    public String packageName;
    public double usage;
}
