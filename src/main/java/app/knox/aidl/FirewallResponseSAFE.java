/*
 * Parcelable copy of a Knox FirewallResponse holding its error code, result and message. The two
 * enums are written as their constant names, or as null when unset, followed by the message. The
 * Parcel constructor maps each name back with EnumUtils.getEnum, so the three strings must keep
 * the same order on both sides. Only the result has a getter; the other two fields appear only in
 * toString.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.net.firewall.FirewallResponse;

import org.apache.commons.lang3.EnumUtils;

public class FirewallResponseSAFE implements Parcelable {
  public static final Parcelable.Creator<FirewallResponseSAFE> CREATOR = new Parcelable.Creator<FirewallResponseSAFE>() {
      public FirewallResponseSAFE createFromParcel(Parcel in) {
        return new FirewallResponseSAFE(in);
      }
      
      public FirewallResponseSAFE[] newArray(int size) {
        return new FirewallResponseSAFE[size];
      }
    };
  
  private FirewallResponse.ErrorCode errorCode;
  
  private String message;
  
  private FirewallResponse.Result result;
  
  /**
   * The response is dereferenced without a check, so it must be non-null.
   */
  public FirewallResponseSAFE(FirewallResponse response) {
    this.errorCode = response.getErrorCode();
    this.result = response.getResult();
    this.message = response.getMessage();
  }
  
  public FirewallResponseSAFE(Parcel in) {
    // enums travel by name; an unknown or null name yields null
    this.errorCode = EnumUtils.getEnum(FirewallResponse.ErrorCode.class, in.readString());
    this.result = EnumUtils.getEnum(FirewallResponse.Result.class, in.readString());
    this.message = in.readString();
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
  
  public void writeToParcel(Parcel dest, int flags) {
    FirewallResponse.ErrorCode errorCode = this.errorCode;
    // Sending the name rather than the ordinal means reordering enum constants changes nothing,
    // but renaming one makes the reader get null.
    dest.writeString(errorCode == null ? null : errorCode.name());
    FirewallResponse.Result result = this.result;
    dest.writeString(result != null ? result.name() : null);
    dest.writeString(this.message);
  }
}
