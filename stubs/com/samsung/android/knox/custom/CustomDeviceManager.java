/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.custom.CustomDeviceManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    public static final int SUCCESS = 0;

    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();
    private final SettingsManager settingsManager = new SettingsManager();
    private final SystemManager systemManager = new SystemManager();

    public static CustomDeviceManager getInstance() { return INSTANCE; }
    public SettingsManager getSettingsManager() { return settingsManager; }
    public SystemManager getSystemManager() { return systemManager; }
}
