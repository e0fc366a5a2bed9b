package aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of one call between this app and the Exchange agent: a code (0 is success) and a text
 * (a message, or the XML the agent returns).
 */
public class AgentResult implements Parcelable {

    private final int code;
    private final String data;

    public AgentResult(int code, String data) {
        this.code = code;
        this.data = data;
    }

    protected AgentResult(Parcel in) {
        code = in.readInt();
        data = in.readString();
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AgentResult> CREATOR = new Creator<AgentResult>() {
        @Override
        public AgentResult createFromParcel(Parcel in) {
            return new AgentResult(in);
        }

        @Override
        public AgentResult[] newArray(int size) {
            return new AgentResult[size];
        }
    };
}
