/*
 * Carries profile fields and string extras across a Parcel. Writing goes through writeToParcel,
 * but only the base fields are read in readFromParcel; the remaining fields are read in the Parcel
 * constructor, in the same order they are written.
 */
package app.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable profile record with string extras.
 */
public class ProfileRecord extends BaseParcelable {
    private int status;
    private String label;
    private String detail;
    private String owner;
    private String region;
    private String category;
    private String source;
    private Date createdAt;
    private String reference;
    private String note;
    /**
     * Starts as an empty map and is returned as-is by getExtras, so callers add entries to it
     * directly.
     */
    private Map<String, String> extras = new HashMap<>();

    public Map<String, String> getExtras() {
        return extras;
    }
    public Date getCreatedAt() {
        return createdAt;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }
    public void setNote(String note) {
        this.note = note;
    }
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setRegion(String region) {
        this.region = region;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.status);
        dest.writeString(this.label);
        dest.writeString(this.detail);
        dest.writeString(this.owner);
        dest.writeString(this.region);
        dest.writeString(this.category);
        dest.writeString(this.source);
        // A null date is written as 0 and read back as new Date(0), so null does not survive the
        // round trip.
        dest.writeLong(this.createdAt == null ? 0 : this.createdAt.getTime());
        dest.writeString(this.reference);
        dest.writeString(this.note);
        // Always written, even for a null map, so the reader can rely on a bundle being present.
        Bundle extrasBundle = new Bundle();
        if (this.extras != null) {
            for (String currentKey : this.extras.keySet()) {
                extrasBundle.putString(currentKey, extras.get(currentKey));
            }
        }
        dest.writeBundle(extrasBundle);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads only version and name; the profile fields are left to the constructor.
        super.readFromParcel(in);
    }

    public ProfileRecord() {
    }

    /**
     * Every read must stay in the same order as writeToParcel, or later fields shift.
     */
    public ProfileRecord(Parcel in) {
        this.readFromParcel(in);
        this.status = in.readInt();
        this.label = in.readString();
        this.detail = in.readString();
        this.owner = in.readString();
        this.region = in.readString();
        this.category = in.readString();
        this.source = in.readString();
        this.createdAt = new Date(in.readLong());
        this.reference = in.readString();
        this.note = in.readString();
        // Rebuilt on each read, so the map is never null after unparceling.
        this.extras = new HashMap<>();
        Bundle extrasBundle = in.readBundle();
        for (String currentKey : extrasBundle.keySet()) {
            this.extras.put(currentKey, extrasBundle.getString(currentKey));
        }
    }

    public static final Parcelable.Creator<ProfileRecord> CREATOR = new Parcelable.Creator<ProfileRecord>() {
        @Override
        public ProfileRecord createFromParcel(Parcel source) {
            return new ProfileRecord(source);
        }

        @Override
        public ProfileRecord[] newArray(int size) {
            return new ProfileRecord[size];
        }
    };
}
