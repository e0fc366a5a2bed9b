/*
 * Carries an admin package name and an optional list of string entries across a Parcel.
 * writeToParcel sends the name, then a flag byte that is 1 when the list is non-null and 0
 * otherwise, then the list only when flagged. The Parcel constructor reads in that same order, so
 * a null list comes back as null rather than empty.
 */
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
    public AdminEntries createFromParcel(Parcel in)
    {
      return new AdminEntries(in);
    }
    
    public AdminEntries[] newArray(int size)
    {
      return new AdminEntries[size];
    }
  };
  public String adminPackageName;
  public List<String> entries;
  
  /**
   * Leaves both fields null; writeToParcel accepts that, sending a null string and a 0 flag.
   */
  public AdminEntries() {}
  
  private void readFromParcel(Parcel in)
  {
    this.adminPackageName = in.readString();
    // a flag byte tells whether the list follows
    boolean hasEntries;
    // Only the value 1 means a list follows; any other byte leaves entries null.
    if (in.readByte() == 1) {
      hasEntries = true;
    } else {
      hasEntries = false;
    }    
    if (hasEntries)
    {
      this.entries = new ArrayList();
      in.readStringList(this.entries);
    }
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    String prefix = String.format("adminPackageName=%s ", new Object[] { this.adminPackageName });
    if (this.entries != null) {
      return prefix + this.entries.toString();
    }
    return prefix + "entries=null";
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.adminPackageName);
    if (this.entries != null)
    {
      dest.writeByte((byte) 1);
      dest.writeStringList(this.entries);
    }
    else
    {
      dest.writeByte((byte) 0);
    }
  }
  
  public AdminEntries(Parcel in)
  {
    readFromParcel(in);
  }
}
