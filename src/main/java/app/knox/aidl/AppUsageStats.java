/*
 * Extends PackageUsage with last-usage time, last-launch time and a monthly launch count.
 * writeToParcel calls the base method first and then appends two longs and an int. The Parcel
 * constructor runs the base constructor before its own readFromParcel, so both sides keep the base
 * fields at the front. toString prefixes the base text.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUsageStats
  extends PackageUsage
{
  public static final Parcelable.Creator<AppUsageStats> CREATOR = new Parcelable.Creator<AppUsageStats>()
  {
    public AppUsageStats createFromParcel(Parcel in)
    {
      return new AppUsageStats(in);
    }
    
    public AppUsageStats[] newArray(int size)
    {
      return new AppUsageStats[size];
    }
  };
  public long lastAppUsage;
  public long lastLaunchTime;
  public int launchCountPerMonth;
  
  public AppUsageStats() {}
  
  /**
   * Being private, this does not override the base readFromParcel, so the base constructor still
   * reads only the base fields.
   */
  private void readFromParcel(Parcel in)
  {
    this.lastAppUsage = in.readLong();
    this.lastLaunchTime = in.readLong();
    this.launchCountPerMonth = in.readInt();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    return String.format("%s mLastAppUsage=%d mLastLaunchTime=%d mLaunchCountPerMonth=%d", new Object[] { super.toString(), Long.valueOf(this.lastAppUsage), Long.valueOf(this.lastLaunchTime), Integer.valueOf(this.launchCountPerMonth) });
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    super.writeToParcel(dest, flags);
    dest.writeLong(this.lastAppUsage);
    dest.writeLong(this.lastLaunchTime);
    dest.writeInt(this.launchCountPerMonth);
  }
  
  public AppUsageStats(Parcel in)
  {
    // the base fields come first in the parcel
    super(in);
    readFromParcel(in);
  }
}
