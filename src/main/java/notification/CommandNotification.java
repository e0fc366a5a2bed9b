/*
 * Represents a notification about a command, holding its id and type from the content keys
 * CommandId and CommandType. It is built either from a received operation, whose content the base
 * constructor passes to parseJson, or from a parcel, where the two fields follow the base fields
 * in the order writeToParcel writes them.
 */
package notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandNotification extends BaseNotification
{
    private String commandId;

    private String commandType;

    public CommandNotification(BaseOperation command)
            throws JSONException, ParseException
    {
        super(command);
    }

    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        // Writes the same two keys that parseJson reads, so the content stays in the form this
        // class can parse.
        JSONObject json = new JSONObject();
        json.put("CommandId", commandId);
        json.put("CommandType", commandType);
        return json;
    }

    @Override
    protected void parseJson(JSONObject json)
            throws JSONException
    {
        // optString gives an empty string for a missing key, so neither field is null after
        // parsing.
        commandId = json.optString("CommandId");
        commandType = json.optString("CommandType");
    }

    public String getCommandId()
    {
        return commandId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(commandId);
        dest.writeString(commandType);
    }

    protected CommandNotification(Parcel in)
    {
        super(in);
        this.commandId = in.readString();
        this.commandType = in.readString();
    }

    public static final Parcelable.Creator<CommandNotification> CREATOR = new Parcelable.Creator<CommandNotification>()
    {
        @Override
        public CommandNotification createFromParcel(Parcel source)
        {
            return new CommandNotification(source);
        }

        @Override
        public CommandNotification[] newArray(int size)
        {
            return new CommandNotification[size];
        }
    };
}
