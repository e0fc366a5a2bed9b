package aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration of this app with the Exchange agent: sent as the request (registrationStatus 0)
 * and handed back by the agent with its result (registrationStatus 1 passed, message).
 */
public class ExchangeRegistrationResult implements Parcelable {

    public String agentPackage;
    public String agentServiceClass;
    public String clientPackage;
    public String clientServiceClass;
    public String clientName;
    public int registrationStatus;
    public String message;

    public ExchangeRegistrationResult() {
    }

    protected ExchangeRegistrationResult(Parcel in) {
        agentPackage = in.readString();
        agentServiceClass = in.readString();
        clientPackage = in.readString();
        clientServiceClass = in.readString();
        clientName = in.readString();
        registrationStatus = in.readInt();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agentPackage);
        dest.writeString(agentServiceClass);
        dest.writeString(clientPackage);
        dest.writeString(clientServiceClass);
        dest.writeString(clientName);
        dest.writeInt(registrationStatus);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "agentPackage=" + agentPackage + ", agentServiceClass=" + agentServiceClass
                + ", clientPackage=" + clientPackage + ", clientServiceClass=" + clientServiceClass
                + ", clientName=" + clientName + ", registrationStatus=" + registrationStatus
                + ", message=" + message;
    }

    public static final Creator<ExchangeRegistrationResult> CREATOR = new Creator<ExchangeRegistrationResult>() {
        @Override
        public ExchangeRegistrationResult createFromParcel(Parcel in) {
            return new ExchangeRegistrationResult(in);
        }

        @Override
        public ExchangeRegistrationResult[] newArray(int size) {
            return new ExchangeRegistrationResult[size];
        }
    };
}
