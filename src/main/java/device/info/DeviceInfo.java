/*
 * Snapshot of device properties filled once from a nested builder. The constructor copies the
 * builder's fields through its static read accessors, so later builder changes do not reach an
 * existing instance. Knox, encryption, user and mode values stay as copied, and build values come
 * straight from Build. Carrier, description, model name, IMEI and phone number are looked up again
 * through DeviceUtils on every call, with the matching field holding only the latest answer.
 */
package device.info;

import android.content.Context;
import android.os.Build;

import app.security.DeviceUtils;

import org.apache.commons.lang3.StringUtils;

public class DeviceInfo {
	
    /**
     * Passed to DeviceUtils on each live lookup, so it must stay usable for the life of this
     * object.
     */
    private Context context;
    private String carrierName;
    private String deviceDescription;
    private String deviceModelName;
    private String deviceId;
    private String imei;
    private int knoxApiLevel;
    private String knoxVersion;
    private String knoxMdmVersion;
    private boolean managedUsersSupported;
    private boolean encrypted;
    private boolean afwMode;
    private boolean primaryUser;
    private boolean nfcAvailable;
    private boolean phoneCapable;
    private String phoneNumber;
	
	/**
	 * Build.getRadioVersion can return null when the radio version is not known.
	 */
	public String getRadioVersion() {
        return Build.getRadioVersion();
    }

    /**
     * Queried on each call; the field is overwritten and never read back as a cache.
     */
    public String getCarrierName() {
        carrierName = DeviceUtils.getCarrierName(context);
        return carrierName;
    }

    /**
     * StringUtils.capitalize upper-cases only the first character, so "abc" becomes "Abc", and it
     * returns null for null.
     */
    public String getManufacturer() {
        return StringUtils.capitalize(Build.MANUFACTURER);
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getDeviceDescription() {
        deviceDescription = DeviceUtils.getDeviceDescription(context);
        return deviceDescription;
    }

    public String getBuildDisplay() {
        return Build.DISPLAY;
    }

    /**
     * Joins model and product with a slash, so model "X1" and product "x1eu" give "X1/x1eu".
     */
    public String getModelAndProduct() {
        return Build.MODEL + "/" + Build.PRODUCT;
    }

    public String getDeviceModelName() {
        deviceModelName = DeviceUtils.getDeviceModelName(context);
        return deviceModelName;
    }

    /**
     * Returns the builder's value until setDeviceId replaces it.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The IMEI copied from the builder is replaced here on the first call, so the
     * builder's setImei value is only visible before that call.
     */
    public String getImei() {
        imei = DeviceUtils.getImei(context);
        return imei;
    }

    public int getKnoxApiLevel() {
        return knoxApiLevel;
    }

    public String getKnoxVersion() {
        return knoxVersion;
    }

    /**
     * Looked up fresh on each call, with no value taken from the builder.
     */
    public String getPhoneNumber() {
        phoneNumber = DeviceUtils.getPhoneNumber(context);
        return phoneNumber;
    }

    public String getKnoxMdmVersion() {
        return knoxMdmVersion;
    }

    public boolean isManagedUsersSupported() {
        return managedUsersSupported;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isAfwMode() {
        return afwMode;
    }

    public boolean isPrimaryUser() {
        return primaryUser;
    }

    /**
     * This is the only setter on the built object. Builder-copied values other than imei, which
     * getImei overwrites, stay fixed after construction.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The builder is dereferenced for every field, so it must be non-null. The context is kept for
     * later lookups rather than read here.
     */
    public DeviceInfo(Context context, DeviceInfoBuilder builder) {
        this.context = context;
        this.deviceId = DeviceInfoBuilder.readDeviceId(builder);
        this.encrypted = DeviceInfoBuilder.readEncrypted(builder);
        this.primaryUser = DeviceInfoBuilder.readPrimaryUser(builder);
        this.imei = DeviceInfoBuilder.readImei(builder);
        this.phoneCapable = DeviceInfoBuilder.readPhoneCapable(builder);
        this.nfcAvailable= DeviceInfoBuilder.readNfcAvailable(builder);
        this.knoxApiLevel = DeviceInfoBuilder.readKnoxApiLevel(builder);
        this.managedUsersSupported = DeviceInfoBuilder.readManagedUsersSupported(builder);
        this.knoxMdmVersion = DeviceInfoBuilder.readKnoxMdmVersion(builder);
        this.knoxVersion = DeviceInfoBuilder.readKnoxVersion(builder);
        this.afwMode = DeviceInfoBuilder.readAfwMode(builder);
    }

    /**
     * Fields that are never set keep Java defaults: null strings, false flags and knoxApiLevel 0.
     */
    public static class DeviceInfoBuilder {
        private String deviceId;
        private boolean encrypted;
        private boolean primaryUser;
        private String imei;
        private boolean phoneCapable;
        private boolean nfcAvailable;
        private int knoxApiLevel;
        private boolean managedUsersSupported;
        private String knoxMdmVersion;
        private String knoxVersion;
        private boolean afwMode;

        /**
         * Static readers that the outer constructor calls to copy each private field.
         */
        static String readDeviceId(DeviceInfoBuilder builder) {
            return builder.deviceId;
        }

        static String readImei(DeviceInfoBuilder builder) {
            return builder.imei;
        }

        static boolean readManagedUsersSupported(DeviceInfoBuilder builder) {
            return builder.managedUsersSupported;
        }

        static boolean readAfwMode(DeviceInfoBuilder builder) {
            return builder.afwMode;
        }

        static boolean readNfcAvailable(DeviceInfoBuilder builder) {
            return builder.nfcAvailable;
        }

        static boolean readPrimaryUser(DeviceInfoBuilder builder) {
            return builder.primaryUser;
        }

        static boolean readEncrypted(DeviceInfoBuilder builder) {
            return builder.encrypted;
        }

        static boolean readPhoneCapable(DeviceInfoBuilder builder) {
            return builder.phoneCapable;
        }

        static int readKnoxApiLevel(DeviceInfoBuilder builder) {
            return builder.knoxApiLevel;
        }

        static String readKnoxVersion(DeviceInfoBuilder builder) {
            return builder.knoxVersion;
        }

        static String readKnoxMdmVersion(DeviceInfoBuilder builder) {
            return builder.knoxMdmVersion;
        }

        /**
         * Each setter stores its value and returns this builder, so calls chain and can repeat,
         * with the last call winning.
         */
        public DeviceInfoBuilder setManagedUsersSupported(boolean managedUsersSupported) {
            this.managedUsersSupported = managedUsersSupported;
            return this;
        }

        public DeviceInfoBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public DeviceInfoBuilder setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public DeviceInfoBuilder setAfwMode(boolean afwMode) {
            this.afwMode = afwMode;
            return this;
        }

        public DeviceInfoBuilder setKnoxApiLevel(int knoxApiLevel) {
            this.knoxApiLevel = knoxApiLevel;
            return this;
        }

        public DeviceInfoBuilder setKnoxVersion(String knoxVersion) {
            this.knoxVersion = knoxVersion;
            return this;
        }

        public DeviceInfoBuilder setNfcAvailable(boolean nfcAvailable) {
            this.nfcAvailable = nfcAvailable;
            return this;
        }

        public DeviceInfoBuilder setPrimaryUser(boolean primaryUser) {
            this.primaryUser = primaryUser;
            return this;
        }

        public DeviceInfoBuilder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public DeviceInfoBuilder setKnoxMdmVersion(String knoxMdmVersion) {
            this.knoxMdmVersion = knoxMdmVersion;
            return this;
        }

        public DeviceInfoBuilder setPhoneCapable(boolean phoneCapable) {
            this.phoneCapable = phoneCapable;
            return this;
        }
    }
}
