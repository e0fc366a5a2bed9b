package notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Adds nothing to BaseNotification. CREATOR exists so unparceling rebuilds a MessagePayload rather
 * than the base type.
 */
public class MessagePayload  extends BaseNotification {
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel source) {
            return new MessagePayload(source);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new MessagePayload[size];
        }
    };

    public MessagePayload(Parcel in) {
        super(in);
    }

    public MessagePayload(String typeId, String commandId, String commandName) throws JSONException, ParseException {
        super(typeId, commandId, commandName);
    }

    public MessagePayload(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }
}
