package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;

import java.util.List;

public class DomainFilter implements Parcelable {
  public static final Parcelable.Creator<DomainFilter> CREATOR = new Parcelable.Creator<DomainFilter>() {
    public DomainFilter createFromParcel(Parcel in) {
      return new DomainFilter(in);
    }
    
    public DomainFilter[] newArray(int size) {
      return new DomainFilter[size];
    }
  };
  
  private List<String> allowDomains;
  
  private List<String> denyDomains;
  
  private String packageName;
  
  public DomainFilter(String packageName, List<String> denyDomains, List<String> allowDomains) {
    this.packageName = packageName;
    this.denyDomains = denyDomains;
    this.allowDomains = allowDomains;
  }
  
  public DomainFilter(DomainFilterRule rule) {
    this(rule.getApplication().getPackageName(), rule.getDenyDomains(), rule.getAllowDomains());
  }
  
  public DomainFilter(Parcel in) {
    // Java evaluates arguments left to right, so the reads run name, deny, allow; a list written
    // as null is returned by createStringArrayList as null.
    this(in.readString(), in.createStringArrayList(), in.createStringArrayList());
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
  
  public String getPackageName() {
    return this.packageName;
  }
  
  public String toString() {
    return "DomainFilterRuleSAFE{packageName='" + this.packageName + '\'' + ", denyDomainList=" + this.denyDomains + ", allowDomainList=" + this.allowDomains + '}';
  }
  
  public DomainFilterRule toDomainFilterRule() {
    // The AppIdentity gets null as its second argument, so only the package name of the original
    // identity is carried over.
    return new DomainFilterRule(new AppIdentity(this.packageName, null), this.denyDomains, this.allowDomains);
  }
  
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.packageName);
    dest.writeStringList(this.denyDomains);
    dest.writeStringList(this.allowDomains);
  }
}
