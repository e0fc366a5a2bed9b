/*
 * Adds a token string and a long expiry after the base fields, written and read in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model holding a token and its expiry.
 */
public class TokenRecord extends BaseParcelable {
    private String token;
    private long expiry;

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.token);
        // The expiry follows the token; swapping these writes without swapping the reads would
        // misread both.
        dest.writeLong(this.expiry);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.token = in.readString();
        this.expiry = in.readLong();
    }

    public TokenRecord() {
    }

    public TokenRecord(Parcel in) {
        // Reads the base fields, then token, then expiry.
        this.readFromParcel(in);
    }

    public static final Parcelable.Creator<TokenRecord> CREATOR = new Parcelable.Creator<TokenRecord>() {
        @Override
        public TokenRecord createFromParcel(Parcel source) {
            return new TokenRecord(source);
        }

        @Override
        public TokenRecord[] newArray(int size) {
            return new TokenRecord[size];
        }
    };
}
