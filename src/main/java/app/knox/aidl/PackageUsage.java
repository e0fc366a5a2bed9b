package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageUsage
  implements Parcelable
{
  public static final Parcelable.Creator<PackageUsage> CREATOR = new Parcelable.Creator<PackageUsage>()
  {
    public PackageUsage createFromParcel(Parcel paramAnonymousParcel)
    {
      return new PackageUsage(paramAnonymousParcel);
    }
    
    public PackageUsage[] newArray(int paramAnonymousInt)
    {
      return new PackageUsage[paramAnonymousInt];
    }
  };
  public String packageName;
  public double usage;
  
  public PackageUsage() {}
  
  private void readFromParcel(Parcel paramParcel)
  {
    this.packageName = paramParcel.readString();
    this.usage = paramParcel.readDouble();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    return String.format("mPackageName=%s mUsage=%f", new Object[] { this.packageName, Double.valueOf(this.usage) });
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeString(this.packageName);
    paramParcel.writeDouble(this.usage);
  }
  
  public PackageUsage(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
}
