package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;

import java.util.List;

public class DomainFilter implements Parcelable {
  public static final Parcelable.Creator<DomainFilter> CREATOR = new Parcelable.Creator<DomainFilter>() {
    public DomainFilter createFromParcel(Parcel param1Parcel) {
      return new DomainFilter(param1Parcel);
    }
    
    public DomainFilter[] newArray(int param1Int) {
      return new DomainFilter[param1Int];
    }
  };
  
  private List<String> allowDomains;
  
  private List<String> denyDomains;
  
  private String packageName;
  
  public DomainFilter(String paramString, List<String> paramList1, List<String> paramList2) {
    this.packageName = paramString;
    this.denyDomains = paramList1;
    this.allowDomains = paramList2;
  }
  
  public DomainFilter(DomainFilterRule paramDomainFilterRule) {
    this(paramDomainFilterRule.getApplication().getPackageName(), paramDomainFilterRule.getDenyDomains(), paramDomainFilterRule.getAllowDomains());
  }
  
  public DomainFilter(Parcel paramParcel) {
    this(paramParcel.readString(), paramParcel.createStringArrayList(), paramParcel.createStringArrayList());
  }
  
  public int describeContents() {
    return 0;
  }
  
  public List<String> getAllowDomains() {
    return this.allowDomains;
  }
  
  public List<String> getDenyDomains() {
    return this.denyDomains;
  }
  
  public String getPackageName2() {
    return this.packageName;
  }
  
  public String toString() {
    return "DomainFilterRuleSAFE{packageName='" + this.packageName + '\'' + ", denyDomainList=" + this.denyDomains + ", allowDomainList=" + this.allowDomains + '}';
  }
  
  public DomainFilterRule toDomainFilterRule() {
    return new DomainFilterRule(new AppIdentity(this.packageName, null), this.denyDomains, this.allowDomains);
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    paramParcel.writeString(this.packageName);
    paramParcel.writeStringList(this.denyDomains);
    paramParcel.writeStringList(this.allowDomains);
  }
}
