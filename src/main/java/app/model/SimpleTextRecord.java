/*
 * Adds one nullable text value after the base version and name; writing and reading stay symmetric
 * through the overridden parcel methods.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record holding a single text value.
 */
public class SimpleTextRecord extends BaseParcelable {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields and read back in the same position.
        dest.writeString(this.text);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.text = in.readString();
    }

    public SimpleTextRecord() {
    }

    public SimpleTextRecord(Parcel in) {
        // The override runs here, so the base fields are read first, then the text.
        this.readFromParcel(in);
    }

    public static final Parcelable.Creator<SimpleTextRecord> CREATOR = new Parcelable.Creator<SimpleTextRecord>() {
        @Override
        public SimpleTextRecord createFromParcel(Parcel source) {
            return new SimpleTextRecord(source);
        }

        @Override
        public SimpleTextRecord[] newArray(int size) {
            return new SimpleTextRecord[size];
        }
    };
}
