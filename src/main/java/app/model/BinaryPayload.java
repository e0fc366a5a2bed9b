/*
 * Adds an optional byte array after the base fields, preceded by a length marker so that null
 * survives the round trip.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class defines a model for any payload
 */
public class BinaryPayload extends BaseParcelable {

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null array is written as -1 with no array. Example: three bytes write 3 and then the
        // array, which Parcel prefixes with its own length again.
        if (this.data != null) {
            dest.writeInt(this.data.length);
            dest.writeByteArray(this.data);
        } else {
            dest.writeInt(-1);
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        int length = in.readInt();
        // readByteArray needs an array of exactly the stored length, so the marker sizes it; any
        // negative marker restores null.
        if (length >= 0) {
            this.data = new byte[length];
            in.readByteArray(this.data);
        } else {
            this.data = null;
        }
    }

    public BinaryPayload() {
    }

    public BinaryPayload(Parcel in) {
        this.readFromParcel(in);

    }

    public static final Parcelable.Creator<BinaryPayload> CREATOR = new Parcelable.Creator<BinaryPayload>() {
        @Override
        public BinaryPayload createFromParcel(Parcel source) {
            return new BinaryPayload(source);
        }

        @Override
        public BinaryPayload[] newArray(int size) {
            return new BinaryPayload[size];
        }
    };
}
