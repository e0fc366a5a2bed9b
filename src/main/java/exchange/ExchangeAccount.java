/*
 * Holds the settings of one Exchange account and moves them between three forms: a plist payload
 * dictionary, a database cursor row, and ContentValues for writing that row. The NSDictionary
 * constructor walks the payload's "content" array and sends each entry, by its type string, to
 * handleBasicSettings, handleClientCertificate or handleCaCertificate. These fill the public
 * fields and write certificate files to app storage. The Cursor constructor and toContentValues
 * mirror each other column by column, and the client certificate password passes through
 * CipherController on the way in and out. isSameAccount compares two instances by server, user
 * name and domain, and toString builds a log line with the password masked.
 */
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
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.Calendar;

/**
 * Fields are public and are read and written directly. The initial values below stay in place for
 * the no-argument constructor and for any payload key that is absent, while the Cursor constructor
 * overwrites every field whose column it reads.
 */
public class ExchangeAccount {
    public String userId;
    public String email;
    public String server;
    public String domain;
    public int mailNumberOfPastDaysToSync;
    /**
     * Both default to true and change only when the payload carries an SSL or TLS key; in the
     * database they are stored as integers and read back as true for any value above zero.
     */
    public boolean ssl = true;
    public boolean tls = true;
    /**
     * The payload parser always sets this to 1, so a freshly parsed account carries status 1 until
     * something else changes it.
     */
    public int status;
    /**
     * Filled by handleBasicSettings with the current time in milliseconds as a decimal string, so
     * each parse of a basic settings entry produces a new value.
     */
    public String correlationId;
    public boolean active;
    /**
     * Set to -1 by handleBasicSettings; a real value arrives only through the Cursor constructor
     * or a direct assignment.
     */
    public long accountId;
    public String clientCertPath;
    /**
     * Stays empty unless a pkcs12 entry carries a Password key. It is encrypted by toContentValues
     * and decrypted by the Cursor constructor, so the field itself always holds the plain value.
     */
    public String clientCertPassword = "";

    public enum AuthMode {
        NORMAL,
        CERT
    }
    /**
     * Stored in the database as the enum ordinal, so 0 means NORMAL and 1 means CERT. Reordering
     * or inserting AuthMode constants would change how rows already written are read back.
     */
    public int exchangeType = AuthMode.NORMAL.ordinal();
    public String payloadDisplayName;
    /** Tenant name handed to the agent; not stored. */
    public String title;
    /**
     * Set from the payload type string in handleBasicSettings: 0 for touchdown, 1 for safe, 2 for
     * knox and 3 for androidforwork. handleClientCertificate and the retrieval size lookup branch
     * on this value.
     */
    public int target;

    public String signature;
    /**
     * Kept as a string; a ProtocolVersion key of any plist type replaces it with that object's
     * toString form.
     */
    public String protocolVersion= "12.1";
    public boolean alwaysVibrateOnEmailNotification;
    public boolean silentVibrateOnEmailNotification;
    public boolean acceptAllCertificates;
    public boolean notify;

    //Fields for Exchange new emails sync schedule policy
    public int peakDays = 62;
    /**
     * Start and end are counted in minutes: 480 is 8 × 60 and 1020 is 17 × 60. The peakDays
     * default of 62 (binary 0111110) reads the same after convertPeakDays reverses its seven bits.
     */
    public int peakStartMinute = 480;
    public int peakEndMinute = 1020;
    /**
     * These three schedules are copied unchanged from the SyncSchedulePeak, SyncScheduleOff and
     * SyncScheduleRoaming keys when they are present; no conversion is applied to them.
     */
    public int peakSyncSchedule = -2;
    public int offPeakSyncSchedule = -2;
    public int roamingSyncSchedule = 0;

    //Fields for Exchange PIM sync schedule policy
    public int syncCalendar = 1;
    /**
     * Calendar and contacts sync are integers read with intValue, while tasks and notes are
     * booleans read with boolValue. A payload must supply numbers of the matching kind.
     */
    public int syncContacts = 1;
    public boolean syncTasks;
    public boolean syncNotes;

    //Retrieval size and period calendar
    public int retrievalSize = 3;
    /**
     * retrievalSize comes from RetrievalSize, or from EmailMaxAttachmentSize when target is 3. It
     * is written to the column named "retrievesize".
     */
    public int periodCalendar = 4;

    /**
     * The payload parser never sets this; it is filled only from the "deviceid" column or by
     * direct assignment.
     */
    public String deviceId;

    //Support for SmartCardAuth
    public boolean useSmartCardAuth;
    public boolean enableTasks;
    public boolean enableNotes;
    /**
     * The value -1 remains whenever the payload has no EmailMaxAttachmentSize key.
     */
    public int emailMaxAttachmentSize = -1;

    public String sMimeSigningCertificateAlias;
    public String sMimeEncryptionCertificateAlias;
    /**
     * Unlike the two S/MIME aliases, this alias is never read from the payload; only the Cursor
     * constructor or a direct assignment sets it.
     */
    public String loginCertificateAlias;

    /**
     * Leaves every field at its initial value, so userId, email, server and domain start as null.
     */
    public ExchangeAccount(){
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-Begin");
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-End");
    }

    /**
     * Parses the key-value pairs of the payload dictionary.
     *
     * @param payloadDict payload dictionary holding the "content" array
     */
    public ExchangeAccount(NSDictionary payloadDict) {
        LogUtil.debug("ExchangeAccount", "ExchangeAccount NSDictionary-Begin");
        LogUtil.debug("ExchangeAccount", "payloadDict.allKeys() is: " + payloadDict.allKeys().toString());
        // The "content" key must exist and hold an array. A missing key ends the constructor with
        // a NullPointerException, and a value of another type ends it with a ClassCastException.
        NSObject[] dics = ((NSArray) payloadDict.objectForKey("content")).getArray();
        for (NSObject item : dics) {
            // Every entry must be a dictionary with a string "type"; entries whose type matches
            // none of the branches below are skipped.
            String payloadType = ((NSString) ((NSDictionary) item).objectForKey("type")).toString();

            //For basic account config: touchdown, knox, safe and android for work.
            if (payloadType.equals("com.telravio.eas.account.touchdown")
                    || payloadType.equals("com.telravio.eas.account.knox")
                    || payloadType.equals("com.telravio.eas.account.safe")
                    || payloadType.equals("com.telravio.eas.account.androidforwork")) {
                    // Entries are handled in array order. The basic settings entry must come
                    // before a pkcs12 entry for handleClientCertificate to see target 2 and build
                    // the full path. If several basic entries appear, each one overwrites the
                    // fields of the one before.
                    handleBasicSettings(item);
            }
            else if (payloadType.equals("com.telravio.security.pkcs12")) {
                // Switches the account to certificate authentication and saves the client
                // certificate file.
                handleClientCertificate(item);
            } else if (payloadType.equals("com.telravio.security.root")) {
                // Only writes the root certificate to storage; no field of this object records it.
                handleCaCertificate(item);
            }
        }

        // toString masks the password, so this log line carries no plain client certificate
        // password.
        LogUtil.debug("ExchangeAccount", this.toString());
        LogUtil.debug("ExchangeAccount", "ExchangeAccount NSDictionary-End");
    }

    public boolean isSameAccount(Object obj) {
        LogUtil.debug("ExchangeAccount", "isSame-Begin");
        if (obj == null || !(obj instanceof ExchangeAccount)) {
            LogUtil.debug("ExchangeAccount", "not same");
            LogUtil.debug("ExchangeAccount", "isSame-End");
            return false;
        }
        LogUtil.debug("ExchangeAccount", "The account in our db is: "+this.toString());
        ExchangeAccount tmpExAccount = (ExchangeAccount) obj;
        LogUtil.debug("ExchangeAccount", "The account in TD is: "+tmpExAccount.toString());

        // compare server, user id and domain
        if (this.server.trim().equalsIgnoreCase(tmpExAccount.server.trim())){
            String srcUserId = this.userId.trim();
            String srcDomain = this.domain.trim();
            String destUserId;
            String destDomain;

            // For an id with an "@", the part before it becomes the user name. The part after it
            // becomes the domain only when the trimmed domain is empty; otherwise that part is
            // dropped. The " " domain that handleBasicSettings sets as a placeholder trims to
            // empty, so it counts as empty here.
            if (srcUserId.contains("@")) {
                int index = srcUserId.indexOf("@");
                String srcUserName = srcUserId.substring(0, index);
                if (TextUtils.isEmpty(srcDomain)) {
                    srcDomain = srcUserId.substring(index + 1);
                }
                srcUserId = srcUserName;
            }

            LogUtil.debug("ExchangeAccount", "srcUserId=" + srcUserId + ", srcDomain=" + srcDomain);
            destUserId = tmpExAccount.userId.trim();
            destDomain = tmpExAccount.domain.trim();

            // The other account goes through the same normalization so that "name@domain" and a
            // separate name and domain compare as equal.
            if (destUserId.contains("@")) {
                int index = destUserId.indexOf("@");
                String destUserName = destUserId.substring(0, index);
                if (TextUtils.isEmpty(destDomain)) {
                    destDomain = destUserId.substring(index + 1);
                }
                destUserId = destUserName;
            }

            LogUtil.debug("ExchangeAccount", "destUserId=" + destUserId + ", destDomain=" + destDomain);
            // Both parts must match, ignoring case; matching servers with different user names or
            // domains fall through to false.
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

    public String clientCertPFX = "";
    /**
     * Reads the optional Password and the required base64 "content", writes the decoded file, and
     * marks the account as CERT. When Password is absent, clientCertPassword keeps its previous
     * value, which is "" for a new object.
     */
    private void handleClientCertificate(NSObject item) {
        LogUtil.debug("ExchangeAccount", "handleClientCertificate-begin");
        NSDictionary payloadDict = ((NSDictionary) item);
        NSString password = (NSString) payloadDict
                .objectForKey("Password");
        if (password != null) {
            this.clientCertPassword = password.toString();
        }

        String base64EncodeString = ((NSString) payloadDict.objectForKey("content")).toString();
        // The save result is only logged; a failed write does not stop parsing, and clientCertPath
        // is still set below.
        boolean success = FileUtility.saveBase64File(base64EncodeString, "telravio_cert_exchange_client.pfx");
        LogUtil.debug("ExchangeAccount", "FileUltility.saveFile: " + success);

        // By default only the file name is stored. Target 2 needs the absolute path under the
        // application's files directory, which is why the basic settings entry, which sets target,
        // has to be parsed first.
        this.clientCertPath = "telravio_cert_exchange_client.pfx";
        if (this.target == 2) {
            // Knox reads the client cert from its full path
            this.clientCertPath = IdentityApplication.getInstance().getFilesDir().getAbsolutePath() + "/telravio_cert_exchange_client.pfx";
        }
        // Certificate mode is set here and nowhere else during payload parsing, so an account is
        // CERT only when a pkcs12 entry was present.
        this.exchangeType = AuthMode.CERT.ordinal();
        LogUtil.debug("ExchangeAccount", "handleClientCertificate-end");
    }

    /**
     * Decodes the base64 "content" into a fixed file name, so each call replaces the file written
     * by the previous one. Success is only logged.
     */
    private void handleCaCertificate(NSObject item) {
        LogUtil.debug("ExchangeAccount", "handleCACertificate-begin");
        NSDictionary payloadDict = ((NSDictionary) item);
        String base64EncodeString = ((NSString) payloadDict.objectForKey("content")).toString();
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
        // Bit 6 of the input becomes bit 0 of the result, bit 5 becomes bit 1, and so on down to
        // bit 0, which becomes bit 6; bits above bit 6 are ignored. Example: 3 (binary 0000011)
        // becomes 96 (binary 1100000), and 128 becomes 0.
        int currentDay = 64; //highest of the seven day bits
        int convertedPeakDay = 0;

        for (int i = 0; i < 7; i ++) {
            if ((peakDays & currentDay) != 0) {
                convertedPeakDay |= (1 << i);
            }
            currentDay >>= 1;
        }
        LogUtil.debug("ExchangeAccount", "PeakDay after convertion: " + convertedPeakDay);
        return convertedPeakDay;
    }

    /**
     * Copies one basic settings dictionary into the fields. Absent keys leave most fields at their
     * current values, but email, server, payloadDisplayName, signature, correlationId, status,
     * active and accountId are always overwritten. Numeric and boolean values are cast to
     * NSNumber, so a value of another plist type ends the constructor with a ClassCastException.
     */
    private void handleBasicSettings(NSObject item) {
        LogUtil.debug("ExchangeAccount", "handleBasicSettings-begin");
        NSDictionary payloadDict = (NSDictionary) item;
        NSObject payloadTypeWrapper = payloadDict.objectForKey("type");
        if (payloadTypeWrapper != null) {
            // The target chosen here decides later whether RetrievalSize or EmailMaxAttachmentSize
            // fills retrievalSize, and whether the client certificate gets a full path.
            if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.knox")) {
                this.target = 2;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.safe")) {
                this.target = 1;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.touchdown")) {
                this.target = 0;
            } else if (payloadTypeWrapper.toString().equals("com.telravio.eas.account.androidforwork")) {
                this.target = 3;
            } else {
                LogUtil.error("ExchangeAccount", "unknown target: " + payloadTypeWrapper.toString());
            }
        }

        NSObject userName = payloadDict.objectForKey("UserName");
        LogUtil.debug("ExchangeAccount", "payloadDict.allKeys():" + payloadDict.allKeys());
        if (userName != null) {
            String name = userName.toString();
            this.domain = null;
            this.userId = null;
            int index = name.indexOf("\\");

            if (-1 != index) {
                int indexDomainUserName = index + 1;
                try {
                    this.userId = name.substring(indexDomainUserName);
                    this.domain = name.substring(0, index);
                } catch (IndexOutOfBoundsException e) {
                    LogUtil.debug("ExchangeAccount", e.getMessage());
                }
            }

            // A name with no backslash, or with nothing after it, is used whole as the user id.
            if (this.userId == null || this.userId.isEmpty()) {
                this.userId = name;
            }

            // A single space is the placeholder when neither the backslash form nor AuthDomain
            // gives a domain; isSameAccount trims it back to empty.
            if (this.domain == null || this.domain.isEmpty()) {
                this.domain = " ";
                NSString domain = (NSString) payloadDict.objectForKey("AuthDomain");
                if (domain != null) {
                    this.domain = domain.toString();
                }
            }
        }

        // Missing values become empty strings rather than null, so isSameAccount can call trim on
        // server without a prior null check.
        NSObject emailAddress = payloadDict.objectForKey("EmailAddress");
        if (emailAddress != null) {
            this.email = emailAddress.toString();
        } else {
            this.email = "";
        }

        NSObject host = payloadDict.objectForKey("Host");
        if (host != null) {
            this.server = host.toString();
        } else {
            this.server = "";
        }

        NSObject payloadDisplayName = payloadDict.objectForKey("name");
        if (payloadDisplayName != null) {
            this.payloadDisplayName = payloadDisplayName.toString();
        } else {
            this.payloadDisplayName = "";
        }

        NSObject pastDays = payloadDict.objectForKey("MailNumberOfPastDaysToSync");
        if (pastDays != null) {
            // Numeric and boolean keys are cast to NSNumber. A value of another plist type
            // throws ClassCastException and ends the constructor.
            this.mailNumberOfPastDaysToSync = ((NSNumber) pastDays).intValue();
        }

        NSObject ssl = payloadDict.objectForKey("SSL");
        if (ssl != null) {
            this.ssl = ((NSNumber) ssl).boolValue();
        }

        // A new correlation id and a reset status, active flag and account id are assigned on
        // every parse, regardless of the payload.
        this.correlationId = Long.toString(Calendar.getInstance().getTimeInMillis());
        this.status = 1;
        this.active = false;
        this.accountId = -1;

        LogUtil.debug("ExchangeAccount", "This exchange account type is: " + this.exchangeType);

        NSObject signature = payloadDict.objectForKey("Signature");
        if (signature != null) {
            this.signature = signature.toString();
        } else {
            // Assigned explicitly so that a later basic entry without a Signature key clears a
            // signature set by an earlier one.
            this.signature = null;
        }

        NSObject protocolVersion = payloadDict.objectForKey("ProtocolVersion");
        if (protocolVersion != null) {
            this.protocolVersion = protocolVersion.toString();
        }

        NSObject emailNotificationVibrateAlways = payloadDict.objectForKey("AlwaysVibrateOnEmailNotification");
        if (emailNotificationVibrateAlways != null) {
            this.alwaysVibrateOnEmailNotification = ((NSNumber) emailNotificationVibrateAlways).boolValue();
        }

        NSObject emailNotificationVibrateWhenSilent = payloadDict.objectForKey("SilentVibrateOnEmailNotification");
        if (emailNotificationVibrateWhenSilent != null) {
            this.silentVibrateOnEmailNotification = ((NSNumber) emailNotificationVibrateWhenSilent).boolValue();
        }

        NSObject acceptAllCerts = payloadDict.objectForKey("AcceptAllCertificates");
        if (acceptAllCerts != null) {
            this.acceptAllCertificates = ((NSNumber) acceptAllCerts).boolValue();
        }

        NSObject synCalendar = payloadDict.objectForKey("SyncCalendar");
        if (synCalendar != null) {
            this.syncCalendar = ((NSNumber) synCalendar).intValue();
        }

        NSObject synContact = payloadDict.objectForKey("SyncContact");
        if (synContact != null) {
            this.syncContacts = ((NSNumber) synContact).intValue();
        }

        NSObject synTasks = payloadDict.objectForKey("SyncTasks");
        if (synTasks != null) {
            this.syncTasks = ((NSNumber) synTasks).boolValue();
        }

        NSObject synNotes = payloadDict.objectForKey("SyncNotes");
        if (synNotes != null) {
            this.syncNotes = ((NSNumber) synNotes).boolValue();
        }

        /* The Enable Notes PIM setting is separate from the Sync Notes PIM setting. */
        NSObject enableNotes = payloadDict.objectForKey("EnableNotes");
        if (enableNotes != null) {
            this.enableNotes = ((NSNumber) enableNotes).boolValue();
        }

        NSObject isNotify = payloadDict.objectForKey("Notify");
        if (isNotify != null) {
            this.notify = ((NSNumber) isNotify).boolValue();
        }

        NSObject isDefault = payloadDict.objectForKey("DefaultAccount");
        if (isDefault != null) {
            // Runs after active was reset to false above, so the account is active only when
            // DefaultAccount is present and true.
            this.active = ((NSNumber) isDefault).boolValue();
        }

        NSObject tls = payloadDict.objectForKey("TLS");
        if (tls != null) {
            this.tls = ((NSNumber) tls).boolValue();
        }

        NSObject peakDays = payloadDict.objectForKey("SyncPeakDays");
        if (peakDays != null) {
            // The payload's day bits are stored in reversed order; values read back from the
            // database are used as stored, with no second reversal.
            this.peakDays = convertPeakDays(((NSNumber) peakDays).intValue());
        }

        NSObject peakStartMinutes = payloadDict.objectForKey("SyncPeakStartMinute");
        if (peakStartMinutes != null) {
            this.peakStartMinute = ((NSNumber) peakStartMinutes).intValue();
        }

        NSObject peakEndMinutes = payloadDict.objectForKey("SyncPeakEndMinute");
        if (peakEndMinutes != null) {
            this.peakEndMinute = ((NSNumber) peakEndMinutes).intValue();
        }

        NSObject onPeakSysncSchedule = payloadDict.objectForKey("SyncSchedulePeak");
        if (onPeakSysncSchedule != null) {
            this.peakSyncSchedule = ((NSNumber) onPeakSysncSchedule).intValue();
        }

        NSObject offPeakSysncSchedule = payloadDict.objectForKey("SyncScheduleOff");
        if (offPeakSysncSchedule != null) {
            this.offPeakSyncSchedule = ((NSNumber) offPeakSysncSchedule).intValue();
        }

        NSObject roamingSchedule = payloadDict.objectForKey("SyncScheduleRoaming");
        if (roamingSchedule != null) {
            this.roamingSyncSchedule = ((NSNumber) roamingSchedule).intValue();
        }

        NSObject retrievalSize;
        // For target 3 the same EmailMaxAttachmentSize value also fills emailMaxAttachmentSize
        // further down, so both fields end up equal when that key is present.
        if (this.target == 3) {
            // Android for Work uses EmailMaxAttachmentSize instead of RetrievalSize
            retrievalSize = payloadDict.objectForKey("EmailMaxAttachmentSize");
        } else {
            retrievalSize = payloadDict.objectForKey("RetrievalSize");
        }

        if (retrievalSize != null) {
            this.retrievalSize = ((NSNumber) retrievalSize).intValue();
        }

        NSObject periodCalendar = payloadDict.objectForKey("PeriodCalendar");
        if (periodCalendar != null) {
            this.periodCalendar = ((NSNumber) periodCalendar).intValue();
        }

        NSObject smartAuth = payloadDict.objectForKey("SmartCardAuth");
        if (smartAuth != null) {
            this.useSmartCardAuth = ((NSNumber) smartAuth).boolValue();
            LogUtil.debug("ExchangeAccount", "mUseSmartCardAuth " + this.useSmartCardAuth);
        }

        NSObject enableTasks = payloadDict.objectForKey("EnableTasks");
        if (enableTasks != null) {
            this.enableTasks = ((NSNumber) enableTasks).boolValue();
            LogUtil.debug("ExchangeAccount", "mEnableTasks: " + this.enableTasks);
        }

        // This lookup ignores target, so for target 3 the key is read twice into two fields.
        NSObject maxEmailAttachmentSize = payloadDict.objectForKey("EmailMaxAttachmentSize");
        if (maxEmailAttachmentSize != null) {
            this.emailMaxAttachmentSize = ((NSNumber) maxEmailAttachmentSize).intValue();
            LogUtil.debug("ExchangeAccount", "mEmailMaxAttachmentSize: " + this.emailMaxAttachmentSize);
        }

        NSObject sMimeSigningCertificateAlias = payloadDict.objectForKey("SMimeSigningCertificateAlias");
        if (sMimeSigningCertificateAlias != null) {
            this.sMimeSigningCertificateAlias = sMimeSigningCertificateAlias.toString();
            LogUtil.debug("ExchangeAccount", "mSMimeSigningCertificateAlias: " + this.sMimeSigningCertificateAlias);
        }

        NSObject sMimeEncryptionCertificateAlias = payloadDict.objectForKey("SMimeEncryptionCertificateAlias");
        if (sMimeEncryptionCertificateAlias != null) {
            this.sMimeEncryptionCertificateAlias = sMimeEncryptionCertificateAlias.toString();
            LogUtil.debug("ExchangeAccount", "mSMimeEncryptionCertificateAlias: " + this.sMimeEncryptionCertificateAlias);
        }

        LogUtil.debug("ExchangeAccount", "handleBasicSettings-end");
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor to a row
     * first. Integer columns stand for booleans, where any value above zero means true.
     */
    @SuppressLint("Range")
    public ExchangeAccount(Cursor cursor) {
        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-Begin");
        this.userId = cursor.getString(DbUtils.getColumnIndex(cursor, "userid"));
        LogUtil.debug("ExchangeAccount", "mUserID = " + this.userId);
        this.email = cursor.getString(DbUtils.getColumnIndex(cursor, "email"));
        this.server = cursor.getString(DbUtils.getColumnIndex(cursor, "server"));
        this.domain = cursor.getString(DbUtils.getColumnIndex(cursor, "domain"));
        this.mailNumberOfPastDaysToSync = cursor.getInt(DbUtils.getColumnIndex(cursor, "passedsync"));
        this.correlationId = cursor.getString(DbUtils.getColumnIndex(cursor, "correlationid"));
        this.payloadDisplayName = cursor.getString(DbUtils.getColumnIndex(cursor, "payloaddisplayname"));
        this.ssl = (cursor.getInt(DbUtils.getColumnIndex(cursor, "ssl"))) > 0;
        this.tls = (cursor.getInt(DbUtils.getColumnIndex(cursor, "tls"))) > 0;
        this.status = cursor.getInt(DbUtils.getColumnIndex(cursor, "status"));
        this.active = (cursor.getInt(DbUtils.getColumnIndex(cursor, "active"))) > 0;
        this.accountId = cursor.getLong(DbUtils.getColumnIndex(cursor, "accountid"));
        this.clientCertPath = cursor.getString(DbUtils.getColumnIndex(cursor, "clientcertpath"));
        // The column holds the encrypted form written by toContentValues; decrypting here restores
        // the plain password for use.
        this.clientCertPassword = CipherController.getInstance().decrypt(cursor.getString(DbUtils.getColumnIndex(cursor, "clientcertpassword")));
        this.exchangeType = cursor.getInt(DbUtils.getColumnIndex(cursor, "exchangetype"));
        this.signature = cursor.getString(DbUtils.getColumnIndex(cursor, "signature"));
        this.protocolVersion = cursor.getString(DbUtils.getColumnIndex(cursor, "protocolversion"));
        this.alwaysVibrateOnEmailNotification = (cursor.getInt(DbUtils.getColumnIndex(cursor, "alwaysvibrateonemailnotification"))) > 0;
        this.silentVibrateOnEmailNotification = (cursor.getInt(DbUtils.getColumnIndex(cursor, "silentvibrateonemailnotification"))) > 0;
        this.acceptAllCertificates = (cursor.getInt(DbUtils.getColumnIndex(cursor, "acceptallcertificates"))) > 0;
        this.notify = (cursor.getInt(DbUtils.getColumnIndex(cursor, "notify"))) > 0;

        this.peakDays = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakdays"));
        this.peakStartMinute = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakstartminute"));
        this.peakEndMinute = cursor.getInt(DbUtils.getColumnIndex(cursor, "peakendminute"));
        this.peakSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "peaksyncschedule"));
        this.offPeakSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "offpeaksyncschedule"));
        // The mixed-case column name must match the key used in toContentValues exactly, or the
        // value would be written and read under different names.
        this.roamingSyncSchedule = cursor.getInt(DbUtils.getColumnIndex(cursor, "roamingsyncSchedule"));

        this.syncCalendar = cursor.getInt(DbUtils.getColumnIndex(cursor, "synccalendar"));
        this.syncContacts = cursor.getInt(DbUtils.getColumnIndex(cursor, "synccontacts"));
        this.syncTasks = (cursor.getInt(DbUtils.getColumnIndex(cursor, "synctasks"))) > 0;
        this.syncNotes = (cursor.getInt(DbUtils.getColumnIndex(cursor, "syncnotes"))) > 0;
        this.target = cursor.getInt(DbUtils.getColumnIndex(cursor, "target"));

        // The database column is named "retrievesize", so renaming the field does not require a
        // schema change, but renaming the column does require changing both sides.
        this.retrievalSize = cursor.getInt(DbUtils.getColumnIndex(cursor, "retrievesize"));
        this.periodCalendar = cursor.getInt(DbUtils.getColumnIndex(cursor, "periodcalendar"));
        this.deviceId = cursor.getString(DbUtils.getColumnIndex(cursor, "deviceid"));
        this.useSmartCardAuth = (cursor.getInt(DbUtils.getColumnIndex(cursor, "smartcardauthentication"))) > 0;

        this.enableTasks = (cursor.getInt(DbUtils.getColumnIndex(cursor, "EnableTasks"))) > 0;
        this.enableNotes = (cursor.getInt(DbUtils.getColumnIndex(cursor, "EnableNotes"))) > 0;
        this.emailMaxAttachmentSize = cursor.getInt(DbUtils.getColumnIndex(cursor, "EmailMaxAttachmentSize"));

        this.sMimeSigningCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "SMimeSigningCertificateAlias"));
        this.sMimeEncryptionCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "SMimeEncryptionCertificateAlias"));
        this.loginCertificateAlias = cursor.getString(DbUtils.getColumnIndex(cursor, "LoginCertificateAlias"));

        // The password is replaced by asterisks here as in toString; the other fields are logged
        // as they are.
        LogUtil.debug("ExchangeAccount", "mUserID: " + this.userId +
                " mEmail: " + this.email +
                " mServer: " + this.server +
                " mMailNumberOfPastDaysToSync: " + this.mailNumberOfPastDaysToSync +
                " mCorrelationID: " + this.correlationId +
                " mPayloadDisplayName: " + this.payloadDisplayName +
                " mSSL: " + this.ssl +
                " mStatus: " + this.status +
                " mActive: " + this.active +
                " mDomain: " + this.domain +
                " mClientCertPath:" + this.clientCertPath +
                " mAccountID: " + this.accountId +
                " mExchangeType: " + this.exchangeType +
                " mClientCertPath: " + this.clientCertPath +
                " mClientCertPassword: " + "******" +
                " mTarget: " + this.target +
                " mEASID: " + this.deviceId +
                " mUseSmartCardAuth: " + this.useSmartCardAuth +
                " mEnableTasks: " + this.enableTasks +
                " mEnableNotes: " + this.enableNotes +
                " mEmailMaxAttachmentSize: " + this.emailMaxAttachmentSize +
                " mSMimeSigningCertificateAlias: " + this.sMimeSigningCertificateAlias +
                " mSMimeEncryptionCertificateAlias: " + this.sMimeEncryptionCertificateAlias +
                " mLoginCertificateAlias: " + this.loginCertificateAlias);
        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-End");
    }

    /**
     * Builds the column values for insert or update, using the same column names the Cursor
     * constructor reads. Booleans are stored as integers and read back with the "> 0" test.
     */
    public ContentValues toContentValues() {
        LogUtil.debug("ExchangeAccount", "toContentValues-Begin");
        ContentValues contentValues = new ContentValues();
        contentValues.put("correlationid", this.correlationId);
        contentValues.put("userid", this.userId);
        contentValues.put("email", this.email);
        contentValues.put("server", this.server);
        contentValues.put("passedsync", this.mailNumberOfPastDaysToSync);
        contentValues.put("ssl", this.ssl);
        contentValues.put("payloaddisplayname", this.payloadDisplayName);
        contentValues.put("status", this.status);
        contentValues.put("active", this.active);
        contentValues.put("domain", this.domain);
        contentValues.put("accountid", this.accountId);
        contentValues.put("clientcertpath", this.clientCertPath);
        // Encrypting on write pairs with the decrypt in the Cursor constructor; changing one side
        // without the other makes stored passwords unreadable.
        contentValues.put("clientcertpassword", CipherController.getInstance().encrypt(this.clientCertPassword));
        contentValues.put("exchangetype", this.exchangeType);
        // This column is always written as 0 and is not read back by the Cursor constructor.
        contentValues.put("passwordconfigured", 0);
        contentValues.put("signature", this.signature);
        contentValues.put("protocolversion", this.protocolVersion);
        contentValues.put("alwaysvibrateonemailnotification", this.alwaysVibrateOnEmailNotification);
        contentValues.put("silentvibrateonemailnotification", this.silentVibrateOnEmailNotification);
        contentValues.put("acceptallcertificates", this.acceptAllCertificates);

        contentValues.put("peakdays", this.peakDays);
        contentValues.put("peakstartminute", this.peakStartMinute);
        contentValues.put("peakendminute", this.peakEndMinute);
        contentValues.put("peaksyncschedule", this.peakSyncSchedule);
        contentValues.put("offpeaksyncschedule", this.offPeakSyncSchedule);
        contentValues.put("roamingsyncSchedule", this.roamingSyncSchedule);

        contentValues.put("synccalendar", this.syncCalendar);
        contentValues.put("synccontacts", this.syncContacts);
        contentValues.put("synctasks", this.syncTasks);
        contentValues.put("syncnotes", this.syncNotes);

        contentValues.put("notify", this.notify);
        contentValues.put("target", this.target);
        contentValues.put("tls", this.tls);

        contentValues.put("retrievesize", this.retrievalSize);
        contentValues.put("periodcalendar", this.periodCalendar);

        contentValues.put("deviceid", this.deviceId);
        contentValues.put("smartcardauthentication", this.useSmartCardAuth);
        contentValues.put("EnableTasks", this.enableTasks);
        contentValues.put("EnableNotes", this.enableNotes);
        contentValues.put("EmailMaxAttachmentSize", this.emailMaxAttachmentSize);
        contentValues.put("SMimeSigningCertificateAlias", this.sMimeSigningCertificateAlias);
        contentValues.put("SMimeEncryptionCertificateAlias", this.sMimeEncryptionCertificateAlias);
        contentValues.put("LoginCertificateAlias", this.loginCertificateAlias);
        LogUtil.debug("ExchangeAccount", "toContentValues-End");
        return contentValues;
    }

    /**
     * Called by the payload constructor and by isSameAccount for logging. The client certificate
     * password always appears as asterisks.
     */
    @Override
    public String toString() {
        LogUtil.debug("ExchangeAccount", "toString-begin");
        String temp = "mUserID: " + this.userId + " mEmail: " + this.email + " mServer: " + this.server
                + " mMailNumberOfPastDaysToSync: " + this.mailNumberOfPastDaysToSync
                + " mCorrelationID: " + this.correlationId + " mSSL: " + this.ssl + " mTLS: " + this.tls
                + " mStatus: " + this.status + " mActive: " + this.active + " mDomain: " + this.domain + " mClientCertPath: " + this.clientCertPath
                + " mAccountID: " + this.accountId + " mExchangeType: " + this.exchangeType + " mClientCertPath: "
                + this.clientCertPath + " mClientCertPassword: " + "*****" + " mSignature: " + this.signature
                + " mProtocolVersion: " + this.protocolVersion + " mEmailNotificationVibrateAlways: " + this.alwaysVibrateOnEmailNotification
                + " mEmailNotificationVibrateWhenSilent: " + this.silentVibrateOnEmailNotification + " mAcceptAllCertificates: " + this.acceptAllCertificates
                + " mPeakDays: " + this.peakDays + " mPeakStartMinute: " + this.peakStartMinute + " mPeakEndMinute: " + this.peakEndMinute
                + " mPeakSyncSchedule: " + this.peakSyncSchedule + " mOffPeakSyncSchedule: " + this.offPeakSyncSchedule + " mRoamingSyncSchedul: " + this.roamingSyncSchedule
                + " mSyncCalendar: " + this.syncCalendar + " mSyncContacts: " + this.syncContacts + " mSyncTasks: " + this.syncTasks + " mSyncNotes: " + this.syncNotes
                + " mIsNotify: " + this.notify + " mRetrivalSize:"+ this.retrievalSize+" mPeriodCalendar:"+this.periodCalendar +" mUseSmartCardAuth:" +this.useSmartCardAuth
                + " mEnableTasks:" + this.enableTasks + " mEnableNotes:" + this.enableNotes + " mEmailMaxAttachmentSize:" + this.emailMaxAttachmentSize
                + " mSMimeSigningCertificateAlias:" + this.sMimeSigningCertificateAlias + " mSMimeEncryptionCertificateAlias:" + this.sMimeEncryptionCertificateAlias
                + " mLoginCertificateAlias:" + this.loginCertificateAlias;
        LogUtil.debug("ExchangeAccount", "toString-end");
        return temp;
    }
}
