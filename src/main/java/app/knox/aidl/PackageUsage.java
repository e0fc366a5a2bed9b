/*
 * Base Parcelable for a package name and a double usage value, written as a string then a double
 * and read back in that order. AppUsageStats appends its own fields after these, so changing this
 * layout shifts the subclass data as well.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageUsage
  implements Parcelable
{
  public static final Parcelable.Creator<PackageUsage> CREATOR = new Parcelable.Creator<PackageUsage>()
  {
    public PackageUsage createFromParcel(Parcel in)
    {
      return new PackageUsage(in);
    }
    
    public PackageUsage[] newArray(int size)
    {
      return new PackageUsage[size];
    }
  };
  public String packageName;
  public double usage;
  
  public PackageUsage() {}
  
  private void readFromParcel(Parcel in)
  {
    this.packageName = in.readString();
    this.usage = in.readDouble();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    // %f prints six decimals, so a usage of 0.5 shows as mUsage=0.500000.
    return String.format("mPackageName=%s mUsage=%f", new Object[] { this.packageName, Double.valueOf(this.usage) });
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.packageName);
    dest.writeDouble(this.usage);
  }
  
  public PackageUsage(Parcel in)
  {
    readFromParcel(in);
  }
}
