package exchange;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.cipher.CipherController;
import app.database.DbUtils;
import app.log.LogUtil;
import app.util.FileUtility;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.ArrayWrapper;
import com.dd.plist.HashmapWrapper;
import com.dd.plist.NumberWrapper;
import com.dd.plist.PlistObject;
import com.dd.plist.StringWrapper;

import java.util.Calendar;

public class ExchangeAccount2 {
    public String mUserID;
    public String mEmail;
    public String mServer;
    public String mDomain;
    public int mMailNumberOfPastDaysToSync;
    public boolean mSSL = true;
    public boolean mTLS = true;
    public int mStatus;
    public String mCorrelationID;
    public boolean mActive;
    public long mAccountID;
    public String mClientCertPath;
    public String mClientCertPassword = "";

    public enum AuthMode {
        NORMAL,
        CERT
    }
    /**
     * Stored in the "exchangetype" column as the enum ordinal: NORMAL is 0 and CERT is 1.
     * Reordering or inserting constants changes what saved rows mean.
     */
    public int mExchangeType = AuthMode.NORMAL.ordinal();
    public String mPayloadDisplayName;
    public int mTarget;

    public String mSignature;
    public String mProtocolVersion= "12.1";
    public boolean mEmailNotificationVibrateAlways;
    public boolean mEmailNotificationVibrateWhenSilent;
    public boolean mAcceptAllCertificates;
    public boolean mIsNotify;

    //Fields for Exchange new emails sync schedule policy
    public int mPeakDays = 62;
    /**
     * 480 and 1020 minutes are 8 h and 17 h.
     */
    public int mPeakStartMinute = 480;
    public int mPeakEndMinute = 1020;
    public int mPeakSyncSchedule = -2;
    public int mOffPeakSyncSchedule = -2;
    public int mRoamingSyncSchedule = 0;

    //Fields for Exchange PIM sync schedule policy
    public int mSyncCalendar = 1;
    public int mSyncContacts = 1;
    public boolean mSyncTasks;
    public boolean mSyncNotes;

    //Retrieval size and period calendar
    public int mRetrievalSize = 3;
    public int mPeriodCalendar = 4;

    public String mDeviceId;

    //Support for SmartCardAuth
    public boolean mUseSmartCardAuth;
    public boolean mEnableTasks;
    public boolean mEnableNotes;
    public int mEmailMaxAttachmentSize = -1;

    public String mSMimeSigningCertificateAlias;
    public String mSMimeEncryptionCertificateAlias;
    public String mLoginCertificateAlias;

    public ExchangeAccount2(){
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-Begin");
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-End");
    }

    /**
     * Parses the key-value pairs of the payload dictionary.
     *
     * @param payloadDict payload dictionary holding the "content" array
     */
    public ExchangeAccount2(HashmapWrapper payloadDict) {
        LogUtil.debug("ExchangeAccount", "ExchangeAccount NSDictionary-Begin");
        LogUtil.debug("ExchangeAccount", "payloadDict.allKeys() is: " + payloadDict.allKeys().toString());
        // "content" must be an array of dictionaries, and each one must carry a string "type".
        // Items whose type matches none of the branches are skipped.
        PlistObject[] dics = ((ArrayWrapper) payloadDict.objectForKey("content")).getArray();
        for (PlistObject item : dics) {
            String payloadType = ((StringWrapper) ((HashmapWrapper) item).objectForKey("type")).toString();

            //For basic account config: touchdown, knox, safe and android for work.
            if (payloadType.equals("com.telravio.eas.account.touchdown")
                    || payloadType.equals("com.telravio.eas.account.knox")
                    || payloadType.equals("com.telravio.eas.account.safe")
                    || payloadType.equals("com.telravio.eas.account.androidforwork")) {
                    handleBasicSettings(item);
            }
            else if (payloadType.equals("com.telravio.security.pkcs12")) {
                handleClientCertificate(item);
            } else if (payloadType.equals("com.telravio.security.root")) {
                handleCaCertificate(item);
            }
        }

        LogUtil.debug("ExchangeAccount", this.toString());
        LogUtil.debug("ExchangeAccount", "ExchangeAccount NSDictionary-End");
    }

    /**
     * Expects mServer, mUserID and mDomain to be non-null on both accounts, because each one is
     * trimmed before comparing. The server must match ignoring case and surrounding spaces before
     * user and domain are looked at.
     */
    public boolean isSameAccount(Object obj) {
        LogUtil.debug("ExchangeAccount", "isSame-Begin");
        if (obj == null || !(obj instanceof ExchangeAccount2)) {
            LogUtil.debug("ExchangeAccount", "not same");
            LogUtil.debug("ExchangeAccount", "isSame-End");
            return false;
        }
        LogUtil.debug("ExchangeAccount", "The account in our db is: "+this.toString());
        ExchangeAccount2 tmpExAccount = (ExchangeAccount2) obj;
        LogUtil.debug("ExchangeAccount", "The account in TD is: "+tmpExAccount.toString());

        // compare server, user id and domain
        if (mServer.trim().equalsIgnoreCase(tmpExAccount.mServer.trim())){
            String srcUserId = mUserID.trim();
            String srcDomain = mDomain.trim();
            String destUserId;
            String destDomain;

            if (srcUserId.contains("@")) {
                int index = srcUserId.indexOf("@");
                String srcUserName = srcUserId.substring(0, index);
                if (TextUtils.isEmpty(srcDomain)) {
                    srcDomain = srcUserId.substring(index + 1);
                }
                srcUserId = srcUserName;
            }

            LogUtil.debug("ExchangeAccount", "srcUserId=" + srcUserId + ", srcDomain=" + srcDomain);
            destUserId = tmpExAccount.mUserID.trim();
            destDomain = tmpExAccount.mDomain.trim();

            if (destUserId.contains("@")) {
                int index = destUserId.indexOf("@");
                String destUserName = destUserId.substring(0, index);
                if (TextUtils.isEmpty(destDomain)) {
                    destDomain = destUserId.substring(index + 1);
                }
                destUserId = destUserName;
            }

            LogUtil.debug("ExchangeAccount", "destUserId=" + destUserId + ", destDomain=" + destDomain);
            if (srcUserId.equalsIgnoreCase(destUserId)
                    && srcDomain.equalsIgnoreCase(destDomain)) {
                LogUtil.debug("ExchangeAccount", "both are the same");
                LogUtil.debug("ExchangeAccount", "isSame-End");
                return true;
            }

        }

        LogUtil.debug("ExchangeAccount", "both are NOT the same");
        LogUtil.debug("ExchangeAccount", "isSame-End");
        return false;
    }

    public String mClientCertPFX = "";
    /**
     * Picks the file path from mTarget, which only handleBasicSettings sets. The account item must
     * therefore come before the pkcs12 item in the "content" array. If it comes after, a Knox
     * account (target 2) keeps the bare file name rather than the full path under the files
     * directory.
     */
    private void handleClientCertificate(PlistObject item) {
        LogUtil.debug("ExchangeAccount", "handleClientCertificate-begin");
        HashmapWrapper payloadDict = ((HashmapWrapper) item);
        StringWrapper password = (StringWrapper) payloadDict
                .objectForKey("Password");
        // Password is optional. Without it, the earlier value stays in place, which is "" on a
        // fresh object.
        if (password != null) {
            mClientCertPassword = password.toString();
        }

        String base64EncodeString = ((StringWrapper) payloadDict.objectForKey("content")).toString();
        // The file name is fixed, so a later pkcs12 item overwrites the earlier file. The save
        // result is only logged: the path and CERT mode are set whether or not the write
        // succeeded.
        boolean success = FileUtility.saveBase64File(base64EncodeString, "telravio_cert_exchange_client.pfx");
        LogUtil.debug("ExchangeAccount", "FileUltility.saveFile: " + success);

        mClientCertPath = "telravio_cert_exchange_client.pfx";
        if (mTarget == 2) {
            // Knox reads the client cert from its full path
            mClientCertPath = IdentityApplication.getInstance().getFilesDir().getAbsolutePath() + "/telravio_cert_exchange_client.pfx";
        }
        mExchangeType = AuthMode.CERT.ordinal();
        LogUtil.debug("ExchangeAccount", "handleClientCertificate-end");
    }

    private void handleCaCertificate(PlistObject item) {
        LogUtil.debug("ExchangeAccount", "handleCACertificate-begin");
        HashmapWrapper payloadDict = ((HashmapWrapper) item);
        String base64EncodeString = ((StringWrapper) payloadDict.objectForKey("content")).toString();
        // Also uses a fixed name, so the last root item's content is the one kept on disk. No
        // field records this file.
        boolean success = FileUtility.saveBase64File(base64EncodeString, "telravio_cert_root.cer");
        LogUtil.debug("ExchangeAccount", "FileUltility.saveFile: " + success);
        LogUtil.debug("ExchangeAccount", "handleCACertificate-end");
    }

    /**
     * Reverses the order of the seven day bits.
     * @param peakDays day bits as sent in the payload
     * @return day bits in reversed order
     */
    private int convertPeakDays(int peakDays) {
        LogUtil.debug("ExchangeAccount", "PeakDay before convertion: " + peakDays);
        int currentDay = 64; //highest of the seven day bits
        int convertedPeakDay = 0;

        // Reverses the low seven bits: input bit 6 becomes bit 0, input bit 0 becomes bit 6. For
        // example, 3 (bits 0 and 1) becomes 96 (bits 6 and 5), and 64 becomes 1. Bits above bit 6
        // are dropped, so 128 becomes 0. The default 62 (binary 0111110) is symmetric and maps to
        // itself.
        for (int i = 0; i < 7; i ++) {
            if ((peakDays & currentDay) != 0) {
                convertedPeakDay |= (1 << i);
            }
            currentDay >>= 1;
        }
        LogUtil.debug("ExchangeAccount", "PeakDay after convertion: " + convertedPeakDay);
        return convertedPeakDay;
    }

    private void handleBasicSettings(PlistObject item) {
        LogUtil.debug("ExchangeAccount", "handleBasicSettings-begin");
        HashmapWrapper payloadDict = (HashmapWrapper) item;
        PlistObject payloadTypeWrapper = payloadDict.objectForKey("type");
        if (payloadTypeWrapper != null) {
            if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.knox")) {
                // Target codes written to the "target" column: touchdown 0, safe 1, knox 2,
                // androidforwork 3. An unknown type only logs and leaves mTarget as it was.
                mTarget = 2;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.safe")) {
                mTarget = 1;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.touchdown")) {
                mTarget = 0;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.androidforwork")) {
                mTarget = 3;
            } else {
                LogUtil.error("ExchangeAccount", "unknown target: " + payloadTypeWrapper.toString());
            }
        }

        PlistObject userName = payloadDict.objectForKey("UserName");
        LogUtil.debug("ExchangeAccount", "payloadDict.allKeys():" + payloadDict.allKeys());
        if (userName != null) {
            String name = userName.toString();
            mDomain = null;
            mUserID = null;
            int index = name.indexOf("\\");

            if (-1 != index) {
                int indexDomainUserName = index + 1;
                try {
                    mUserID = name.substring(indexDomainUserName);
                    mDomain = name.substring(0, index);
                } catch (IndexOutOfBoundsException e) {
                    LogUtil.debug("ExchangeAccount", e.getMessage());
                }
            }

            if (mUserID == null || mUserID.isEmpty()) {
                mUserID = name;
            }

            if (mDomain == null || mDomain.isEmpty()) {
                // A single space is stored when neither the user name nor AuthDomain gives a
                // domain. isSameAccount trims it to empty, which lets that method take the domain
                // from the part of the user id after "@".
                mDomain = " ";
                StringWrapper domain = (StringWrapper) payloadDict.objectForKey("AuthDomain");
                if (domain != null) {
                    mDomain = domain.toString();
                }
            }
        }

        PlistObject emailAddress = payloadDict.objectForKey("EmailAddress");
        if (emailAddress != null) {
            mEmail = emailAddress.toString();
        } else {
            mEmail = "";
        }

        PlistObject host = payloadDict.objectForKey("Host");
        if (host != null) {
            mServer = host.toString();
        } else {
            mServer = "";
        }

        PlistObject payloadDisplayName = payloadDict.objectForKey("name");
        if (payloadDisplayName != null) {
            mPayloadDisplayName = payloadDisplayName.toString();
        } else {
            mPayloadDisplayName = "";
        }

        PlistObject pastDays = payloadDict.objectForKey("MailNumberOfPastDaysToSync");
        if (pastDays != null) {
            // Numeric and boolean keys are cast to NumberWrapper. A value of another plist type
            // throws ClassCastException and ends the constructor.
            mMailNumberOfPastDaysToSync = ((NumberWrapper) pastDays).intValue();
        }

        PlistObject ssl = payloadDict.objectForKey("SSL");
        if (ssl != null) {
            mSSL = ((NumberWrapper) ssl).boolValue();
        }

        // Every parsed account item resets these values whatever the payload holds. The
        // correlation id is the current time in epoch milliseconds as a decimal string. If several
        // account items are present, the last one wins.
        mCorrelationID = Long.toString(Calendar.getInstance().getTimeInMillis());
        mStatus = 1;
        // Must be set before DefaultAccount is read further down, so that the key can still turn
        // it on. Without the key the account stays inactive.
        mActive = false;
        mAccountID = -1;

        LogUtil.debug("ExchangeAccount", "This exchange account type is: " + mExchangeType);

        PlistObject signature = payloadDict.objectForKey("Signature");
        if (signature != null) {
            mSignature = signature.toString();
        } else {
            // Unlike the other text fields, a missing signature is stored as null rather than "".
            mSignature = null;
        }

        PlistObject protocolVersion = payloadDict.objectForKey("ProtocolVersion");
        if (protocolVersion != null) {
            // Without ProtocolVersion the field keeps its default "12.1".
            mProtocolVersion = protocolVersion.toString();
        }

        PlistObject emailNotificationVibrateAlways = payloadDict.objectForKey("AlwaysVibrateOnEmailNotification");
        if (emailNotificationVibrateAlways != null) {
            mEmailNotificationVibrateAlways = ((NumberWrapper) emailNotificationVibrateAlways).boolValue();
        }

        PlistObject emailNotificationVibrateWhenSilent = payloadDict.objectForKey("SilentVibrateOnEmailNotification");
        if (emailNotificationVibrateWhenSilent != null) {
            mEmailNotificationVibrateWhenSilent = ((NumberWrapper) emailNotificationVibrateWhenSilent).boolValue();
        }

        PlistObject acceptAllCerts = payloadDict.objectForKey("AcceptAllCertificates");
        if (acceptAllCerts != null) {
            mAcceptAllCertificates = ((NumberWrapper) acceptAllCerts).boolValue();
        }

        PlistObject synCalendar = payloadDict.objectForKey("SyncCalendar");
        if (synCalendar != null) {
            mSyncCalendar = ((NumberWrapper) synCalendar).intValue();
        }

        PlistObject synContact = payloadDict.objectForKey("SyncContact");
        if (synContact != null) {
            mSyncContacts = ((NumberWrapper) synContact).intValue();
        }

        PlistObject synTasks = payloadDict.objectForKey("SyncTasks");
        if (synTasks != null) {
            mSyncTasks = ((NumberWrapper) synTasks).boolValue();
        }

        PlistObject synNotes = payloadDict.objectForKey("SyncNotes");
        if (synNotes != null) {
            mSyncNotes = ((NumberWrapper) synNotes).boolValue();
        }

        /* The Enable Notes PIM setting is separate from the Sync Notes PIM setting. */
        PlistObject enableNotes = payloadDict.objectForKey("EnableNotes");
        if (enableNotes != null) {
            mEnableNotes = ((NumberWrapper) enableNotes).boolValue();
        }

        PlistObject isNotify = payloadDict.objectForKey("Notify");
        if (isNotify != null) {
            mIsNotify = ((NumberWrapper) isNotify).boolValue();
        }

        PlistObject isDefault = payloadDict.objectForKey("DefaultAccount");
        if (isDefault != null) {
            mActive = ((NumberWrapper) isDefault).boolValue();
        }

        PlistObject tls = payloadDict.objectForKey("TLS");
        if (tls != null) {
            mTLS = ((NumberWrapper) tls).boolValue();
        }

        PlistObject peakDays = payloadDict.objectForKey("SyncPeakDays");
        if (peakDays != null) {
            // The payload order is reversed before storing, so mPeakDays always holds the
            // converted form. The default 62 is the same in either order.
            mPeakDays = convertPeakDays(((NumberWrapper) peakDays).intValue());
        }

        PlistObject peakStartMinutes = payloadDict.objectForKey("SyncPeakStartMinute");
        if (peakStartMinutes != null) {
            mPeakStartMinute = ((NumberWrapper) peakStartMinutes).intValue();
        }

        PlistObject peakEndMinutes = payloadDict.objectForKey("SyncPeakEndMinute");
        if (peakEndMinutes != null) {
            mPeakEndMinute = ((NumberWrapper) peakEndMinutes).intValue();
        }

        PlistObject onPeakSysncSchedule = payloadDict.objectForKey("SyncSchedulePeak");
        if (onPeakSysncSchedule != null) {
            mPeakSyncSchedule = ((NumberWrapper) onPeakSysncSchedule).intValue();
        }

        PlistObject offPeakSysncSchedule = payloadDict.objectForKey("SyncScheduleOff");
        if (offPeakSysncSchedule != null) {
            mOffPeakSyncSchedule = ((NumberWrapper) offPeakSysncSchedule).intValue();
        }

        PlistObject roamingSchedule = payloadDict.objectForKey("SyncScheduleRoaming");
        if (roamingSchedule != null) {
            mRoamingSyncSchedule = ((NumberWrapper) roamingSchedule).intValue();
        }

        PlistObject retrievalSize;
        // For Android for Work, EmailMaxAttachmentSize fills mRetrievalSize, and it is read again
        // below into mEmailMaxAttachmentSize. That one key therefore sets both fields, and
        // RetrievalSize is ignored for this target.
        if (mTarget == 3) {
            // Android for Work uses EmailMaxAttachmentSize instead of RetrievalSize
            retrievalSize = payloadDict.objectForKey("EmailMaxAttachmentSize");
        } else {
            retrievalSize = payloadDict.objectForKey("RetrievalSize");
        }

        if (retrievalSize != null) {
            mRetrievalSize = ((NumberWrapper) retrievalSize).intValue();
        }

        PlistObject periodCalendar = payloadDict.objectForKey("PeriodCalendar");
        if (periodCalendar != null) {
            mPeriodCalendar = ((NumberWrapper) periodCalendar).intValue();
        }

        PlistObject smartAuth = payloadDict.objectForKey("SmartCardAuth");
        if (smartAuth != null) {
            mUseSmartCardAuth = ((NumberWrapper) smartAuth).boolValue();
            LogUtil.debug("ExchangeAccount", "mUseSmartCardAuth " + mUseSmartCardAuth);
        }

        PlistObject enableTasks = payloadDict.objectForKey("EnableTasks");
        if (enableTasks != null) {
            mEnableTasks = ((NumberWrapper) enableTasks).boolValue();
            LogUtil.debug("ExchangeAccount", "mEnableTasks: " + mEnableTasks);
        }

        PlistObject maxEmailAttachmentSize = payloadDict.objectForKey("EmailMaxAttachmentSize");
        if (maxEmailAttachmentSize != null) {
            mEmailMaxAttachmentSize = ((NumberWrapper) maxEmailAttachmentSize).intValue();
            LogUtil.debug("ExchangeAccount", "mEmailMaxAttachmentSize: " + mEmailMaxAttachmentSize);
        }

        // This local has the same name as the field, so the field is assigned through "this.".
        PlistObject mSMimeSigningCertificateAlias = payloadDict.objectForKey("SMimeSigningCertificateAlias");
        if (mSMimeSigningCertificateAlias != null) {
            this.mSMimeSigningCertificateAlias = mSMimeSigningCertificateAlias.toString();
            LogUtil.debug("ExchangeAccount", "mSMimeSigningCertificateAlias: " + this.mSMimeSigningCertificateAlias);
        }

        PlistObject mSMimeEncryptionCertificateAlias = payloadDict.objectForKey("SMimeEncryptionCertificateAlias");
        if (mSMimeEncryptionCertificateAlias != null) {
            this.mSMimeEncryptionCertificateAlias = mSMimeEncryptionCertificateAlias.toString();
            LogUtil.debug("ExchangeAccount", "mSMimeEncryptionCertificateAlias: " + this.mSMimeEncryptionCertificateAlias);
        }

        LogUtil.debug("ExchangeAccount", "handleBasicSettings-end");
    }

    @SuppressLint("Range")
    public ExchangeAccount2(Cursor cursor) {
        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-Begin");
        mUserID = cursor.getString(DbUtils.getColumnIndex(cursor, "userid"));
        LogUtil.debug("ExchangeAccount", "mUserID = " + mUserID);
        mEmail = cursor.getString(DbUtils.getColumnIndex(cursor, "email"));
        mServer = cursor.getString(DbUtils.getColumnIndex(cursor, "server"));
        mDomain = cursor.getString(DbUtils.getColumnIndex(cursor, "domain"));
        mMailNumberOfPastDaysToSync = cursor.getInt(DbUtils.getColumnIndex(cursor, "passedsync"));
        mCorrelationID = cursor.getString(DbUtils.getColumnIndex(cursor, "correlationid"));
        mPayloadDisplayName = cursor.getString(DbUtils.getColumnIndex(cursor, "payloaddisplayname"));
        // ContentValues stores booleans as 1 or 0, so any positive integer is read back as true.
        mSSL = (cursor.getInt(DbUtils.getColumnIndex(cursor, "ssl"))) > 0;
        mTLS = (cursor.getInt(DbUtils.getColumnIndex(cursor, "tls"))) > 0;
        mStatus = cursor.getInt(DbUtils.getColumnIndex(cursor, "status"));
        mActive = (cursor.getInt(DbUtils.getColumnIndex(cursor, "active"))) > 0;
        mAccountID = cursor.getLong(DbUtils.getColumnIndex(cursor, "accountid"));
        mClientCertPath = cursor.getString(DbUtils.getColumnIndex(cursor, "clientcertpath"));
        // The password is decrypted here and encrypted in toContentValues, so the column never
        // holds the plain value written by handleClientCertificate.
        mClientCertPassword = CipherController.getInstance().decrypt(cursor.getString(DbUtils.getColumnIndex(cursor, "clientcertpassword")));
        mExchangeType = cursor.getInt(DbUtils.getColumnIndex(cursor, "exchangetype"));
        mSignature = cursor.getString(DbUtils.getColumnIndex(cursor, "signature"));
        mProtocolVersion = cursor.getString(DbUtils.getColumnIndex(cursor, "protocolversion"));
        mEmailNotificationVibrateAlways = (cursor.getInt(DbUtils.getColumnIndex(cursor, "alwaysvibrateonemailnotification"))) > 0;
        mEmailNotificationVibrateWhenSilent = (cursor.getInt(DbUtils.getColumnIndex(cursor, "silentvibrateonemailnotification"))) > 0;
        mAcceptAllCertificates = (cursor.getInt(DbUtils.getColumnIndex(cursor, "acceptallcertificates"))) > 0;
        mIsNotify = (cursor.getInt(DbUtils.getColumnIndex(cursor, "notify"))) > 0;

        mPeakDays = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakdays"));
        mPeakStartMinute = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakstartminute"));
        mPeakEndMinute = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakendminute"));
        mPeakSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "peaksyncschedule"));
        mOffPeakSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "offpeaksyncschedule"));
        mRoamingSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "roamingsyncSchedule"));

        mSyncCalendar = cursor.getInt(DbUtils.getColumnIndex(cursor, "synccalendar"));
        mSyncContacts = cursor.getInt(DbUtils.getColumnIndex(cursor, "synccontacts"));
        mSyncTasks = (cursor.getInt(DbUtils.getColumnIndex(cursor, "synctasks"))) > 0;
        mSyncNotes = (cursor.getInt(DbUtils.getColumnIndex(cursor, "syncnotes"))) > 0;
        mTarget = cursor.getInt(DbUtils.getColumnIndex(cursor, "target"));

        mRetrievalSize = cursor.getInt(DbUtils.getColumnIndex(cursor, "retrievesize"));
        mPeriodCalendar = cursor.getInt(DbUtils.getColumnIndex(cursor, "periodcalendar"));
        mDeviceId = cursor.getString(DbUtils.getColumnIndex(cursor, "deviceid"));
        mUseSmartCardAuth = (cursor.getInt(DbUtils.getColumnIndex(cursor, "smartcardauthentication"))) > 0;

        mEnableTasks = (cursor.getInt(DbUtils.getColumnIndex(cursor, "EnableTasks"))) > 0;
        mEnableNotes = (cursor.getInt(DbUtils.getColumnIndex(cursor, "EnableNotes"))) > 0;
        mEmailMaxAttachmentSize = cursor.getInt(DbUtils.getColumnIndex(cursor, "EmailMaxAttachmentSize"));

        mSMimeSigningCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "SMimeSigningCertificateAlias"));
        mSMimeEncryptionCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "SMimeEncryptionCertificateAlias"));
        mLoginCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "LoginCertificateAlias"));

        LogUtil.debug("ExchangeAccount", "mUserID: " + mUserID +
                " mEmail: " + mEmail +
                " mServer: " + mServer +
                " mMailNumberOfPastDaysToSync: " + mMailNumberOfPastDaysToSync +
                " mCorrelationID: " + mCorrelationID +
                " mPayloadDisplayName: " + mPayloadDisplayName +
                " mSSL: " + mSSL +
                " mStatus: " + mStatus +
                " mActive: " + mActive +
                " mDomain: " + mDomain +
                " mClientCertPath:" + mClientCertPath +
                " mAccountID: " + mAccountID +
                " mExchangeType: " + mExchangeType +
                " mClientCertPath: " + mClientCertPath +
                " mClientCertPassword: " + "******" +
                " mTarget: " + mTarget +
                " mEASID: " + mDeviceId +
                " mUseSmartCardAuth: " + mUseSmartCardAuth +
                " mEnableTasks: " + mEnableTasks +
                " mEnableNotes: " + mEnableNotes +
                " mEmailMaxAttachmentSize: " + mEmailMaxAttachmentSize +
                " mSMimeSigningCertificateAlias: " + mSMimeSigningCertificateAlias +
                " mSMimeEncryptionCertificateAlias: " + mSMimeEncryptionCertificateAlias +
                " mLoginCertificateAlias: " + mLoginCertificateAlias);
        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-End");
    }

    public ContentValues toContentValues() {
        LogUtil.debug("ExchangeAccount", "toContentValues-Begin");
        ContentValues contentValues = new ContentValues();
        contentValues.put("correlationid", mCorrelationID);
        contentValues.put("userid", mUserID);
        contentValues.put("email", mEmail);
        contentValues.put("server", mServer);
        contentValues.put("passedsync", mMailNumberOfPastDaysToSync);
        contentValues.put("ssl", mSSL);
        contentValues.put("payloaddisplayname", mPayloadDisplayName);
        contentValues.put("status", mStatus);
        contentValues.put("active", mActive);
        contentValues.put("domain", mDomain);
        contentValues.put("accountid", mAccountID);
        contentValues.put("clientcertpath", mClientCertPath);
        contentValues.put("clientcertpassword", CipherController.getInstance().encrypt(mClientCertPassword));
        contentValues.put("exchangetype", mExchangeType);
        // Always written as 0. The cursor constructor does not read this column back.
        contentValues.put("passwordconfigured", 0);
        contentValues.put("signature", mSignature);
        contentValues.put("protocolversion", mProtocolVersion);
        contentValues.put("alwaysvibrateonemailnotification", mEmailNotificationVibrateAlways);
        contentValues.put("silentvibrateonemailnotification", mEmailNotificationVibrateWhenSilent);
        contentValues.put("acceptallcertificates", mAcceptAllCertificates);

        contentValues.put("peakdays", mPeakDays);
        contentValues.put("peakstartminute", mPeakStartMinute);
        contentValues.put("peakendminute", mPeakEndMinute);
        contentValues.put("peaksyncschedule", mPeakSyncSchedule);
        contentValues.put("offpeaksyncschedule", mOffPeakSyncSchedule);
        contentValues.put("roamingsyncSchedule", mRoamingSyncSchedule);

        contentValues.put("synccalendar", mSyncCalendar);
        contentValues.put("synccontacts", mSyncContacts);
        contentValues.put("synctasks", mSyncTasks);
        contentValues.put("syncnotes", mSyncNotes);

        contentValues.put("notify", mIsNotify);
        contentValues.put("target", mTarget);
        contentValues.put("tls", mTLS);

        contentValues.put("retrievesize", mRetrievalSize);
        contentValues.put("periodcalendar", mPeriodCalendar);

        contentValues.put("deviceid", mDeviceId);
        contentValues.put("smartcardauthentication", mUseSmartCardAuth);
        contentValues.put("EnableTasks", mEnableTasks);
        contentValues.put("EnableNotes", mEnableNotes);
        contentValues.put("EmailMaxAttachmentSize", mEmailMaxAttachmentSize);
        contentValues.put("SMimeSigningCertificateAlias", mSMimeSigningCertificateAlias);
        contentValues.put("SMimeEncryptionCertificateAlias", mSMimeEncryptionCertificateAlias);
        contentValues.put("LoginCertificateAlias", mLoginCertificateAlias);
        LogUtil.debug("ExchangeAccount", "toContentValues-End");
        return contentValues;
    }

    @Override
    public String toString() {
        // The password is masked, because this string is written to the log by the constructors
        // and isSameAccount.
        LogUtil.debug("ExchangeAccount", "toString-begin");
        String temp = "mUserID: " + mUserID + " mEmail: " + mEmail + " mServer: " + mServer
                + " mMailNumberOfPastDaysToSync: " + mMailNumberOfPastDaysToSync
                + " mCorrelationID: " + mCorrelationID + " mSSL: " + mSSL + " mTLS: " + mTLS
                + " mStatus: " + mStatus + " mActive: " + mActive + " mDomain: " + mDomain + " mClientCertPath: " + mClientCertPath
                + " mAccountID: " + mAccountID + " mExchangeType: " + mExchangeType + " mClientCertPath: "
                + mClientCertPath + " mClientCertPassword: " + "*****" + " mSignature: " + mSignature
                + " mProtocolVersion: " + mProtocolVersion + " mEmailNotificationVibrateAlways: " + mEmailNotificationVibrateAlways
                + " mEmailNotificationVibrateWhenSilent: " + mEmailNotificationVibrateWhenSilent + " mAcceptAllCertificates: " + mAcceptAllCertificates
                + " mPeakDays: " + mPeakDays + " mPeakStartMinute: " + mPeakStartMinute + " mPeakEndMinute: " + mPeakEndMinute
                + " mPeakSyncSchedule: " + mPeakSyncSchedule + " mOffPeakSyncSchedule: " + mOffPeakSyncSchedule + " mRoamingSyncSchedul: " + mRoamingSyncSchedule
                + " mSyncCalendar: " + mSyncCalendar + " mSyncContacts: " + mSyncContacts + " mSyncTasks: " + mSyncTasks + " mSyncNotes: " + mSyncNotes
                + " mIsNotify: " + mIsNotify + " mRetrivalSize:"+ mRetrievalSize+" mPeriodCalendar:"+mPeriodCalendar +" mUseSmartCardAuth:" +mUseSmartCardAuth
                + " mEnableTasks:" + mEnableTasks + " mEnableNotes:" + mEnableNotes + " mEmailMaxAttachmentSize:" + mEmailMaxAttachmentSize
                + " mSMimeSigningCertificateAlias:" + mSMimeSigningCertificateAlias + " mSMimeEncryptionCertificateAlias:" + mSMimeEncryptionCertificateAlias
                + " mLoginCertificateAlias:" + mLoginCertificateAlias;
        LogUtil.debug("ExchangeAccount", "toString-end");
        return temp;
    }
}
