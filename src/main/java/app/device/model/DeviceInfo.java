/*
 * Device summary parsed from a JSON record, built through a fluent builder, and able to be written
 * to and read from an Android Parcel. fromJson reads the required keys strictly and the rest
 * leniently, turning LastSeen text into a number, and the private constructor copies the builder's
 * values. The Parcel constructor and writeToParcel share one fixed field order. A static
 * comparator sorts devices by name, and helper methods test the state and type strings without
 * regard to case. No setters exist, so an instance keeps the values it was built or unparceled
 * with.
 */
package app.device.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;
import app.security.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Parcelable {
    /**
     * Null devices sort after non-null ones, then null names after set names, then names compare
     * ignoring case. Example: names beta, null and Alpha sort as Alpha, beta, then the device with
     * no name. Two null devices, or two null names, compare as equal.
     */
    public static final Comparator<DeviceInfo> BY_NAME_ORDER = new Comparator<DeviceInfo>() {
        @Override
        public int compare(DeviceInfo o1, DeviceInfo o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 != null && o2 == null) {
                return -1;
            }
            if (o1 == null) {
                return 1;
            }
            if (o1.getName() != null && o2.getName() == null) {
                return -1;
            }
            if (o1.getName() == null && o2.getName() != null) {
                return 1;
            }
            if (o1.getName() == null && o2.getName() == null) {
                return 0;
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    private static final String TAG = "g";
    private String deviceId;
    private String name;
    private String simpleName;
    private String type;
    private String state;
    /**
     * Epoch milliseconds; 0 when the source text could not be parsed.
     */
    private long lastSeen;
    private String modelName;
    private String capacityDisplay;
    private String availableCapacityDisplay;
    private String osVersion;
    private String serial;
    private String imagePath;
    private String phoneNumber;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
     * means changing both, or values shift into the wrong fields.
     */
    protected DeviceInfo(Parcel in) {
        deviceId = in.readString();
        name = in.readString();
        simpleName = in.readString();
        type = in.readString();
        state = in.readString();
        lastSeen = in.readLong();
        modelName = in.readString();
        capacityDisplay = in.readString();
        availableCapacityDisplay = in.readString();
        osVersion = in.readString();
        serial = in.readString();
        imagePath = in.readString();
        phoneNumber = in.readString();
    }

    public String getAvailableCapacityDisplay() {
        return availableCapacityDisplay;
    }

    public String getCapacityDisplay() {
        return capacityDisplay;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Zero because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Treats lastSeen as epoch milliseconds and formats it in the default locale and time zone; an
     * unparsed value of 0 shows the epoch start in local time. A new formatter is made per call,
     * so no SimpleDateFormat instance is shared between calls.
     */
    public String formatLastSeen() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy h:mm a",
                Locale.getDefault());
        return format.format(new Date(lastSeen));
    }

    public String getState() {
        return state;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getModelName() {
        return modelName;
    }

    public String getName() {
        return name;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSerial() {
        return serial;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getType() {
        return type;
    }

    /**
     * The comparison ignores case; a null state gives false here and in isUnenrolled.
     */
    public boolean isEnrolled() {
        return StringUtils.equalsIgnoreCase(state, "Enrolled");
    }

    public boolean isActiveType() {
        return StringUtils.equalsIgnoreCase(type, "A") || StringUtils.equalsIgnoreCase(type, "I");
    }

    public boolean isUnenrolled() {
        return StringUtils.equalsIgnoreCase(state, "UnEnrolled");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(name);
        dest.writeString(simpleName);
        dest.writeString(type);
        dest.writeString(state);
        dest.writeLong(lastSeen);
        dest.writeString(modelName);
        dest.writeString(capacityDisplay);
        dest.writeString(availableCapacityDisplay);
        dest.writeString(osVersion);
        dest.writeString(serial);
        dest.writeString(imagePath);
        dest.writeString(phoneNumber);
    }

    /**
     * Required by Parcelable; rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Takes the text between the first '(' and the next ')' when both characters appear, otherwise
     * the whole string, and parses it as a long. Example: 'x(1234)y' gives 1234, and '1234' also
     * gives 1234. Empty text, a ')' only before '(' (which yields null), or any non-digit text
     * makes Long.parseLong throw NumberFormatException, so the result is 0 after logging.
     */
    private static long parseLastSeen(String lastSeenStr) {
        long result = 0;
        try {
            String str = lastSeenStr;
            if (StringUtils.contains(lastSeenStr, "(") && StringUtils.contains(lastSeenStr, ")")) {
                str = StringUtils.substringBetween(lastSeenStr, "(", ")");
            }

            result = Long.parseLong(str);
        } catch (NumberFormatException e) {
            LogUtil.error(TAG, "error when parsing long " + e);
        }

        return result;
    }

    /**
     * InternalDeviceType, DeviceID, Name and DisplayState are required and throw JSONException
     * when missing. Keys read with optString default to empty strings, and LastSeen passes through
     * parseLastSeen, so a missing LastSeen ends up as 0.
     */
    public static DeviceInfo fromJson(JSONObject json) throws JSONException {
        return new DeviceInfoBuilder()
                .setType(json.getString("InternalDeviceType"))
                .setDeviceId(json.getString("DeviceID"))
                .setName(json.getString("Name"))
                .setSimpleName(JsonUtils.getString(json, "DeviceSimpleName"))
                .setState(json.getString("DisplayState"))
                .setModelName(json.optString("ModelName"))
                .setOsVersion(json.optString("OSVersion"))
                .setLastSeen(parseLastSeen(json.optString("LastSeen")))
                .setCapacityDisplay(json.optString("DeviceCapacityDisplay"))
                .setAvailableCapacityDisplay(
                        json.optString("AvailableDeviceCapacityDisplay"))
                .setSerial(json.optString("Serial"))
                .setImagePath(json.optString("DeviceImagePath"))
                .setPhoneNumber(json.optString("PhoneNumber"))
                .build();
    }

    /**
     * Copies each value from the builder, so later setter calls on the same builder do not change
     * this instance.
     */
    private DeviceInfo(DeviceInfoBuilder builder) {
        deviceId = DeviceInfoBuilder.getDeviceId(builder);
        name = DeviceInfoBuilder.getName(builder);
        simpleName = DeviceInfoBuilder.getSimpleName(builder);
        type = DeviceInfoBuilder.getType(builder);
        state = DeviceInfoBuilder.getState(builder);
        lastSeen = DeviceInfoBuilder.getLastSeen(builder);
        modelName = DeviceInfoBuilder.getModelName(builder);
        capacityDisplay = DeviceInfoBuilder.getCapacityDisplay(builder);
        availableCapacityDisplay = DeviceInfoBuilder.getAvailableCapacityDisplay(builder);
        osVersion = DeviceInfoBuilder.getOsVersion(builder);
        serial = DeviceInfoBuilder.getSerial(builder);
        imagePath = DeviceInfoBuilder.getImagePath(builder);
        phoneNumber = DeviceInfoBuilder.getPhoneNumber(builder);
    }

    /**
     * Fields left unset stay null, or 0 for lastSeen. Setters return the builder for chaining, and
     * each build call makes a separate instance from the current values.
     */
    public static final class DeviceInfoBuilder {
        private String deviceId;
        private String name;
        private String simpleName;
        private String type;
        private String state;
        private long lastSeen;
        private String modelName;
        private String capacityDisplay;
        private String availableCapacityDisplay;
        private String osVersion;
        private String serial;
        private String imagePath;
        private String phoneNumber;

        /**
         * Static accessors used by the private DeviceInfo constructor to read the builder's
         * fields.
         */
        static String getAvailableCapacityDisplay(DeviceInfoBuilder builder) {
            return builder.availableCapacityDisplay;
        }

        static String getCapacityDisplay(DeviceInfoBuilder builder) {
            return builder.capacityDisplay;
        }

        static String getDeviceId(DeviceInfoBuilder builder) {
            return builder.deviceId;
        }

        static String getState(DeviceInfoBuilder builder) {
            return builder.state;
        }

        static String getImagePath(DeviceInfoBuilder builder) {
            return builder.imagePath;
        }

        static long getLastSeen(DeviceInfoBuilder builder) {
            return builder.lastSeen;
        }

        static String getModelName(DeviceInfoBuilder builder) {
            return builder.modelName;
        }

        static String getName(DeviceInfoBuilder builder) {
            return builder.name;
        }

        static String getOsVersion(DeviceInfoBuilder builder) {
            return builder.osVersion;
        }

        static String getPhoneNumber(DeviceInfoBuilder builder) {
            return builder.phoneNumber;
        }

        static String getSerial(DeviceInfoBuilder builder) {
            return builder.serial;
        }

        static String getSimpleName(DeviceInfoBuilder builder) {
            return builder.simpleName;
        }

        static String getType(DeviceInfoBuilder builder) {
            return builder.type;
        }

        public DeviceInfoBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public DeviceInfoBuilder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public DeviceInfoBuilder setAvailableCapacityDisplay(String availableCapacityDisplay) {
            this.availableCapacityDisplay = availableCapacityDisplay;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }

        public DeviceInfoBuilder setCapacityDisplay(String capacityDisplay) {
            this.capacityDisplay = capacityDisplay;
            return this;
        }

        public DeviceInfoBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public DeviceInfoBuilder setState(String state) {
            this.state = state;
            return this;
        }

        public DeviceInfoBuilder setLastSeen(long lastSeen) {
            this.lastSeen = lastSeen;
            return this;
        }

        public DeviceInfoBuilder setModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public DeviceInfoBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DeviceInfoBuilder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public DeviceInfoBuilder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public DeviceInfoBuilder setSerial(String serial) {
            this.serial = serial;
            return this;
        }

        public DeviceInfoBuilder setSimpleName(String simpleName) {
            this.simpleName = simpleName;
            return this;
        }
    }

    /**
     * isEnrolled and isUnenrolled compare the raw state string and do not go through this enum.
     */
    public enum EnrollmentState {
        Unknown,
        Enrolling,
        Enrolled,
        Unreachable,
        Unenrolled;
    }
}
