package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;

public class ExchangeAccountSAFE
  implements Parcelable
{
  public static final Parcelable.Creator<ExchangeAccountSAFE> CREATOR = new Parcelable.Creator<ExchangeAccountSAFE>()
  {
    public ExchangeAccountSAFE createFromParcel(Parcel paramAnonymousParcel)
    {
      return new ExchangeAccountSAFE(paramAnonymousParcel);
    }
    
    public ExchangeAccountSAFE[] newArray(int paramAnonymousInt)
    {
      return new ExchangeAccountSAFE[paramAnonymousInt];
    }
  };
  public long accountId;
  public String domain;
  public int flags;
  public String senderName;
  public String displayName;
  public String email;
  public int syncCalendar;
  public int syncContacts;
  public int syncInterval;
  public String syncKey;
  public int syncLookback;
  public boolean syncNotes;
  public boolean syncTasks;
  public boolean vibrateAlways;
  public boolean vibrateWhenSilent;
  public boolean isDefault;
  public boolean useSsl;
  public String login;
  public boolean useTls;
  public int securityFlags;
  public String signature;
  public String securitySyncKey;
  public ExchangeServer incomingServer;
  public ExchangeServer outgoingServer;
  public int newMessageCount;
  public int offPeakSyncSchedule;
  public int peakDays;
  public int peakEndMinute;
  public int peakStartMinute;
  public int peakSyncSchedule;
  public String protocolVersion;
  public String ringtoneUri;
  public String server;
  public int roamingSyncSchedule;
  
  public ExchangeAccountSAFE(Parcel paramParcel)
  {
    readFromParcel(paramParcel);
  }
  
  private void readFromParcel(Parcel paramParcel)
  {
    LogUtil.debug("ExchangeAccountSAFE", "readFromParcel-begin");
    this.email = paramParcel.readString();
    this.server = paramParcel.readString();
    this.domain = paramParcel.readString();
    this.displayName = paramParcel.readString();
    this.login = paramParcel.readString();
    this.accountId = paramParcel.readLong();
    boolean bool1 = true;
    boolean bool2;
    if (paramParcel.readByte() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.useSsl = bool2;
    if (paramParcel.readByte() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.useTls = bool2;
    if (paramParcel.readInt() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.isDefault = bool2;
    this.newMessageCount = paramParcel.readInt();
    this.offPeakSyncSchedule = paramParcel.readInt();
    this.peakDays = paramParcel.readInt();
    this.peakEndMinute = paramParcel.readInt();
    this.peakStartMinute = paramParcel.readInt();
    this.peakSyncSchedule = paramParcel.readInt();
    this.protocolVersion = paramParcel.readString();
    this.ringtoneUri = paramParcel.readString();
    this.roamingSyncSchedule = paramParcel.readInt();
    this.securityFlags = paramParcel.readInt();
    this.securitySyncKey = paramParcel.readString();
    this.senderName = paramParcel.readString();
    this.signature = paramParcel.readString();
    this.syncCalendar = paramParcel.readInt();
    this.syncContacts = paramParcel.readInt();
    this.syncInterval = paramParcel.readInt();
    this.syncKey = paramParcel.readString();
    this.syncLookback = paramParcel.readInt();
    if (paramParcel.readByte() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.syncNotes = bool2;
    if (paramParcel.readByte() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.syncTasks = bool2;
    if (paramParcel.readInt() == 1) {
      bool2 = true;
    } else {
      bool2 = false;
    }    
    this.vibrateAlways = bool2;
    if (paramParcel.readInt() != 1) {
      bool1 = false;
    }
    this.vibrateWhenSilent = bool1;
    this.flags = paramParcel.readInt();
    // each server is preceded by a presence flag byte
    if (paramParcel.readByte() == 1) {
      this.incomingServer = new ExchangeServer(paramParcel);
    }
    if (paramParcel.readByte() == 1) {
      this.outgoingServer = new ExchangeServer(paramParcel);
    }
    LogUtil.debug("ExchangeAccountSAFE", "readFromParcel-end");
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String toString()
  {
    return " mEmail: " + this.email + " mServer: " + this.server + " mDomain: " + this.domain + " mDisplayName: " + this.displayName + " mLogin: " + this.login + "mAccountID: " + this.accountId + "mSSL: " + this.useSsl + "mTLS: " + this.useTls + "mIsDefault: " + this.isDefault + "mNewMessageCount: " + this.newMessageCount + " mOffPeakSyncSchedule: " + this.offPeakSyncSchedule + " mPeakDays: " + this.peakDays + " mPeakEndMinute: " + this.peakEndMinute + " mPeakStartMinute: " + this.peakStartMinute + " mPeakSyncSchedule: " + this.peakSyncSchedule + " mProtocolVersion: " + this.protocolVersion + " mRingtoneUri: " + this.ringtoneUri + " mRoamingSyncSchedule: " + this.roamingSyncSchedule + " mSecurityFlags: " + this.securityFlags + " mSecuritySyncKey: " + this.securitySyncKey + " mSenderName: " + this.senderName + " mSignature: " + this.signature + " mSyncCalendar: " + this.syncCalendar + " mSyncContacts: " + this.syncContacts + " mSyncInterval: " + this.syncInterval + " mSyncKey: " + this.syncKey + " mSyncLookback: " + this.syncLookback + " mSyncNotes: " + this.syncNotes + " mSyncTasks: " + this.syncTasks + " mEmailNotificationVibrateAlways: " + this.vibrateAlways + " mEmailNotificationVibrateWhenSilent: " + this.vibrateWhenSilent + " mFlags: " + this.flags;
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    LogUtil.debug("ExchangeAccountSAFE", "writeToParcel-begin");
    paramParcel.writeString(this.email);
    paramParcel.writeString(this.server);
    paramParcel.writeString(this.domain);
    paramParcel.writeString(this.displayName);
    paramParcel.writeString(this.login);
    paramParcel.writeLong(this.accountId);
    paramParcel.writeByte((byte) (this.useSsl ? 1 : 0));
    paramParcel.writeByte((byte) (this.useTls ? 1 : 0));
    paramParcel.writeByte((byte) (this.isDefault ? 1 : 0));
    paramParcel.writeInt(this.newMessageCount);
    paramParcel.writeInt(this.offPeakSyncSchedule);
    paramParcel.writeInt(this.peakDays);
    paramParcel.writeInt(this.peakEndMinute);
    paramParcel.writeInt(this.peakStartMinute);
    paramParcel.writeInt(this.peakSyncSchedule);
    paramParcel.writeString(this.protocolVersion);
    paramParcel.writeString(this.ringtoneUri);
    paramParcel.writeInt(this.roamingSyncSchedule);
    paramParcel.writeInt(this.securityFlags);
    paramParcel.writeString(this.securitySyncKey);
    paramParcel.writeString(this.senderName);
    paramParcel.writeString(this.signature);
    paramParcel.writeInt(this.syncCalendar);
    paramParcel.writeInt(this.syncContacts);
    paramParcel.writeInt(this.syncInterval);
    paramParcel.writeString(this.syncKey);
    paramParcel.writeInt(this.syncLookback);
    paramParcel.writeByte((byte) (this.syncNotes ? 1 : 0));
    paramParcel.writeByte((byte) (this.syncTasks ? 1 : 0));
    paramParcel.writeByte((byte) (this.vibrateAlways ? 1 : 0));
    paramParcel.writeByte((byte) (this.vibrateWhenSilent ? 1 : 0));
    paramParcel.writeInt(this.flags);
    if (this.incomingServer != null)
    {
      paramParcel.writeByte((byte) 1);
      this.incomingServer.writeToParcel(paramParcel, paramInt);
    }
    else
    {
      paramParcel.writeByte((byte) 0);
    }
    if (this.outgoingServer != null)
    {
      paramParcel.writeByte((byte) 1);
      this.outgoingServer.writeToParcel(paramParcel, paramInt);
    }
    else
    {
      paramParcel.writeByte((byte) 0);
    }
    LogUtil.debug("ExchangeAccountSAFE", "writeToParcel-end");
  }
  
  public ExchangeAccountSAFE() {}
  
  public static class ExchangeServer implements Parcelable {
    public static final Parcelable.Creator<ExchangeServer> CREATOR = new Parcelable.Creator<ExchangeServer>() {
      public ExchangeAccountSAFE.ExchangeServer createFromParcel(Parcel param2Parcel) {
        return new ExchangeAccountSAFE.ExchangeServer(param2Parcel);
      }
      
      public ExchangeAccountSAFE.ExchangeServer[] newArray(int param2Int) {
        return new ExchangeAccountSAFE.ExchangeServer[param2Int];
      }
    };
    
    public boolean acceptAllCertificates;
    
    public String address;
    
    public String domain;
    
    public String login;
    
    public String password;
    
    public int port;
    
    public String protocol;
    
    public int serverId;
    
    public boolean useSsl;
    
    public boolean useTls;
    
    public ExchangeServer(Parcel param1Parcel) {
      readFromParcel(param1Parcel);
    }
    
    private void readFromParcel(Parcel param1Parcel) {
      this.port = param1Parcel.readInt();
      this.serverId = param1Parcel.readInt();
      this.address = param1Parcel.readString();
      this.domain = param1Parcel.readString();
      this.login = param1Parcel.readString();
      this.password = param1Parcel.readString();
      this.protocol = param1Parcel.readString();
      boolean bool1 = true;
      boolean bool2;
      if (param1Parcel.readByte() == 1) {
        bool2 = true;
      } else {
        bool2 = false;
      } 
      this.useSsl = bool2;
      if (param1Parcel.readByte() == 1) {
        bool2 = true;
      } else {
        bool2 = false;
      } 
      this.useTls = bool2;
      if (param1Parcel.readByte() != 1)
        bool1 = false; 
      this.acceptAllCertificates = bool1;
    }
    
    public int describeContents() {
      return 0;
    }
    
    public String toString() {
      return " mPort:" + this.port + " mId:" + this.serverId + " mAddress:" + this.address + " mDomain:" + this.domain + " mLogin:" + this.login + " mPassword:" + this.password + " mProtocol:" + this.protocol + " mUseSSL:" + this.useSsl + " mUseTLS:" + this.useTls + " mAcceptAllCertificates:" + this.acceptAllCertificates;
    }
    
    public void writeToParcel(Parcel param1Parcel, int param1Int) {
      param1Parcel.writeInt(this.port);
      param1Parcel.writeInt(this.serverId);
      param1Parcel.writeString(this.address);
      param1Parcel.writeString(this.domain);
      param1Parcel.writeString(this.login);
      param1Parcel.writeString(this.password);
      param1Parcel.writeString(this.protocol);
      param1Parcel.writeByte(this.useSsl ? (byte) 1 : (byte) 0);
      param1Parcel.writeByte(this.useTls ? (byte) 1 : (byte) 0);
      param1Parcel.writeByte(this.acceptAllCertificates ? (byte) 1 : (byte) 0);
    }
    
    public ExchangeServer() {}
  }
}
