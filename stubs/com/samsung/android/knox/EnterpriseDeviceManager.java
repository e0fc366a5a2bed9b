/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.EnterpriseDeviceManager): a plain device model for builds and tests, not the maker's code.
   One set of policy objects stands for the one device; they keep what is set and answer platform defaults otherwise. */
package com.samsung.android.knox;

import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.RoamingPolicy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    public static final int KNOX_NOT_SUPPORTED = -1;
    /** The Knox API level this stand-in device reports. */
    private static final int API_LEVEL = 30;

    private static EnterpriseDeviceManager instance;
    private static Context appContext;
    private static boolean adminRemovable = true;

    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final BootBanner bootBanner = new BootBanner();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final DeviceInventory deviceInventory = new DeviceInventory();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final Firewall firewall = new Firewall();
    private final KioskMode kioskMode = new KioskMode();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();

    private EnterpriseDeviceManager() {
    }

    /** Called by reflection; hands on to the one device. */
    public EnterpriseDeviceManager(Context context) {
        this();
        remember(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        remember(context);
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    /** The application context that the device answers to (for its broadcasts); null before any getInstance. */
    public static Context getContext() {
        return appContext;
    }

    private static void remember(Context context) {
        if (context != null && appContext == null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public String getEnterpriseSdkVer() {
        return "ENTERPRISE_SDK_LEVEL_" + API_LEVEL;
    }

    public String getEnterpriseKeyVer() {
        return "ENTERPRISE_KEY_LEVEL_" + API_LEVEL;
    }

    public boolean isAdminActive(ComponentName admin) {
        if (admin == null || appContext == null) {
            return false;
        }
        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    public boolean getAdminRemovable() { return adminRemovable; }
    public boolean setAdminRemovable(boolean removable) { adminRemovable = removable; return true; }

    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public BluetoothPolicy getBluetoothPolicy() { return bluetoothPolicy; }
    public BootBanner getBootBanner() { return bootBanner; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public DateTimePolicy getDateTimePolicy() { return dateTimePolicy; }
    public DeviceAccountPolicy getDeviceAccountPolicy() { return deviceAccountPolicy; }
    public DeviceInventory getDeviceInventory() { return deviceInventory; }
    public DeviceSecurityPolicy getDeviceSecurityPolicy() { return deviceSecurityPolicy; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public Firewall getFirewall() { return firewall; }
    public KioskMode getKioskMode() { return kioskMode; }
    public LocationPolicy getLocationPolicy() { return locationPolicy; }
    public MultiUserManager getMultiUserManager() { return multiUserManager; }
    public NfcPolicy getNfcPolicy() { return nfcPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return phoneRestrictionPolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }
}
