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
    public VpnConnectionConfig createFromParcel(Parcel paramAnonymousParcel)
    {
      return new VpnConnectionConfig(paramAnonymousParcel);
    }
    
    public VpnConnectionConfig[] newArray(int paramAnonymousInt)
    {
      return new VpnConnectionConfig[paramAnonymousInt];
    }
  };
  public int authMethod;
  public boolean backupServerEnabled;
  public String backupVpnServer;
  public String certAuthMode;
  public String certCommonName;
  public byte[] certHash;
  public boolean deadPeerDetect;
  public boolean defaultRouteEnabled;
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
  
  public VpnConnectionConfig(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
  
  private void readFromParcel(Parcel paramParcel)
  {
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "readFromParcel-begin");
    this.authMethod = paramParcel.readInt();
    this.backupServerEnabled = paramParcel.readByte() != 0;
    this.backupVpnServer = paramParcel.readString();
    this.certCommonName = paramParcel.readString();
    // the hash is preceded by its length; zero means no hash
    int i = paramParcel.readInt();
    if (i > 0)
    {
      this.certHash = new byte[i];
      paramParcel.readByteArray(this.certHash);
    }
    this.deadPeerDetect = paramParcel.readByte() != 0;
    if (paramParcel.readByte() == 1)
    {
      this.forwardRoutes = new ArrayList();
      paramParcel.readStringList(this.forwardRoutes);
    }
    this.gatewayAddress = paramParcel.readString();
    this.host = paramParcel.readString();
    this.ipSecIdType = paramParcel.readInt();
    this.id = paramParcel.readString();
    this.ikeVersion = paramParcel.readInt();
    this.defaultRouteEnabled = paramParcel.readByte() != 0;
    this.userAuthEnabled = paramParcel.readByte() != 0;
    this.mobikeEnabled = paramParcel.readByte() != 0;
    this.name = paramParcel.readString();
    this.p1DhGroup = paramParcel.readInt();
    this.p1Mode = paramParcel.readInt();
    this.ipSecProposal = paramParcel.readString();
    this.pfsEnabled = paramParcel.readByte() != 0;
    this.psk = paramParcel.readString();
    this.splitTunnelType = paramParcel.readInt();
    this.suiteBType = paramParcel.readInt();
    this.type = paramParcel.readString();
    this.userName = paramParcel.readString();
    this.certAuthMode = paramParcel.readString();
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "readFromParcel-end");
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("mAuthMethod: ");
    localStringBuilder.append(this.authMethod);
    localStringBuilder.append(" mBackupServerEnabled: ");
    localStringBuilder.append(this.backupServerEnabled);
    localStringBuilder.append(" mBackupVPNServer: ");
    localStringBuilder.append(this.backupVpnServer);
    localStringBuilder.append(" mCertCommonName: ");
    localStringBuilder.append(this.certCommonName);
    localStringBuilder.append(" mCertHash: ");
    if (this.certHash != null) {
      localStringBuilder.append("is not null");
    } else {
      localStringBuilder.append("null");
    }
    localStringBuilder.append(" mDeadPeerDetect: ");
    localStringBuilder.append(this.deadPeerDetect);
    localStringBuilder.append(" mForwardRoutes: ");
    if (this.forwardRoutes != null)
    {
      Iterator localIterator = this.forwardRoutes.iterator();
      while (localIterator.hasNext())
      {
        localStringBuilder.append((String)localIterator.next() + " ");
      }
    }
    else
    {
      localStringBuilder.append("null");
    }
    localStringBuilder.append(" mHost: ");
    localStringBuilder.append(this.host);
    localStringBuilder.append(" mIpSecIDType: ");
    localStringBuilder.append(this.ipSecIdType);
    localStringBuilder.append(" mId: ");
    localStringBuilder.append(this.id);
    localStringBuilder.append(" mIKEVersion: ");
    localStringBuilder.append(this.ikeVersion);
    localStringBuilder.append(" mIsDefaultrouteEnabled: ");
    localStringBuilder.append(this.defaultRouteEnabled);
    localStringBuilder.append(" mIsUserAuthEnabled: ");
    localStringBuilder.append(this.userAuthEnabled);
    localStringBuilder.append(" mMobikeEnabled: ");
    localStringBuilder.append(this.mobikeEnabled);
    localStringBuilder.append(" name: ");
    localStringBuilder.append(this.name);
    localStringBuilder.append(" mP1DHGroup: ");
    localStringBuilder.append(this.p1DhGroup);
    localStringBuilder.append(" mP1Mode: ");
    localStringBuilder.append(this.p1Mode);
    localStringBuilder.append(" mPFS: ");
    localStringBuilder.append(this.pfsEnabled);
    localStringBuilder.append(" mPSK: ");
    localStringBuilder.append(this.psk);
    localStringBuilder.append(" mSplitTunnelType: ");
    localStringBuilder.append(this.splitTunnelType);
    localStringBuilder.append(" mSuiteBType: ");
    localStringBuilder.append(this.suiteBType);
    localStringBuilder.append(" mType: ");
    localStringBuilder.append(this.type);
    localStringBuilder.append(" mUserName: ");
    localStringBuilder.append(this.userName);
    localStringBuilder.append(" mCertAuthMode: ");
    localStringBuilder.append(this.certAuthMode);
    return localStringBuilder.toString();
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "writeToParcel-begin");
    paramParcel.writeInt(this.authMethod);
    paramParcel.writeByte((byte) (this.backupServerEnabled ? 1 : 0));
    paramParcel.writeString(this.backupVpnServer);
    paramParcel.writeString(this.certCommonName);
    byte[] arrayOfByte = this.certHash;
    int i;
    if (arrayOfByte != null) {
      i = arrayOfByte.length;
    } else {
      i = 0;
    }
    paramParcel.writeInt(i);
    if (i > 0) {
      paramParcel.writeByteArray(this.certHash);
    }
    paramParcel.writeInt(this.deadPeerDetect ? 1 : 0);
    if (this.forwardRoutes != null)
    {
      paramParcel.writeByte((byte) 1);
      paramParcel.writeStringList(this.forwardRoutes);
    }
    else
    {
      paramParcel.writeByte((byte) 0);
    }
    paramParcel.writeString(this.gatewayAddress);
    paramParcel.writeString(this.host);
    paramParcel.writeInt(this.ipSecIdType);
    paramParcel.writeString(this.id);
    paramParcel.writeInt(this.ikeVersion);
    paramParcel.writeByte((byte) (this.defaultRouteEnabled ? 1 : 0));
    paramParcel.writeByte((byte) (this.userAuthEnabled ? 1 : 0));
    paramParcel.writeByte((byte) (this.mobikeEnabled ? 1 : 0));
    paramParcel.writeString(this.name);
    paramParcel.writeInt(this.p1DhGroup);
    paramParcel.writeInt(this.p1Mode);
    paramParcel.writeString(this.ipSecProposal);
    paramParcel.writeByte((byte) (this.pfsEnabled ? 1 : 0));
    paramParcel.writeString(this.psk);
    paramParcel.writeInt(this.splitTunnelType);
    paramParcel.writeInt(this.suiteBType);
    paramParcel.writeString(this.type);
    paramParcel.writeString(this.userName);
    paramParcel.writeString(this.certAuthMode);
    LogUtil.debug("EnterpriseVPNConnectionSAFE", "writeToParcel-end");
  }
  
  public VpnConnectionConfig() {}
}
