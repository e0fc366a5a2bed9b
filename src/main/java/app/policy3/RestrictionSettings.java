/*
 * Declares the device restriction operations through which restriction policies are carried out.
 * Every method returns boolean. Most setters and allow methods take the boolean to apply, while
 * the query methods read a capability, a few of them also taking a boolean argument.
 * RestrictionPolicyController gets an implementation from RestrictionPolicyProvider.getSettings()
 * and hands it to RestrictionPolicyMap.setPolicyValue. It does so both when applying stored
 * policies and when setting them back to true on clearing.
 */
package app.policy3;

/**
 * Device restriction capabilities through which restriction policies are applied.
 */
public interface RestrictionSettings {
	                                  
		/**
		 * The object returned by RestrictionPolicyProvider.getSettings() is passed as this type to
		 * RestrictionPolicyMap.setPolicyValue. That call's result is stored as a policy's
		 * policyResult, so a false result leaves the policy counted as pending.
		 */
		public boolean setIncomingCallRestriction(String key);
		              
		public boolean isUsbMediaPlayerAvailable(boolean value);

		public boolean setUsbTethering(boolean value);

		public boolean isBackgroundDataEnabled();

		public boolean isHomeKeyEnabled();

		public boolean isWallpaperChangeAllowed();

		public boolean setClipboardEnabled(boolean value);

		public boolean setEnableNFC(boolean value);

		/**
		 * Takes no argument, unlike setIncomingCallRestriction, which takes a String key.
		 */
		public boolean removeIncomingCallRestriction();

		public boolean isMicrophoneEnabled(boolean value);

		public boolean allowSVoice(boolean value);

		public boolean isFactoryResetAllowed();

		public boolean getUsbTetheringEnable();

		public boolean allowGoogleCrashReport(boolean value);

		public boolean allowWallpaperChange(boolean value);

		public boolean setCameraState(boolean value);

		public boolean allowSDCardWrite(boolean value);

		public boolean allowWiFi(boolean value);

		public boolean isBluetoothTetheringEnabled();

		public boolean isSBeamAllowed();

		public boolean allowAndroidBeam(boolean value);

		public boolean isUsbHostStorageAllowed();

		public boolean allowBackgroundProcessLimit(boolean value);

		public boolean allowSBeam(boolean value);

		public boolean setTethering(boolean value);

		public boolean setUsbMassStorage(boolean value);

		public boolean allowAudioRecord(boolean value);

		public boolean isPowerOffAllowed();

		public boolean setUsbMediaPlayerAvailability(boolean value);

		public boolean isFirmwareRecoveryAllowed(boolean value);

		public boolean isWifiTetheringEnabled();

		public boolean isClipboardAllowed(boolean value);

		public boolean allowUserMobileDataLimit(boolean value);

		public boolean getBluetoothEnable(boolean value);

		public boolean allowStatusBarExpansion(boolean value);

		public boolean isScreenCaptureEnabled(boolean value);

		public boolean allowFactoryReset(boolean value);

		public boolean isBackgroundProcessLimitAllowed();

		public boolean setHomeKeyState(boolean value);

		public boolean setCellularData(boolean value);

		public boolean isMockLocationEnabled();

		public boolean isWiFiEnabled(boolean value);

		public boolean allowFirmwareRecovery(boolean value);

		public boolean setWifiTethering(boolean value);

		public boolean isSettingsChangesAllowed(boolean value);

		public boolean isClipboardShareAllowed();

		public boolean isKillingActivitiesOnLeaveAllowed();

		public boolean isAudioRecordAllowed();

		public boolean allowSafeMode(boolean value);

		public boolean allowStopSystemApp(boolean value);

		public boolean isCameraEnabled(boolean value);

		public boolean isUserMobileDataLimitAllowed();

		public boolean allowSettingsChanges(boolean value);

		public boolean isSVoiceAllowed();

		public boolean allowUsbHostStorage(boolean value);

		public boolean isStatusBarExpansionAllowed();

		public boolean isSafeModeAllowed();

		public boolean isCellularDataAllowed();

		public boolean setBluetoothTethering(boolean value);

		public boolean setUsbDebuggingEnable(boolean value);

		public boolean isTetheringEnabled();

		public boolean allowMultipleUsers(boolean value);

		public boolean isStopSystemAppAllowed();

		public boolean isVideoRecordAllowed();
		
		public boolean setAllowNonMarketApps(boolean value);

		public boolean isMultipleUsersSupported();

		public boolean setSdCardState(boolean value);

		public boolean isSDCardWriteAllowed();
		
		public boolean setScreenCapture(boolean value);

		public boolean setMultipleUsersAllowed(boolean value);

		public boolean isGoogleCrashReportAllowed();

		public boolean allowBluetooth(boolean value);

		public boolean isDatabasePolicyAllowedForNonOwner();

		public boolean isVpnAllowed();

		public boolean isUsbDebuggingEnabled();

		public boolean allowClipboardShare(boolean value);

		public boolean getAllowNonMarketAppsEnable();

		public boolean isNFCEnabled();

		public boolean allowOTAUpgrade(boolean value);

		public boolean forceGpsState(boolean value);

		public boolean isMultipleUsersAllowed();

		public boolean allowUserUnenroll(boolean value);

		public boolean allowPowerOff(boolean value);

		public boolean isDateTimeChangeAllowed();

		public boolean setDateTimeChangeAllowed(boolean value);

		public boolean getBackupEnable(boolean value);

		public boolean setMicrophoneState(boolean value);

		public boolean allowVpn(boolean value);

		public boolean isOTAUpgradeAllowed();

		public boolean setReportInstalledApps(boolean value);

		public boolean isSdCardEnabled();

		public boolean allowKillingActivitiesOnLeave(boolean value);

		public boolean isDatabasePolicyAllowed();

		public boolean isUsbMassStorageEnabled(boolean enabled);

		public boolean allowVideoRecord(boolean enabled);

		public boolean setBackgroundData(boolean enabled);

		public boolean isAndroidBeamAllowed();

		public boolean setMockLocation(boolean enabled);

		public boolean setBackup(boolean enabled);
	
		/**
		 * The restrictions without a check of their own are supported from Knox API level 6 on.
		 */
		default boolean isRestrictionSupported() {
			return true;
		}

		/**
		 * Logout is allowed unless the stored AllowDeviceUnenroll policy (key 86) says false.
		 */
		public boolean isLogoutAllowed();
}
