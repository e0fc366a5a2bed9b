/*
 * Notification payload type that keeps all its data in BaseNotification and only passes each
 * constructor argument (parcel, type and command ids, database cursor) to the matching base
 * constructor.
 */
package notification;

import android.database.Cursor;
import android.os.Parcel;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Adds nothing to BaseNotification. CREATOR exists so unparceling yields an AlertPayload rather than
 * the base type.
 */
public class AlertPayload extends BaseNotification {
    public static final Creator<AlertPayload> CREATOR = new Creator<AlertPayload>() {
        @Override
        public AlertPayload createFromParcel(Parcel in) {
            return new AlertPayload(in);
        }

        @Override
        public AlertPayload[] newArray(int size) {
            return new AlertPayload[size];
        }
    };

    /**
     * Public so CREATOR can rebuild from a parcel; no fields of its own are read.
     */
    public AlertPayload(Parcel in) {
        super(in);
    }

    public AlertPayload(String typeId, String commandId, String commandName) throws JSONException, ParseException {
        super(typeId, commandId, commandName);
    }

    public AlertPayload(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }
}
