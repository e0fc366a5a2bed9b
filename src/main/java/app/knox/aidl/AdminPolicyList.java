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
    public AdminPolicyList createFromParcel(Parcel paramAnonymousParcel)
    {
      return new AdminPolicyList(paramAnonymousParcel);
    }
    
    public AdminPolicyList[] newArray(int paramAnonymousInt)
    {
      return new AdminPolicyList[paramAnonymousInt];
    }
  };
  public String name;
  public List<CertificateHolder> policies;
  
  public AdminPolicyList(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
  
  private void readFromParcel(Parcel paramParcel)
  {
    this.name = paramParcel.readString();
    if (this.policies == null) {
      this.policies = new ArrayList();
    }
    paramParcel.readTypedList(this.policies, CertificateHolder.CREATOR);
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeString(this.name);
    paramParcel.writeTypedList(this.policies);
  }
  
  public AdminPolicyList() {}
}
