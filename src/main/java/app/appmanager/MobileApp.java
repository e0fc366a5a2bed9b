/*
 * Parcelable record of one managed mobile app, adding install and version fields to AppRecord.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * the parcel is read back purely by position.
 */
package app.appmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class MobileApp extends AppRecord implements Parcelable {

    public String label;
    public boolean required;
    public int type;
    public int status;
    public String packageName;
    public int versionCode;
    public String versionName;
    public int installTarget;
    public long updateTime;
    public long size;
    public String url2;
    public String description2;
    public boolean enabled;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both use rowKey only, so two records with the same row key but
        // different fields are equal.
        if (o != null && o instanceof MobileApp) {
            return this.rowKey.equals(((MobileApp) o).rowKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.rowKey.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout; a new field must be added at the same position in
        // MobileApp(Parcel).
        dest.writeString(rowKey);
        dest.writeString(icon);
        dest.writeString(description);
        dest.writeString(packageVersion);
        dest.writeString(label);
        // Booleans are written as 1 or 0 and read back as true only for 1.
        dest.writeInt(required ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(installTarget);
        dest.writeLong(updateTime);
        dest.writeLong(size);
        dest.writeString(displayName);
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(url2);
        dest.writeString(description2);
        dest.writeInt(enabled ? 1 : 0);
    }

    /**
     * CREATOR is the static field the Parcelable machinery looks up to rebuild instances from a
     * parcel.
     */
    public static final Parcelable.Creator<MobileApp> CREATOR =
            new Parcelable.Creator<MobileApp>() {

                @Override
                public MobileApp createFromParcel(Parcel source) {
                    return new MobileApp(source);
                }

                @Override
                public MobileApp[] newArray(int size) {
                    return new MobileApp[size];
                }
            };
  
    public MobileApp() {
    }
    
    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    MobileApp(Parcel parcel) {
        this.rowKey = parcel.readString();
        icon = parcel.readString();
        description = parcel.readString();
        packageVersion = parcel.readString();
        label = parcel.readString();
        required = (parcel.readInt() == 1);
        type = parcel.readInt();
        status = parcel.readInt();
        packageName = parcel.readString();
        versionCode = parcel.readInt();
        versionName = parcel.readString();
        installTarget = parcel.readInt();
        updateTime = parcel.readLong();
        size = parcel.readLong();
        displayName = parcel.readString();
        secure = (parcel.readInt() == 1);
        url2 = parcel.readString();
        description2 = parcel.readString();
        enabled = (parcel.readInt() == 1);
    }
}
