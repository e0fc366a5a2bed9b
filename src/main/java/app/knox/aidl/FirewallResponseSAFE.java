package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.net.firewall.FirewallResponse;

import org.apache.commons.lang3.EnumUtils;

public class FirewallResponseSAFE implements Parcelable {
  public static final Parcelable.Creator<FirewallResponseSAFE> CREATOR = new Parcelable.Creator<FirewallResponseSAFE>() {
      public FirewallResponseSAFE createFromParcel(Parcel param1Parcel) {
        return new FirewallResponseSAFE(param1Parcel);
      }
      
      public FirewallResponseSAFE[] newArray(int param1Int) {
        return new FirewallResponseSAFE[param1Int];
      }
    };
  
  private FirewallResponse.ErrorCode errorCode;
  
  private String message;
  
  private FirewallResponse.Result result;
  
  public FirewallResponseSAFE(FirewallResponse paramFirewallResponse) {
    this.errorCode = paramFirewallResponse.getErrorCode();
    this.result = paramFirewallResponse.getResult();
    this.message = paramFirewallResponse.getMessage();
  }
  
  public FirewallResponseSAFE(Parcel paramParcel) {
    // enums travel by name; an unknown or null name yields null
    this.errorCode = EnumUtils.getEnum(FirewallResponse.ErrorCode.class, paramParcel.readString());
    this.result = EnumUtils.getEnum(FirewallResponse.Result.class, paramParcel.readString());
    this.message = paramParcel.readString();
  }
  
  public int describeContents() {
    return 0;
  }
  
  public FirewallResponse.Result getResult() {
    return this.result;
  }
  
  public String toString() {
    return "FirewallResponseSAFE{errorCode=" + this.errorCode + ", result=" + this.result + ", message='" + this.message + '\'' + '}';
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    FirewallResponse.ErrorCode errorCode = this.errorCode;
    paramParcel.writeString(errorCode == null ? null : errorCode.name());
    FirewallResponse.Result result = this.result;
    paramParcel.writeString(result != null ? result.name() : null);
    paramParcel.writeString(this.message);
  }
}
