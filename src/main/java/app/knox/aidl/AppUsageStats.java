package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUsageStats
  extends PackageUsage
{
  public static final Parcelable.Creator<AppUsageStats> CREATOR = new Parcelable.Creator<AppUsageStats>()
  {
    public AppUsageStats createFromParcel(Parcel paramAnonymousParcel)
    {
      return new AppUsageStats(paramAnonymousParcel);
    }
    
    public AppUsageStats[] newArray(int paramAnonymousInt)
    {
      return new AppUsageStats[paramAnonymousInt];
    }
  };
  public long lastAppUsage;
  public long lastLaunchTime;
  public int launchCountPerMonth;
  
  public AppUsageStats() {}
  
  private void readFromParcel(Parcel paramParcel)
  {
    this.lastAppUsage = paramParcel.readLong();
    this.lastLaunchTime = paramParcel.readLong();
    this.launchCountPerMonth = paramParcel.readInt();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    return String.format("%s mLastAppUsage=%d mLastLaunchTime=%d mLaunchCountPerMonth=%d", new Object[] { super.toString(), Long.valueOf(this.lastAppUsage), Long.valueOf(this.lastLaunchTime), Integer.valueOf(this.launchCountPerMonth) });
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    super.writeToParcel(paramParcel, paramInt);
    paramParcel.writeLong(this.lastAppUsage);
    paramParcel.writeLong(this.lastLaunchTime);
    paramParcel.writeInt(this.launchCountPerMonth);
  }
  
  public AppUsageStats(Parcel paramParcel)
  {
    // the base fields come first in the parcel
    super(paramParcel);
    readFromParcel(paramParcel);
  }
}
