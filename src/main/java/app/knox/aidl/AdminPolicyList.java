/*
 * Serializes a name plus a typed list of CertificateHolder objects. writeToParcel writes the name,
 * then the list with writeTypedList, and readFromParcel reads them back in the same order,
 * rebuilding each element through CertificateHolder.CREATOR.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdminPolicyList
  implements Parcelable
{
  public static final Parcelable.Creator<AdminPolicyList> CREATOR = new Parcelable.Creator<AdminPolicyList>()
  {
    public AdminPolicyList createFromParcel(Parcel in)
    {
      return new AdminPolicyList(in);
    }
    
    public AdminPolicyList[] newArray(int size)
    {
      return new AdminPolicyList[size];
    }
  };
  public String name;
  public List<CertificateHolder> policies;
  
  public AdminPolicyList(Parcel in)
  {
    readFromParcel(in);
  }
  
  private void readFromParcel(Parcel in)
  {
    this.name = in.readString();
    // readTypedList fills a list it is given rather than returning one, so a list must exist
    // first.
    if (this.policies == null) {
      this.policies = new ArrayList();
    }
    in.readTypedList(this.policies, CertificateHolder.CREATOR);
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.name);
    dest.writeTypedList(this.policies);
  }
  
  public AdminPolicyList() {}
}
