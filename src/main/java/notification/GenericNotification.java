/*
 * Generic notification payload that adds a notification id, texts, location, an expiry string and
 * a list of NotificationItem entries to BaseNotification. parseJson reads these from JSON, turning
 * each Items entry into a NotificationItem with unknown type names replaced by defaults. toJson
 * writes them back under the same keys, and writeToParcel and the parcel constructor copy the same
 * fields in matching order after the base data. Callers look up items by identifier and read the
 * expiry as milliseconds through the base parseDate.
 */
package notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import notification.NotificationItem.ButtonType;
import notification.NotificationItem.ConfirmationDialogType;
import notification.NotificationItem.ItemType;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

public class GenericNotification extends BaseNotification {
    public static final Parcelable.Creator<GenericNotification> CREATOR = new Parcelable.Creator<GenericNotification>() {
        @Override
        public GenericNotification createFromParcel(Parcel source) {
            return new GenericNotification(source);
        }

        @Override
        public GenericNotification[] newArray(int size) {
            return new GenericNotification[size];
        }
    };

    public GenericNotification(String typeId, String commandId, String commandName) throws JSONException, ParseException {
        super(typeId, commandId, commandName);
    }

    /**
     * Unlike optString, gives null rather than an empty string when the key is absent or holds
     * JSON null, so unset texts stay null after parsing.
     */
    private String optStringOrNull(JSONObject jo, String name) {
        return jo.isNull(name) ? null : jo.optString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Names are matched case-sensitively: Button gives Button, while button, the empty string from
     * a missing key or any other text gives Unknown.
     */
    private ItemType parseItemType(String name) {
        if (EnumUtils.isValidEnum(ItemType.class, name)) {
            return EnumUtils.getEnum(ItemType.class, name);
        }
        return ItemType.Unknown;
    }

    /**
     * Same rule with Default as the fallback; for example Ok maps to Ok and OK to Default.
     */
    private ButtonType parseButtonType(String name) {
        if (EnumUtils.isValidEnum(ButtonType.class, name)) {
            return EnumUtils.getEnum(ButtonType.class, name);
        }
        return ButtonType.Default;
    }

    /**
     * Same rule with None as the fallback.
     */
    private ConfirmationDialogType parseConfirmationType(String name) {
        if (EnumUtils.isValidEnum(ConfirmationDialogType.class, name)) {
            return EnumUtils.getEnum(ConfirmationDialogType.class, name);
        }
        return ConfirmationDialogType.None;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummaryText() {
        return summaryText;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Null strings are left out of the object, since put with a null value removes the key.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_NOTIFICATION_ID, notificationId);
        jsonObject.put(KEY_SUMMARY_TEXT, summaryText);
        jsonObject.put(KEY_SUBTITLE, subtitle);
        jsonObject.put(KEY_LOCATION, location);
        jsonObject.put(KEY_EXPIRES, expires);
        jsonObject.put(KEY_FULL_TEXT, fullText);
        // Items are always written as an array, empty when the list is null, so a payload parsed
        // without Items gains an empty array on output.
        JSONArray itemsJson = new JSONArray();
        if (items != null) {
            for (int index = 0; index < items.size(); index++) {
                itemsJson.put(items.get(index).toJson());
            }
        }
        jsonObject.put(KEY_ITEMS, itemsJson);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws JSONException {
        notificationId = optStringOrNull(jsonObject, KEY_NOTIFICATION_ID);
        summaryText = optStringOrNull(jsonObject, KEY_SUMMARY_TEXT);
        subtitle = optStringOrNull(jsonObject, KEY_SUBTITLE);
        location = optStringOrNull(jsonObject, KEY_LOCATION);
        expires = optStringOrNull(jsonObject, KEY_EXPIRES);
        fullText = optStringOrNull(jsonObject, KEY_FULL_TEXT);

        // Without an Items array, items is left as it was; each entry must be a JSON object or
        // getJSONObject throws.
        JSONArray itemsJson = jsonObject.optJSONArray(KEY_ITEMS);
        if (itemsJson != null) {
            items = new ArrayList<>(itemsJson.length());
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject notificationItem = itemsJson.getJSONObject(i);
                // ExtData is passed as text: optString gives the JSON text of a nested object, and
                // an empty or null value leaves the item without a confirmation dialog.
                final NotificationItem notificationItemByIndex = new NotificationItem(
                        parseItemType(notificationItem.optString(KEY_NOTIFICATION_ITEM_TYPE)),
                        parseButtonType(notificationItem.optString(KEY_NOTIFICATION_BUTTON_TYPE)),
                        parseConfirmationType(notificationItem.optString(KEY_NOTIFICATION_CONFIRMATION_DIALOG_TYPE)),
                        notificationItem.optString(KEY_NOTIFICATION_IDENTIFIER),
                        notificationItem.optString(KEY_NOTIFICATION_TEXT),
                        notificationItem.optString(KEY_NOTIFICATION_TEXT_COLOR),
                        notificationItem.optString(KEY_NOTIFICATION_BACKGROUND_COLOR),
                        notificationItem.optString(KEY_NOTIFICATION_EXT_DATA));
                items.add(notificationItemByIndex);
            }
        }
    }

    /**
     * Returns the first item whose identifier matches ignoring case, or null; two null identifiers
     * also count as a match.
     */
    public NotificationItem findItemByIdentifier(String name) {
        for (NotificationItem item : items) {
            if (StringUtils.equalsIgnoreCase(item.getIdentifier(), name)) {
                return item;
            }
        }
        return null;
    }

    public List<NotificationItem> getItems() {
        return items;
    }

    /**
     * Returns 0 when expires is null, empty or whitespace, and also when parseDate rejects it,
     * after logging the error.
     */
    public long getExpiresInMillis() {
        if (StringUtils.isNoneBlank(this.expires)) {
            try {
                return parseDate(this.expires);
            } catch (ParseException e) {
                LogUtil.errorWithCause(logTag, "getExpiredDateInMills", e);
            }
        }
        return 0;
    }

    /**
     * Reads the same six strings and item list in the order writeToParcel writes them.
     */
    protected GenericNotification(Parcel in) {
        super(in);
        this.notificationId = in.readString();
        this.summaryText = in.readString();
        this.subtitle = in.readString();
        this.location = in.readString();
        this.expires = in.readString();
        this.fullText = in.readString();
        this.items = in.createTypedArrayList(NotificationItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.notificationId);
        dest.writeString(this.summaryText);
        dest.writeString(this.subtitle);
        dest.writeString(this.location);
        dest.writeString(this.expires);
        dest.writeString(this.fullText);
        // Written as a typed list; a null list comes back as null through createTypedArrayList.
        dest.writeTypedList(this.items);
    }

    public String getFullText() {
        return fullText;
    }

    public String getLocation() {
        return location;
    }

    public GenericNotification(BaseOperation commandPayload) throws JSONException, ParseException {
        super(commandPayload);
    }

    public GenericNotification(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    /* JSON KEYS */
    private static final String KEY_NOTIFICATION_ID = "NotificationId";
    /**
     * The item keys must match NotificationItem's own key strings, since its toJson output is read
     * back here.
     */
    private static final String KEY_SUMMARY_TEXT = "SummaryText";
    private static final String KEY_SUBTITLE = "Subtitle";
    private static final String KEY_LOCATION = "Location";
    private static final String KEY_EXPIRES = "Expires";
    private static final String KEY_FULL_TEXT = "FullText";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_NOTIFICATION_IDENTIFIER = "Identifier";
    private static final String KEY_NOTIFICATION_ITEM_TYPE = "Type";
    private static final String KEY_NOTIFICATION_BUTTON_TYPE = "ButtonType";
    private static final String KEY_NOTIFICATION_CONFIRMATION_DIALOG_TYPE = "ConfirmationDialogType";
    private static final String KEY_NOTIFICATION_TEXT = "Text";
    private static final String KEY_NOTIFICATION_TEXT_COLOR = "TextColor";
    private static final String KEY_NOTIFICATION_BACKGROUND_COLOR = "BackgroundColor";
    private static final String KEY_NOTIFICATION_EXT_DATA = "ExtData";

    private String notificationId;
    private String summaryText;
    private String subtitle;
    private String location;
    private String expires;
    private String fullText;
    private List<NotificationItem> items;

    public static final String logTag = "d";
}
