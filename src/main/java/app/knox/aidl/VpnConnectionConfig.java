/*
 * Mirrors a VPN connection profile as public fields that are flattened into a Parcel one by one.
 * The parcel holds no field names, so writeToParcel and readFromParcel must visit the fields in
 * the same order with the same widths. Booleans travel as bytes, the cert hash as a
 * length-prefixed byte array, and the route list behind a presence byte. Both directions log begin
 * and end markers through LogUtil.debug. toString lists every field except the gateway address and
 * the IPsec proposal, and gives only the presence of the cert hash.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VpnConnectionConfig
  implements Parcelable
{
  public static final Parcelable.Creator<VpnConnectionConfig> CREATOR = new Parcelable.Creator<VpnConnectionConfig>()
  {
    public VpnConnectionConfig createFromParcel(Parcel in)
    {
      return new VpnConnectionConfig(in);
    }
    
    public VpnConnectionConfig[] newArray(int size)
    {
      return new VpnConnectionConfig[size];
    }
  };
  public int authMethod;
  public boolean backupServerEnabled;
  public String backupVpnServer;
  public String certAuthMode;
  public String certCommonName;
  /**
   * Sent with its length in front, so an empty array and null both go out as length 0 and read
   * back as null.
   */
  public byte[] certHash;
  public boolean deadPeerDetect;
  public boolean defaultRouteEnabled;
  /**
   * The presence byte written before the list lets null and an empty list stay distinct across the
   * parcel.
   */
  public List<String> forwardRoutes;
  public String gatewayAddress;
  public String host;
  public String id;
  public int ikeVersion;
  public int ipSecIdType;
  public String ipSecProposal;
  public boolean mobikeEnabled;
  public String name;
  public int p1DhGroup;
  public int p1Mode;
  public boolean pfsEnabled;
  public String psk;
  public int splitTunnelType;
  public int suiteBType;
  public String type;
  public String userName;
  public boolean userAuthEnabled;
  
  public VpnConnectionConfig(Parcel in)
  {
    readFromParcel(in);
  }
  
  private void readFromParcel(Parcel in)
  {
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "readFromParcel-begin");
    this.authMethod = in.readInt();
    this.backupServerEnabled = in.readByte() != 0;
    this.backupVpnServer = in.readString();
    this.certCommonName = in.readString();
    // the hash is preceded by its length; zero means no hash
    int hashLength = in.readInt();
    // Example: a 32-byte hash arrives as 32, then readByteArray fills the array already sized to
    // 32; a length of 0 skips the read and leaves certHash unset.
    if (hashLength > 0)
    {
      this.certHash = new byte[hashLength];
      in.readByteArray(this.certHash);
    }
    this.deadPeerDetect = in.readByte() != 0;
    // The writer sends only 1 or 0 here; on 0, forwardRoutes stays null for an object built from a
    // parcel.
    if (in.readByte() == 1)
    {
      this.forwardRoutes = new ArrayList();
      in.readStringList(this.forwardRoutes);
    }
    this.gatewayAddress = in.readString();
    this.host = in.readString();
    // ipSecIdType is read before id, unlike the declaration order; what matters is that it matches
    // the writer.
    this.ipSecIdType = in.readInt();
    this.id = in.readString();
    this.ikeVersion = in.readInt();
    this.defaultRouteEnabled = in.readByte() != 0;
    this.userAuthEnabled = in.readByte() != 0;
    this.mobikeEnabled = in.readByte() != 0;
    this.name = in.readString();
    this.p1DhGroup = in.readInt();
    this.p1Mode = in.readInt();
    this.ipSecProposal = in.readString();
    this.pfsEnabled = in.readByte() != 0;
    this.psk = in.readString();
    this.splitTunnelType = in.readInt();
    this.suiteBType = in.readInt();
    this.type = in.readString();
    this.userName = in.readString();
    // certAuthMode is the last value on both sides, so a field appended at the end of both methods
    // leaves the earlier positions unchanged.
    this.certAuthMode = in.readString();
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "readFromParcel-end");
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("mAuthMethod: ");
    builder.append(this.authMethod);
    builder.append(" mBackupServerEnabled: ");
    builder.append(this.backupServerEnabled);
    builder.append(" mBackupVPNServer: ");
    builder.append(this.backupVpnServer);
    builder.append(" mCertCommonName: ");
    builder.append(this.certCommonName);
    builder.append(" mCertHash: ");
    // Only the presence of the hash is printed, so its bytes never appear in the text.
    if (this.certHash != null) {
      builder.append("is not null");
    } else {
      builder.append("null");
    }
    builder.append(" mDeadPeerDetect: ");
    builder.append(this.deadPeerDetect);
    builder.append(" mForwardRoutes: ");
    if (this.forwardRoutes != null)
    {
      // Each route is followed by a space, so ["a","b"] gives "a b "; an empty list prints nothing
      // after the label.
      Iterator routeIterator = this.forwardRoutes.iterator();
      while (routeIterator.hasNext())
      {
        builder.append((String)routeIterator.next() + " ");
      }
    }
    else
    {
      builder.append("null");
    }
    builder.append(" mHost: ");
    builder.append(this.host);
    builder.append(" mIpSecIDType: ");
    builder.append(this.ipSecIdType);
    builder.append(" mId: ");
    builder.append(this.id);
    builder.append(" mIKEVersion: ");
    builder.append(this.ikeVersion);
    builder.append(" mIsDefaultrouteEnabled: ");
    builder.append(this.defaultRouteEnabled);
    builder.append(" mIsUserAuthEnabled: ");
    builder.append(this.userAuthEnabled);
    builder.append(" mMobikeEnabled: ");
    builder.append(this.mobikeEnabled);
    builder.append(" name: ");
    builder.append(this.name);
    builder.append(" mP1DHGroup: ");
    builder.append(this.p1DhGroup);
    builder.append(" mP1Mode: ");
    builder.append(this.p1Mode);
    builder.append(" mPFS: ");
    builder.append(this.pfsEnabled);
    builder.append(" mPSK: ");
    builder.append(this.psk);
    builder.append(" mSplitTunnelType: ");
    builder.append(this.splitTunnelType);
    builder.append(" mSuiteBType: ");
    builder.append(this.suiteBType);
    builder.append(" mType: ");
    builder.append(this.type);
    builder.append(" mUserName: ");
    builder.append(this.userName);
    builder.append(" mCertAuthMode: ");
    builder.append(this.certAuthMode);
    return builder.toString();
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "writeToParcel-begin");
    dest.writeInt(this.authMethod);
    dest.writeByte((byte) (this.backupServerEnabled ? 1 : 0));
    dest.writeString(this.backupVpnServer);
    dest.writeString(this.certCommonName);
    // A null array counts as length 0, so the writer and the reader's hashLength check agree on
    // skipping the bytes.
    byte[] arrayOfByte = this.certHash;
    int i;
    if (arrayOfByte != null) {
      i = arrayOfByte.length;
    } else {
      i = 0;
    }
    dest.writeInt(i);
    // writeByteArray adds its own length as well, so the hash carries two lengths; the reader
    // consumes the first with readInt and the second inside readByteArray.
    if (i > 0) {
      dest.writeByteArray(this.certHash);
    }
    dest.writeInt(this.deadPeerDetect ? 1 : 0);
    if (this.forwardRoutes != null)
    {
      dest.writeByte((byte) 1);
      dest.writeStringList(this.forwardRoutes);
    }
    else
    {
      dest.writeByte((byte) 0);
    }
    dest.writeString(this.gatewayAddress);
    dest.writeString(this.host);
    dest.writeInt(this.ipSecIdType);
    dest.writeString(this.id);
    dest.writeInt(this.ikeVersion);
    // Each boolean becomes 1 or 0; the reader treats any nonzero byte as true.
    dest.writeByte((byte) (this.defaultRouteEnabled ? 1 : 0));
    dest.writeByte((byte) (this.userAuthEnabled ? 1 : 0));
    dest.writeByte((byte) (this.mobikeEnabled ? 1 : 0));
    dest.writeString(this.name);
    dest.writeInt(this.p1DhGroup);
    dest.writeInt(this.p1Mode);
    dest.writeString(this.ipSecProposal);
    dest.writeByte((byte) (this.pfsEnabled ? 1 : 0));
    dest.writeString(this.psk);
    dest.writeInt(this.splitTunnelType);
    dest.writeInt(this.suiteBType);
    dest.writeString(this.type);
    dest.writeString(this.userName);
    dest.writeString(this.certAuthMode);
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "writeToParcel-end");
  }
  
  /**
   * Leaves every field at its default (null, 0 or false); writeToParcel handles these by sending
   * null strings and 0 markers.
   */
  public VpnConnectionConfig() {}
}
