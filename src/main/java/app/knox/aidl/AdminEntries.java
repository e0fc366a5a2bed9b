package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdminEntries
  implements Parcelable
{
  public static final Parcelable.Creator<AdminEntries> CREATOR = new Parcelable.Creator<AdminEntries>()
  {
    public AdminEntries createFromParcel(Parcel paramAnonymousParcel)
    {
      return new AdminEntries(paramAnonymousParcel);
    }
    
    public AdminEntries[] newArray(int paramAnonymousInt)
    {
      return new AdminEntries[paramAnonymousInt];
    }
  };
  public String adminPackageName;
  public List<String> entries;
  
  public AdminEntries() {}
  
  private void readFromParcel(Parcel paramParcel)
  {
    this.adminPackageName = paramParcel.readString();
    // a flag byte tells whether the list follows
    boolean bool;
    if (paramParcel.readByte() == 1) {
      bool = true;
    } else {
      bool = false;
    }    
    if (bool)
    {
      this.entries = new ArrayList();
      paramParcel.readStringList(this.entries);
    }
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    String str = String.format("adminPackageName=%s ", new Object[] { this.adminPackageName });
    if (this.entries != null) {
      return str + this.entries.toString();
    }
    return str + "entries=null";
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeString(this.adminPackageName);
    if (this.entries != null)
    {
      paramParcel.writeByte((byte) 1);
      paramParcel.writeStringList(this.entries);
    }
    else
    {
      paramParcel.writeByte((byte) 0);
    }
  }
  
  public AdminEntries(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
}
