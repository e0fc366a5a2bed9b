/*
 * Device notification payload that adds device and location details to BaseNotification and moves
 * them between JSON, parcels and the base class. parseJson fills the fields from a JSON object and
 * toJson writes them back under the same keys. writeToParcel and the parcel constructor copy them
 * in one fixed order after the base data. Read-only getters and isDeviceOwner expose the values.
 */
package notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotificationPayload extends BaseNotification {
    /**
     * Rebuilds this subtype from a parcel, so the device fields are read back after the base data.
     */
    public static final Parcelable.Creator<DeviceNotificationPayload> CREATOR = new Parcelable.Creator<DeviceNotificationPayload>() {
        @Override
        public DeviceNotificationPayload createFromParcel(Parcel source) {
            return new DeviceNotificationPayload(source);
        }

        @Override
        public DeviceNotificationPayload[] newArray(int size) {
            return new DeviceNotificationPayload[size];
        }
    };

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeviceOwner() {
        // Exact, case-sensitive match; the parse default Unknown and a null value both give false.
        return afwMode != null && afwMode.equals("DeviceOwner");
    }

    /* JSON KEYS */
    private static final String KEY_TITLE = "Title";
    /**
     * Key strings shared by toJson and parseJson, so a payload written by one reads back in the
     * other.
     */
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_DEVICE_MODEL = "DeviceModel";
    private static final String KEY_DEVICE_TYPE = "DeviceType";
    private static final String KEY_DEVICE_MANUFACTURER = "DeviceManufacturer";
    private static final String KEY_DEVICE_NAME = "DeviceName";
    private static final String KEY_IP_ADDRESS = "IpAddress";
    private static final String KEY_CITY = "City";
    private static final String KEY_REGION = "Region";
    private static final String KEY_COUNTRY = "Country";
    private static final String KEY_AFW_MODE = "AfwMode";
    private static final String KEY_MESSAGE = "Message";
    private static final String KEY_ALLOW_USER_UNENROLL = "AllowUserToUnenroll";

    private String title;
    private String deviceId;
    private String deviceModel;
    private String deviceType;
    private String deviceManufacturer;
    private String deviceName;
    private String ipAddress;
    private String city;
    private String region;
    private String country;
    private String afwMode;
    private boolean allowUserToUnenroll;

    /**
     * Only forwards to BaseNotification; this constructor sets none of the device fields itself.
     */
    public DeviceNotificationPayload(String typeId, String commandId, String commandName) throws JSONException, ParseException {
        super(typeId, commandId, commandName);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes every field, including the inherited message, under the same keys parseJson
        // reads.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TITLE, title);
        jsonObject.put(KEY_DEVICE_ID, deviceId);
        jsonObject.put(KEY_DEVICE_MODEL, deviceModel);
        jsonObject.put(KEY_DEVICE_TYPE, deviceType);
        jsonObject.put(KEY_DEVICE_MANUFACTURER, deviceManufacturer);
        jsonObject.put(KEY_DEVICE_NAME, deviceName);
        jsonObject.put(KEY_IP_ADDRESS, ipAddress);
        jsonObject.put(KEY_CITY, city);
        jsonObject.put(KEY_REGION, region);
        jsonObject.put(KEY_COUNTRY, country);
        jsonObject.put(KEY_AFW_MODE, afwMode);
        jsonObject.put(KEY_MESSAGE, message);
        jsonObject.put(KEY_ALLOW_USER_UNENROLL, allowUserToUnenroll);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        title = json.optString(KEY_TITLE);
        // DeviceId is the one required key: getString throws JSONException when it is missing,
        // while the other strings default to empty.
        deviceId = json.getString(KEY_DEVICE_ID);
        deviceModel = json.optString(KEY_DEVICE_MODEL);
        deviceType = json.optString(KEY_DEVICE_TYPE);
        deviceManufacturer = json.optString(KEY_DEVICE_MANUFACTURER);
        deviceName = json.optString(KEY_DEVICE_NAME);
        ipAddress = json.optString(KEY_IP_ADDRESS);
        city = json.optString(KEY_CITY);
        region = json.optString(KEY_REGION);
        country = json.optString(KEY_COUNTRY);
        // A missing AfwMode becomes Unknown, which isDeviceOwner reports as false.
        afwMode = json.optString(KEY_AFW_MODE, "Unknown");
        message = json.optString(KEY_MESSAGE);
        // A missing flag defaults to true, allowing unenrollment.
        allowUserToUnenroll = json.optBoolean(KEY_ALLOW_USER_UNENROLL, true);
    }

    public DeviceNotificationPayload(BaseOperation commandPayload) throws JSONException, ParseException {
        super(commandPayload);
    }

    public DeviceNotificationPayload(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base data goes first; the parcel constructor reads the same eleven strings and one byte
        // in this order, so an added field must go at the same place in both.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceModel);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceManufacturer);
        dest.writeString(this.deviceName);
        dest.writeString(this.ipAddress);
        dest.writeString(this.city);
        dest.writeString(this.region);
        dest.writeString(this.country);
        dest.writeString(this.afwMode);
        // The boolean goes as a byte, 1 for true and 0 for false; reading treats any nonzero byte
        // as true.
        dest.writeByte((byte) (this.allowUserToUnenroll ? 1 : 0));
    }

    /**
     * Protected and reached through CREATOR; must mirror writeToParcel field for field.
     */
    protected DeviceNotificationPayload(Parcel in) {
        super(in);
        this.title = in.readString();
        this.deviceId = in.readString();
        this.deviceModel = in.readString();
        this.deviceType = in.readString();
        this.deviceManufacturer = in.readString();
        this.deviceName = in.readString();
        this.ipAddress = in.readString();
        this.city = in.readString();
        this.region = in.readString();
        this.country = in.readString();
        this.afwMode = in.readString();
        this.allowUserToUnenroll = in.readByte() != 0;
    }

    public boolean isAllowUserToUnenroll() {
        return allowUserToUnenroll;
    }
}
