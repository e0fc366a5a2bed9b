/*
 * Gathers device facts for the app: build and OS strings, telephony identifiers (phone number,
 * ICCID, IMEI/MEID), user-facing device names, feature checks, and Samsung Knox API and SDK
 * versions. Several getters build on each other. getDeviceDescription and getManufacturerModel
 * pass their text through appendIdentifier, which reads the phone number, ICCID and IMEI.
 * getDeviceUdid combines the Android ID with the IMEI or ICCID and caches the result in
 * preferences. Knox queries use reflection on EnterpriseDeviceManager, and getKnoxVersion gates
 * the key and MDM version lookups. The phone number, ICCID and IMEI getters check phone-state
 * permission first and return an empty string when it is missing.
 */
package app.security;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import identity.sdk.KnoxSdkVersion;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class DeviceUtils {

    private static final String LOG_TAG = "DeviceUtils";

    /**
     * Builds on which Knox lookups are cut short: getKnoxApiLevel returns a fixed level for them
     * and getKnoxMdmVersion a fixed SDK string, both without reflection.
     */
    private static final List<BuildFingerprint> unsupportedDevices = Arrays.asList(new BuildFingerprint("N5110UEFMI1", "konawifiue"), new BuildFingerprint("N5110UEFMI1", "konawifi"));

    /**
     * Returns true as soon as one entry in unsupportedDevices reports a match for the running
     * build, and false when none does.
     */
    private static boolean matchesUnsupportedDevice() {
        Iterator iterator = unsupportedDevices.iterator();
        while (iterator.hasNext()) {
            if (((BuildFingerprint) iterator.next()).matchesBuild()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the PackageManager answer before returning it unchanged.
     */
    public static boolean isFeatureAvailable(Context context, String featureName) {
        boolean available = context.getPackageManager().hasSystemFeature(featureName);
        LogUtil.debug(LOG_TAG, "isFeatureAvailable featureName: " + featureName + " isFeatureAvailable" + available);
        return available;
    }

    // Compares only the digits of both versions, right-padding the shorter one with zeros.
    public static boolean isNumericVersionAtLeast(String firstVersion, String secondVersion) {
        LogUtil.info(LOG_TAG, "firstVersion: " + firstVersion + " secondVersion: " + secondVersion);
        boolean atLeast = false;
        // If either argument is null, empty or whitespace, the result is false and no comparison
        // is made.
        if ((StringUtils.isNotBlank(firstVersion)) && (StringUtils.isNotBlank(secondVersion))) {
            String firstDigits = firstVersion.replaceAll("[^0-9]", "");
            String secondDigits = secondVersion.replaceAll("[^0-9]", "");
            // Padding aligns the digit counts. "1.2" against "1.10" gives "12" and "110", so "12"
            // becomes "120" and the result is true because 120 >= 110.
            int diff = firstDigits.length() - secondDigits.length();
            if (diff != 0) {
                if (diff > 0) {
                    secondDigits = secondDigits + new String(new char[diff]).replace('\000', '0');
                } else {
                    firstDigits = firstDigits + new String(new char[Math.abs(diff)]).replace('\000', '0');
                }
            } else if ((StringUtils.isBlank(firstDigits)) && (StringUtils.isBlank(secondDigits))) {
                firstDigits = "0";
                secondDigits = "0";
            }
            // Digit strings beyond int range, such as eleven digits, raise NumberFormatException,
            // which is logged and leaves the result false.
            try {
                int newerVersion = Integer.valueOf(firstDigits).intValue();
                // diff is reused here to hold the second version's number.
                diff = Integer.valueOf(secondDigits).intValue();
                if (newerVersion >= diff) {
                    atLeast = true;
                }
            } catch (NumberFormatException e) {
                LogUtil.errorException(LOG_TAG, e);
            }
        }
        LogUtil.info(LOG_TAG, firstVersion + " is newer than " + secondVersion + ": " + atLeast);
        return atLeast;
    }

    /**
     * Returns false when either the NFC service or its default adapter is absent.
     */
    public static boolean isNfcAvailable(Context context) {
        boolean available = false;
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            available = nfcManager.getDefaultAdapter() != null;
        }
        return available;
    }

    /**
     * Reports whether the process runs as the system user; if UserManager cannot be obtained, it
     * assumes true.
     */
    public static boolean isPrimaryUser(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null) {
            return userManager.isSystemUser();
        }
        return true;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as phone-capable.
     */
    public static boolean isPhoneCapable(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * All three identifiers are read, but only the first non-empty one is appended, in the order
     * phone number, ICCID, IMEI. For example, "Tablet" with no phone number but ICCID "8901"
     * becomes "Tablet (SN: 8901)". With none available, the description is returned unchanged.
     */
    private static String appendIdentifier(Context context, String description) {
        String phoneNum = getPhoneNumber(context);
        String deviceImei = getImei(context);
        String simSerialNum = getIccId(context);
        if (!TextUtils.isEmpty(phoneNum)) {
            description = description + " (PN: " + phoneNum + ")";
        } else if (!TextUtils.isEmpty(simSerialNum)) {
            description = description + " (SN: " + simSerialNum + ")";
        } else if (!TextUtils.isEmpty(deviceImei)) {
            description = description + " (IMEI: " + deviceImei + ")";
        }
        return description;
    }

    /**
     * Walks the active subscriptions and stops at the first non-empty number. If none has one, the
     * last subscription's value is returned, possibly empty or null, and getPhoneNumber turns null
     * into an empty string.
     */
    private static String getSubscriptionNumber(Context context) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        List<SubscriptionInfo> subInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        if ((subInfoList == null) || (subInfoList.size() == 0)) {
            return "";
        }
        String tmpNumber = "";
        for (int i = 0; i < subInfoList.size(); i++) {
            tmpNumber = subInfoList.get(i).getNumber();
            if (!TextUtils.isEmpty(tmpNumber)) {
                break;
            }
        }
        return tmpNumber;
    }

    /**
     * Uses Version's item-wise ordering, so qualifiers count: "1.0-beta" is below "1.0", and
     * "1.0.final" is at least "1".
     */
    public static boolean isVersionAtLeast(String networkVersion, String requiredMinimumVersion) {
        return new Version(networkVersion).compareTo(new Version(requiredMinimumVersion)) >= 0;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCarrierName(Context context) {
        String carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        LogUtil.debug(LOG_TAG, "getCarrier: " + carrier);
        return carrier;
    }

    /**
     * Returns empty unless getKnoxVersion gives a non-empty value. Otherwise it constructs
     * EnterpriseDeviceManager with the context by reflection, calls getEnterpriseKeyVer and
     * converts the result to a string. A null result or any of the caught reflection exceptions
     * leaves the result empty; the exceptions are also logged.
     */
    public static String getKnoxKeyVersion(Context context) {
        if (TextUtils.isEmpty(getKnoxVersion())) {
            LogUtil.debug(LOG_TAG, "getDeviceKeyVersion: Its not a Samsung device");
            return "";
        }
        String safeKeyVersion = "";
        try {
            int i = EnterpriseDeviceManager.KNOX_NOT_SUPPORTED;
            Object res = EnterpriseDeviceManager.class.getDeclaredMethod("getEnterpriseKeyVer", new Class[0]).invoke(EnterpriseDeviceManager.class.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{context}), new Object[0]);
            safeKeyVersion = "";
            if (res != null) {
                safeKeyVersion = res.toString();
            }
        } catch (NoSuchMethodException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (IllegalArgumentException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (InstantiationException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (IllegalAccessException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (InvocationTargetException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        }

        LogUtil.info(LOG_TAG, "Safe key version:" + safeKeyVersion);
        return safeKeyVersion;
    }

    /**
     * Follows the same reflective path as getKnoxKeyVersion but calls getEnterpriseSdkVer. Builds
     * matched in unsupportedDevices that pass the Knox gate get the fixed SDK string before any
     * reflection.
     */
    public static String getKnoxMdmVersion(Context context) {
        if (TextUtils.isEmpty(getKnoxVersion())) {
            LogUtil.debug(LOG_TAG, "getDeviceMDMVersion: Its not a Samsung device");
            return "";
        }
        String safeVersion = "";

        if (matchesUnsupportedDevice()) {
            return "ENTERPRISE_SDK_VERSION_3";
        }
        try {
            int var = EnterpriseDeviceManager.KNOX_NOT_SUPPORTED;
            Method m = EnterpriseDeviceManager.class.getDeclaredMethod("getEnterpriseSdkVer", new Class[0]);
            Constructor c = EnterpriseDeviceManager.class.getConstructor(new Class[]{Context.class});
            Object res = m.invoke(c.newInstance(new Object[]{context}), new Object[0]);
            safeVersion = "";
            if (res != null) {
                safeVersion = res.toString();
            }
        } catch (NoSuchMethodException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (IllegalArgumentException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (InstantiationException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (IllegalAccessException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        } catch (InvocationTargetException E) {
            LogUtil.errorWithCause(LOG_TAG, "Cannot get SAFE SDK version", E);
        }
        LogUtil.info(LOG_TAG, "Safe version:" + safeVersion);
        return safeVersion;
    }

    /**
     * Prefers a name from the settings and falls back to the Bluetooth adapter name only when that
     * is blank. May return null when every source fails.
     */
    private static String getDeviceName(Context context) {
        String deviceName = getSettingsDeviceName(context);
        if (StringUtils.isBlank(deviceName)) {
            return getBluetoothDeviceName();
        }
        return deviceName;
    }

    /**
     * Returns null when there is no adapter or reading its name throws; the exception is logged as
     * a warning rather than propagated.
     */
    private static String getBluetoothDeviceName() {
        String deviceName = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                deviceName = bluetoothAdapter.getName();
                LogUtil.debug(LOG_TAG, "deviceName:" + deviceName);
            }
        } catch (Exception e) {
            LogUtil.warnWithCause(LOG_TAG, "Failed to obtain device name via bluetooth adapter hack.", e);
        }
        return deviceName;
    }

    /**
     * Tries the System "device_name" setting first and reads Global DEVICE_NAME only when that is
     * blank. An exception from either lookup is logged and treated as no value.
     */
    private static String getSettingsDeviceName(Context context) {
        String deviceName = null;
        try {
            deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
        } catch (Exception e) {
            LogUtil.warnWithCause(LOG_TAG, "Failed to obtain device name via system settings.", e);
        }
        if (StringUtils.isBlank(deviceName)) {
            try {
                deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            } catch (Exception e) {
                LogUtil.warnWithCause(LOG_TAG, "Failed to obtain device name via global settings.", e);
            }
        }
        return deviceName;
    }

    /**
     * A named device gets its name plus the appendIdentifier suffix. An unnamed one gets the
     * capitalized manufacturer, a space and the model, with the same suffix.
     */
    public static String getDeviceDescription(Context context) {
        String deviceName = getDeviceName(context);
        if (StringUtils.isBlank(deviceName)) {
            return getManufacturerModel(context);
        }
        return appendIdentifier(context, deviceName);
    }

    /**
     * Unlike getDeviceDescription, adds no identifier suffix; the fallback is the capitalized
     * manufacturer plus the model.
     */
    public static String getDeviceModelName(Context context) {
        String deviceName = getDeviceName(context);
        if (StringUtils.isBlank(deviceName)) {
            deviceName = StringUtils.capitalize(android.os.Build.MANUFACTURER) + " " + android.os.Build.MODEL;
        }
        return deviceName;
    }

    public static String getDeviceModelAndProduct() {
        return android.os.Build.MODEL + "/" + android.os.Build.PRODUCT;
    }

    /**
     * The ID is computed once and stored under the DEVICE_UDID preference. Later calls return the
     * stored value without rereading any identifier, so the ID stays fixed until that preference
     * is cleared.
     */
    public static String getDeviceUdid(Context context) {
        String uniqueID = PrefUtils.getString("DEVICE_UDID", "");

        if (!TextUtils.isEmpty(uniqueID)) {
            return uniqueID;
        }

        String deviceIMEI = getImei(context);

        String serialNumber = getSimSerialNumber(context);

        String androidID = getAndroidId(context);

        // The IMEI is used only when the ICCID is empty and the IMEI is not. Otherwise the ICCID
        // is used even if it is empty: Android ID "abc" and package hash 123 then give "abc--123".
        if ((serialNumber == null || serialNumber.isEmpty()) && !TextUtils.isEmpty(deviceIMEI)) {
            uniqueID = androidID + "-" + deviceIMEI;
        } else {
            uniqueID = androidID + "-" + serialNumber;
        }

        // Appending the package name hash gives apps with different package names different IDs on
        // the same device, unless their hashes collide.
        uniqueID += "-" + context.getPackageName().hashCode();

        PrefUtils.setString("DEVICE_UDID", uniqueID);

        return uniqueID;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Matches North American style numbers: an optional +1 or 1 prefix, an optional three-digit
     * area code (parentheses allowed) and a 3+4 digit local part, separated by '-', '.' or space.
     * "+1 555.123.4567" becomes "(555) 123-4567", and "1234567" becomes "123-4567". Anything else
     * is formatted by PhoneNumberUtils with the default locale's country. phoneNumber must not be
     * null, since Pattern.matcher rejects null.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        Matcher matcher = Pattern.compile("^(?:\\+?1[-. ]?)?(?:\\(?([0-9]{3})\\)?[-. ]?)?([0-9]{3})[-. ]?([0-9]{4})$").matcher(phoneNumber);
        if (matcher.matches()) {
            if (StringUtils.isBlank(matcher.group(1))) {
                phoneNumber = String.format("%s-%s", new Object[]{matcher.group(2), matcher.group(3)});
            } else {
                phoneNumber = String.format("(%s) %s-%s", new Object[]{matcher.group(1), matcher.group(2), matcher.group(3)});
            }
        } else {
            phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        }
        return phoneNumber;
    }

    /**
     * Builds the capitalized manufacturer, a space and the model, then adds the appendIdentifier
     * suffix.
     */
    private static String getManufacturerModel(Context context) {
        String description = "" + android.os.Build.MODEL;

        description = StringUtils.capitalize(android.os.Build.MANUFACTURER) + " " + description;

        description = appendIdentifier(context, description);

        return description;
    }

    /**
     * Reads the ICCID of the first active subscription only. The result is empty when permission
     * is missing or no subscription is active.
     */
    @SuppressLint("MissingPermission")
    public static String getIccId(Context context) {
        String simIccId = "";
        if (PermissionUtils.hasPhoneStatePermission(context)) {
            List<SubscriptionInfo> subInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if ((subInfoList != null) && (subInfoList.size() > 0)) {
                simIccId = subInfoList.get(0).getIccId();
            } else {
                LogUtil.debug(LOG_TAG, "getICCID: No Active Subscription Info List ");
            }
        } else {
            LogUtil.debug(LOG_TAG, "getICCID : Can't get Integrated Circuit Card Identifier Number as no phone permission granted");
        }
        LogUtil.info(LOG_TAG, "getICCID: " + simIccId);
        return simIccId;
    }

    /**
     * Only a device-owner app with phone-state permission reads an identifier: the MEID on CDMA
     * phones, the IMEI on GSM phones, and nothing for other phone types. Every other case returns
     * an empty string.
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context mContext) {
        String imeiNumber = "";
        if (AfwUtils.isDeviceOwner(mContext)) {
            if (PermissionUtils.hasPhoneStatePermission(mContext)) {

                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                try {
                    // A NullPointerException, for example from a missing TelephonyManager, is
                    // logged and leaves the result empty.
                    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                        imeiNumber = tm.getMeid();
                    } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

                        imeiNumber = tm.getImei();
                    }
                } catch (NullPointerException ex) {

                    LogUtil.error(LOG_TAG, "Can't get IMEI " + ex.getMessage());
                }

            } else {

                LogUtil.debug(LOG_TAG, "Can't get IMEI as no phone permission granted");
            }
        }
        LogUtil.debug(LOG_TAG, "IMEI captured");
        return imeiNumber;
    }

    /**
     * Calls the static getAPILevel by reflection with a null receiver and parses its string form
     * as an int. Any exception, including one caused by a null result, gives 0. Builds matched in
     * unsupportedDevices get 5 without reflection.
     */
    public static int getKnoxApiLevel() {
        if (matchesUnsupportedDevice()) {
            return 5;
        }
        int knoxApiLevel = 0;
        try {
            int i = EnterpriseDeviceManager.KNOX_NOT_SUPPORTED;
            Class clazz = EnterpriseDeviceManager.class;
            Method method = clazz.getMethod("getAPILevel");
            Object result = method.invoke(null, new Object[0]);
            knoxApiLevel = Integer.valueOf(result.toString()).intValue();
        } catch (Exception e) {
            LogUtil.debugException(LOG_TAG, e);
        }
        LogUtil.debug(LOG_TAG, "Knox api level:" + knoxApiLevel);
        return knoxApiLevel;
    }

    /**
     * A level of 0 or below gives an empty string. So does an empty value from
     * KnoxSdkVersion.fromCode, and getKnoxKeyVersion and getKnoxMdmVersion skip their lookups on
     * it.
     */
    public static String getKnoxVersion() {
        int knoxApiLevel = getKnoxApiLevel();
        String knoxVersion = "";
        if (knoxApiLevel > 0) {
            knoxVersion = KnoxSdkVersion.fromCode(knoxApiLevel);
        }
        LogUtil.debug(LOG_TAG, "Knox version:" + knoxVersion);
        return knoxVersion;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getProduct() {
        return android.os.Build.PRODUCT;
    }

    /**
     * Tries the line-1 number first, then the active subscriptions. Never returns null: the result
     * is empty when permission is missing or no number is found.
     */
    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context context) {
        String phoneNumber = null;
        if (PermissionUtils.hasPhoneStatePermission(context)) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tManager.getLine1Number();
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = getSubscriptionNumber(context);
            }
        } else {
            LogUtil.debug(LOG_TAG, "Can't get Phone number as no phone permission granted");
        }
        return phoneNumber == null ? "" : phoneNumber;
    }

    /**
     * Delegates to getIccId; getDeviceUdid uses it as the SIM part of the ID.
     */
    @SuppressLint("MissingPermission")
    public static String getSimSerialNumber(Context mContext) {
        return getIccId(mContext);
    }

    /**
     * Checks FEATURE_MANAGED_USERS and logs when the feature is absent.
     */
    public static boolean supportsManagedUsers(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)) {
            LogUtil.info(LOG_TAG, "Managed profiles is not supported on this device");
            return false;
        }
        return true;
    }

}
