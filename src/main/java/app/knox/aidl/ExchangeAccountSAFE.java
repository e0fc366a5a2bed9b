/*
 * Moves an account's settings, and optionally an incoming and an outgoing server, through an
 * Android Parcel. The Parcel constructor calls readFromParcel, which takes strings, a long, ints
 * and flag values in one fixed sequence. writeToParcel emits the fields in its own fixed sequence.
 * Each server is flattened by the nested ExchangeServer, placed right after a presence byte
 * written by the account. The no-argument constructors leave every field at its Java default for
 * callers to fill.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;

public class ExchangeAccountSAFE
  implements Parcelable
{
  /**
   * Android locates this static CREATOR by name to rebuild instances and to size typed arrays;
   * newArray returns null slots, not objects.
   */
  public static final Parcelable.Creator<ExchangeAccountSAFE> CREATOR = new Parcelable.Creator<ExchangeAccountSAFE>()
  {
    public ExchangeAccountSAFE createFromParcel(Parcel in)
    {
      return new ExchangeAccountSAFE(in);
    }
    
    public ExchangeAccountSAFE[] newArray(int size)
    {
      return new ExchangeAccountSAFE[size];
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
  /**
   * Either server may be null; writeToParcel marks that with a 0 byte, and readFromParcel then
   * leaves the field null.
   */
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
  
  public ExchangeAccountSAFE(Parcel in)
  {
    readFromParcel(in);
  }
  
  /**
   * A Parcel carries no field names, so values are taken purely by position; consuming one value
   * too many or too few shifts every later field onto the wrong data.
   */
  private void readFromParcel(Parcel in)
  {
    LogUtil.debug("ExchangeAccountSAFE", "readFromParcel-begin");
    this.email = in.readString();
    this.server = in.readString();
    this.domain = in.readString();
    this.displayName = in.readString();
    this.login = in.readString();
    this.accountId = in.readLong();
    // Starts true and is cleared only when the value read is not 1, the same 1-means-true rule the
    // other flags follow.
    boolean vibrateWhenSilent = true;
    boolean flag;
    // Any byte other than exactly 1, such as 0 or 2, reads as false.
    if (in.readByte() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.useSsl = flag;
    if (in.readByte() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.useTls = flag;
    if (in.readInt() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.isDefault = flag;
    this.newMessageCount = in.readInt();
    this.offPeakSyncSchedule = in.readInt();
    this.peakDays = in.readInt();
    this.peakEndMinute = in.readInt();
    this.peakStartMinute = in.readInt();
    this.peakSyncSchedule = in.readInt();
    this.protocolVersion = in.readString();
    this.ringtoneUri = in.readString();
    this.roamingSyncSchedule = in.readInt();
    this.securityFlags = in.readInt();
    this.securitySyncKey = in.readString();
    this.senderName = in.readString();
    this.signature = in.readString();
    this.syncCalendar = in.readInt();
    this.syncContacts = in.readInt();
    this.syncInterval = in.readInt();
    this.syncKey = in.readString();
    this.syncLookback = in.readInt();
    if (in.readByte() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.syncNotes = flag;
    if (in.readByte() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.syncTasks = flag;
    if (in.readInt() == 1) {
      flag = true;
    } else {
      flag = false;
    }    
    this.vibrateAlways = flag;
    if (in.readInt() != 1) {
      vibrateWhenSilent = false;
    }
    this.vibrateWhenSilent = vibrateWhenSilent;
    // This is the account's own flags field, unrelated to the flags argument of writeToParcel.
    this.flags = in.readInt();
    // each server is preceded by a presence flag byte
    if (in.readByte() == 1) {
      // ExchangeServer reads its own fields from the current Parcel position, so each server's
      // block sits inline straight after its presence byte.
      this.incomingServer = new ExchangeServer(in);
    }
    if (in.readByte() == 1) {
      this.outgoingServer = new ExchangeServer(in);
    }
    LogUtil.debug("ExchangeAccountSAFE", "readFromParcel-end");
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Labels every scalar field in one string; null strings print as the word null, and the two
   * servers are not included.
   */
  public String toString()
  {
    return " mEmail: " + this.email + " mServer: " + this.server + " mDomain: " + this.domain + " mDisplayName: " + this.displayName + " mLogin: " + this.login + "mAccountID: " + this.accountId + "mSSL: " + this.useSsl + "mTLS: " + this.useTls + "mIsDefault: " + this.isDefault + "mNewMessageCount: " + this.newMessageCount + " mOffPeakSyncSchedule: " + this.offPeakSyncSchedule + " mPeakDays: " + this.peakDays + " mPeakEndMinute: " + this.peakEndMinute + " mPeakStartMinute: " + this.peakStartMinute + " mPeakSyncSchedule: " + this.peakSyncSchedule + " mProtocolVersion: " + this.protocolVersion + " mRingtoneUri: " + this.ringtoneUri + " mRoamingSyncSchedule: " + this.roamingSyncSchedule + " mSecurityFlags: " + this.securityFlags + " mSecuritySyncKey: " + this.securitySyncKey + " mSenderName: " + this.senderName + " mSignature: " + this.signature + " mSyncCalendar: " + this.syncCalendar + " mSyncContacts: " + this.syncContacts + " mSyncInterval: " + this.syncInterval + " mSyncKey: " + this.syncKey + " mSyncLookback: " + this.syncLookback + " mSyncNotes: " + this.syncNotes + " mSyncTasks: " + this.syncTasks + " mEmailNotificationVibrateAlways: " + this.vibrateAlways + " mEmailNotificationVibrateWhenSilent: " + this.vibrateWhenSilent + " mFlags: " + this.flags;
  }
  
  /**
   * The flags argument is handed unchanged to each nested server write.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    LogUtil.debug("ExchangeAccountSAFE", "writeToParcel-begin");
    dest.writeString(this.email);
    dest.writeString(this.server);
    dest.writeString(this.domain);
    dest.writeString(this.displayName);
    dest.writeString(this.login);
    dest.writeLong(this.accountId);
    dest.writeByte((byte) (this.useSsl ? 1 : 0));
    dest.writeByte((byte) (this.useTls ? 1 : 0));
    dest.writeByte((byte) (this.isDefault ? 1 : 0));
    dest.writeInt(this.newMessageCount);
    dest.writeInt(this.offPeakSyncSchedule);
    dest.writeInt(this.peakDays);
    dest.writeInt(this.peakEndMinute);
    dest.writeInt(this.peakStartMinute);
    dest.writeInt(this.peakSyncSchedule);
    dest.writeString(this.protocolVersion);
    dest.writeString(this.ringtoneUri);
    dest.writeInt(this.roamingSyncSchedule);
    dest.writeInt(this.securityFlags);
    dest.writeString(this.securitySyncKey);
    dest.writeString(this.senderName);
    dest.writeString(this.signature);
    dest.writeInt(this.syncCalendar);
    dest.writeInt(this.syncContacts);
    dest.writeInt(this.syncInterval);
    dest.writeString(this.syncKey);
    dest.writeInt(this.syncLookback);
    dest.writeByte((byte) (this.syncNotes ? 1 : 0));
    dest.writeByte((byte) (this.syncTasks ? 1 : 0));
    dest.writeByte((byte) (this.vibrateAlways ? 1 : 0));
    dest.writeByte((byte) (this.vibrateWhenSilent ? 1 : 0));
    dest.writeInt(this.flags);
    // The presence byte comes before the server's fields so the reader can decide whether to
    // construct an ExchangeServer before consuming any of its data.
    if (this.incomingServer != null)
    {
      dest.writeByte((byte) 1);
      this.incomingServer.writeToParcel(dest, flags);
    }
    else
    {
      dest.writeByte((byte) 0);
    }
    if (this.outgoingServer != null)
    {
      dest.writeByte((byte) 1);
      this.outgoingServer.writeToParcel(dest, flags);
    }
    else
    {
      dest.writeByte((byte) 0);
    }
    LogUtil.debug("ExchangeAccountSAFE", "writeToParcel-end");
  }
  
  public ExchangeAccountSAFE() {}
  
  /**
   * Connection settings for one server, flattened as two ints, five strings and three flag bytes;
   * being a Parcelable in its own right, it can also travel outside an account with the same
   * layout.
   */
  public static class ExchangeServer implements Parcelable {
    /**
     * Lets a server be unparcelled on its own, outside an account, by the same field-by-field
     * read.
     */
    public static final Parcelable.Creator<ExchangeServer> CREATOR = new Parcelable.Creator<ExchangeServer>() {
      public ExchangeAccountSAFE.ExchangeServer createFromParcel(Parcel in) {
        return new ExchangeAccountSAFE.ExchangeServer(in);
      }
      
      public ExchangeAccountSAFE.ExchangeServer[] newArray(int size) {
        return new ExchangeAccountSAFE.ExchangeServer[size];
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
    
    public ExchangeServer(Parcel in) {
      readFromParcel(in);
    }
    
    /**
     * Reads in the same sequence writeToParcel writes: port, serverId, address, domain, login,
     * password, protocol, then the three flag bytes.
     */
    private void readFromParcel(Parcel in) {
      this.port = in.readInt();
      this.serverId = in.readInt();
      this.address = in.readString();
      this.domain = in.readString();
      this.login = in.readString();
      this.password = in.readString();
      this.protocol = in.readString();
      // Starts true and becomes false unless the third flag byte is exactly 1, so 0 or any other
      // value gives false.
      boolean acceptAllCertificates = true;
      boolean flag;
      if (in.readByte() == 1) {
        flag = true;
      } else {
        flag = false;
      } 
      this.useSsl = flag;
      if (in.readByte() == 1) {
        flag = true;
      } else {
        flag = false;
      } 
      this.useTls = flag;
      if (in.readByte() != 1)
        acceptAllCertificates = false; 
      this.acceptAllCertificates = acceptAllCertificates;
    }
    
    public int describeContents() {
      return 0;
    }
    
    public String toString() {
      return " mPort:" + this.port + " mId:" + this.serverId + " mAddress:" + this.address + " mDomain:" + this.domain + " mLogin:" + this.login + " mPassword:" + this.password + " mProtocol:" + this.protocol + " mUseSSL:" + this.useSsl + " mUseTLS:" + this.useTls + " mAcceptAllCertificates:" + this.acceptAllCertificates;
    }
    
    /**
     * Booleans go out as bytes 1 or 0, which the read side turns back through its equals-1 test.
     */
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.port);
      dest.writeInt(this.serverId);
      dest.writeString(this.address);
      dest.writeString(this.domain);
      dest.writeString(this.login);
      dest.writeString(this.password);
      dest.writeString(this.protocol);
      dest.writeByte(this.useSsl ? (byte) 1 : (byte) 0);
      dest.writeByte(this.useTls ? (byte) 1 : (byte) 0);
      dest.writeByte(this.acceptAllCertificates ? (byte) 1 : (byte) 0);
    }
    
    /**
     * Leaves strings null and numbers and flags at zero or false until a caller sets them.
     */
    public ExchangeServer() {}
  }
}
