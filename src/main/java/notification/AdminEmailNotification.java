/*
 * Represents a notification that carries an admin email address and a message. The base
 * constructors call parseJson, which fills both fields from the content keys AdminEmail and
 * Message. toJson writes the same keys back, so content saved through toContentValues can be read
 * again by the Cursor constructor. Parceling appends the email after the base fields; the message
 * travels in the base part.
 */
package notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminEmailNotification extends BaseNotification
{
    /**
     * Set by parseJson while the base constructor runs, so it must stay without an initializer,
     * since an initializer would run afterwards and wipe the parsed value.
     */
    private String adminEmail;

    public AdminEmailNotification(String operation, String content, String generatedDate)
            throws JSONException, ParseException
    {
        super(operation, content, generatedDate);
    }

    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("AdminEmail", adminEmail);
        json.put("Message", message);
        return json;
    }

    @Override
    protected void parseJson(JSONObject json)
            throws JSONException
    {
        adminEmail = json.optString("AdminEmail");
        message = json.optString("Message");
    }

    public String getAdminEmail()
    {
        return adminEmail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Must stay after the base fields, matching the read order in the Parcel constructor.
        dest.writeString(adminEmail);
    }

    public AdminEmailNotification(BaseOperation command)
            throws JSONException, ParseException
    {
        super(command);
    }

    public AdminEmailNotification(Cursor dbCursor)
            throws JSONException, ParseException
    {
        super(dbCursor);
    }

    public AdminEmailNotification(Parcel in)
    {
        super(in);
        adminEmail = in.readString();
    }

    public static final Parcelable.Creator<AdminEmailNotification> CREATOR = new Parcelable.Creator<AdminEmailNotification>()
    {
        @Override
        public AdminEmailNotification createFromParcel(Parcel source)
        {
            return new AdminEmailNotification(source);
        }

        @Override
        public AdminEmailNotification[] newArray(int size)
        {
            return new AdminEmailNotification[size];
        }
    };
}
