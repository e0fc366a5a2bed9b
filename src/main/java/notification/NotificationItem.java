/*
 * One actionable entry of a notification, such as a button, holding its type, button style,
 * confirmation dialog kind, identifier, display texts and colors, and an optional
 * ConfirmationDialog. GenericNotification builds items from JSON fields through the
 * package-private constructor, and toJson turns an item back into the JSON it parses.
 * writeToParcel and the private parcel constructor let item lists cross parcels. Equality compares
 * all eight fields.
 */
package notification;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem implements Parcelable {
    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel source) {
            return new NotificationItem(source);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public ConfirmationDialogType getConfirmationDialogType() {
        return confirmationDialogType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ConfirmationDialog getExtData() {
        return extData;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof NotificationItem) {
            NotificationItem that = (NotificationItem) o;
            // Enums compare by identity and strings and extData null-safely, so two items with all
            // fields null are equal.
            equals = this.itemType == that.itemType
                    && this.buttonType == that.buttonType
                    && this.confirmationDialogType == that.confirmationDialogType
                    && StringUtils.equals(this.identifier, that.identifier)
                    && StringUtils.equals(this.text, that.text)
                    && StringUtils.equals(this.textColor, that.textColor)
                    && StringUtils.equals(this.backgroundColor, that.backgroundColor)
                    && ObjectUtils.equals(this.extData, that.extData);
        }
        return equals;
    }

    /**
     * Constant order in these enums is part of the parcel format, since writeToParcel stores
     * ordinals; the names are part of the JSON format.
     */
    public enum ItemType {Unknown, Button}

    public enum ButtonType {Default, Ok, Cancel}

    public enum ConfirmationDialogType {
        WorkFlowJobDialogCheckoutLoginGrant,
        WorkFlowJobDialogReason,
        None
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Enums are written by name, the form GenericNotification's parsers accept back.
        jsonObject.put(KEY_NOTIFICATION_ITEM_TYPE, itemType.name());
        jsonObject.put(KEY_NOTIFICATION_BUTTON_TYPE, buttonType.name());
        jsonObject.put(KEY_NOTIFICATION_CONFIRMATION_DIALOG_TYPE, confirmationDialogType.name());
        jsonObject.put(KEY_NOTIFICATION_IDENTIFIER, identifier);
        jsonObject.put(KEY_NOTIFICATION_TEXT, text);
        jsonObject.put(KEY_NOTIFICATION_TEXT_COLOR, textColor);
        jsonObject.put(KEY_NOTIFICATION_BACKGROUND_COLOR, backgroundColor);
        // ExtData is written as a nested object only when present; a missing key later parses as
        // an empty string and leaves extData null again.
        if (extData != null) {
            jsonObject.put(KEY_NOTIFICATION_EXT_DATA, extData.toJson());
        }
        return jsonObject;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums go as ordinals with -1 for null; for example ButtonType.Cancel is written as 2 and
        // a null item type as -1, and the parcel constructor indexes values() with them.
        dest.writeInt(this.itemType == null ? -1 : this.itemType.ordinal());
        dest.writeInt(this.buttonType == null ? -1 : this.buttonType.ordinal());
        dest.writeInt(this.confirmationDialogType == null ? -1 : this.confirmationDialogType.ordinal());
        dest.writeString(this.identifier);
        dest.writeString(this.text);
        dest.writeString(this.textColor);
        dest.writeString(this.backgroundColor);
        // extData may be null; readParcelable then returns null on the reading side.
        dest.writeParcelable(this.extData, flags);
    }

    /**
     * Reached from GenericNotification.parseJson, where the enum arguments are never null because
     * each parser has a fallback.
     */
    NotificationItem(ItemType itemType, ButtonType buttonType, ConfirmationDialogType confirmationDialogType, String identifier, String text, String textColor, String backgroundColor, String extDataJson) {
        this.itemType = itemType;
        this.buttonType = buttonType;
        this.confirmationDialogType = confirmationDialogType;
        this.identifier = identifier;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        // Both an empty string and the text null, which optString gives for JSON null, leave
        // extData null; anything else is handed to ConfirmationDialog.
        if (StringUtils.isNotEmpty(extDataJson) && !StringUtils.equals(extDataJson, "null")) {
            this.extData = new ConfirmationDialog(extDataJson);
        }
    }

    /**
     * Must read in writeToParcel's order; an ordinal of -1 restores null.
     */
    private NotificationItem(Parcel in) {
        int tmpItemType = in.readInt();
        this.itemType = tmpItemType == -1 ? null : ItemType.values()[tmpItemType];
        int tmpButtonType = in.readInt();
        this.buttonType = tmpButtonType == -1 ? null : ButtonType.values()[tmpButtonType];
        int tmpConfirmationDialogType = in.readInt();
        this.confirmationDialogType = tmpConfirmationDialogType == -1 ? null : ConfirmationDialogType.values()[tmpConfirmationDialogType];
        this.identifier = in.readString();
        this.text = in.readString();
        this.textColor = in.readString();
        this.backgroundColor = in.readString();
        // Uses ConfirmationDialog's class loader so the framework can instantiate that type.
        this.extData = in.readParcelable(ConfirmationDialog.class.getClassLoader());
    }

    /* JSON KEYS */
    private static final String KEY_NOTIFICATION_IDENTIFIER = "Identifier";
    /**
     * Same key strings as in GenericNotification, which parses what toJson writes.
     */
    private static final String KEY_NOTIFICATION_ITEM_TYPE = "Type";
    private static final String KEY_NOTIFICATION_BUTTON_TYPE = "ButtonType";
    private static final String KEY_NOTIFICATION_CONFIRMATION_DIALOG_TYPE = "ConfirmationDialogType";
    private static final String KEY_NOTIFICATION_TEXT = "Text";
    private static final String KEY_NOTIFICATION_TEXT_COLOR = "TextColor";
    private static final String KEY_NOTIFICATION_BACKGROUND_COLOR = "BackgroundColor";
    private static final String KEY_NOTIFICATION_EXT_DATA = "ExtData";

    private ItemType itemType;

    private ButtonType buttonType;

    private ConfirmationDialogType confirmationDialogType;

    private String identifier;

    private String text;

    private String textColor;

    private String backgroundColor;

    private ConfirmationDialog extData;
}
