/*
 * Parcelable base that writes version then name. Subclasses extend writeToParcel and
 * readFromParcel by calling super first, so base fields always lead the parcel and the read order
 * must mirror the write order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base parcelable model carrying a version and a name.
 */
public class BaseParcelable implements Parcelable {
    protected int version;
    protected String name;

    public int getVersion() {
        return version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeString(this.name);
    }

    /**
     * Called from the Parcel constructor, so a subclass override runs there through virtual
     * dispatch.
     */
    protected void readFromParcel(Parcel in) {
        this.version = in.readInt();
        this.name = in.readString();
    }


    public BaseParcelable() {
    }

    public BaseParcelable(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Yields only BaseParcelable instances; subclass parcels must be read with the subclass
     * CREATOR to get their extra fields.
     */
    public static final Parcelable.Creator<BaseParcelable> CREATOR = new Parcelable.Creator<BaseParcelable>() {
        @Override
        public BaseParcelable createFromParcel(Parcel source) {
            return new BaseParcelable(source);
        }

        @Override
        public BaseParcelable[] newArray(int size) {
            return new BaseParcelable[size];
        }
    };
}
