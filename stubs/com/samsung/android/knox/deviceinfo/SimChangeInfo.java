/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.deviceinfo.SimChangeInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable, as the SIM change broadcast carries it as an extra. */
public class SimChangeInfo implements Parcelable {
    public int changeOperation;

    public static final Creator<SimChangeInfo> CREATOR = new Creator<SimChangeInfo>() {
        @Override
        public SimChangeInfo createFromParcel(Parcel in) {
            SimChangeInfo info = new SimChangeInfo();
            info.changeOperation = in.readInt();
            return info;
        }

        @Override
        public SimChangeInfo[] newArray(int size) {
            return new SimChangeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeOperation);
    }
}
