/*
 * Holds one Exchange account's settings as public fields and converts them between three forms: a
 * database Cursor row, a Knox Account read back from the device, and the Knox ExchangeAccount used
 * to create an account. The Cursor constructor fills the fields column by column, decrypting the
 * stored certificate password and loading the client certificate file's bytes. toContentValues
 * writes the same column names back and encrypts that password again. fromAccount copies the
 * settings a Knox Account exposes and leaves the rest at their field defaults. toExchangeAccount
 * maps the fields onto a new ExchangeAccount, which the policy classes pass to addNewAccount.
 */
package app.exchange;

import android.content.ContentValues;
import android.database.Cursor;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.HostAuth;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import app.cipher.CipherController;
import app.log.LogUtil;
import knox.provider.KnoxProviderUtils;

public class ExchangeAccountInfo {

    /**
     * The initial values below are what a field keeps when the cursor has no matching column, or
     * when the object comes from the no-argument constructor or fromAccount.
     */
    public boolean tls = true;
    /**
     * Stores an AuthType ordinal rather than the enum, so it can go straight into an integer
     * column: NORMAL is 0 and CERT is 1.
     */
    public int exchangeType;
    public String domain;
    public String easUser;
    public long accountId;
    public String signature;
    public String displayName;
    public String emailAddress;
    public String clientCertPath;
    public byte[] certificateData;
    public String serverAddress;
    /**
     * Starts as an empty string rather than null, so toContentValues hands encrypt a string when
     * no cursor column replaced it.
     */
    public String certificatePassword = "";
    public boolean acceptAllCertificates;
    /**
     * Default protocol version string, passed unchanged to ExchangeAccount.protocolVersion unless
     * a protocolversion column overrides it.
     */
    public String protocolVersion = "12.1";
    public boolean smartCardAuthentication;
    public boolean alwaysVibrateOnEmailNotification;
    public boolean silentVibrateOnEmailNotification;
    public int peakDays = 62;
    public int peakStartMinute = 480;
    public int peakEndMinute = 1020;
    public int peakSyncSchedule = -2;
    public int offPeakSyncSchedule = -2;
    public int roamingSyncSchedule = 0;
    public int syncCalendar = 1;
    public int syncContacts = 1;
    public boolean syncNotes;
    public boolean syncTasks;
    public boolean isDefault;
    public int passedSyncDays;
    public int retrieveSize = 3;
    public int periodCalendar = 4;
    public String serverPassword = "";
    public String target;
    public int status;
    public boolean active;
    public String correlationId;
    public boolean ssl;
    public boolean notify;

    /**
     * Reads one row into the fields. Every column is optional: Cursor.getColumnIndex returns -1
     * for an unknown name, so each assignment is guarded and a missing column leaves the field's
     * initial value in place. The cursor must already be positioned on a row, because the getters
     * read the current row.
     */
    public ExchangeAccountInfo(Cursor cursor) {

        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-Begin");

        // Set before any column is read, so a row without an exchangetype column still ends up
        // with NORMAL (0).
        exchangeType = ExchangeAccountInfo.AuthType.NORMAL.ordinal();

        int tmpColumn = cursor.getColumnIndex("userid");

        if (tmpColumn > -1) {
            easUser = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("email");

        if (tmpColumn > -1) {
            emailAddress = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("server");

        if (tmpColumn > -1) {
            serverAddress = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("domain");

        if (tmpColumn > -1) {
            domain = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("passedsync");

        if (tmpColumn > -1) {
            passedSyncDays = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("correlationid");

        if (tmpColumn > -1) {
            correlationId = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("payloaddisplayname");

        if (tmpColumn > -1) {
            displayName = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("ssl");

        if (tmpColumn > -1) {
            // Boolean settings are stored as integers, and any positive value counts as true: 1
            // gives true, while 0 or a negative value gives false.
            ssl = (cursor.getInt(tmpColumn) > 0);
        }

        tmpColumn = cursor.getColumnIndex("status");

        if (tmpColumn > -1) {
            status = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("active");

        if (tmpColumn > -1) {
            active = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("accountid");

        if (tmpColumn > -1) {
            accountId = cursor.getLong(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("clientcertpath");

        if (tmpColumn > -1) {
            clientCertPath = cursor.getString(tmpColumn);

            // isNotBlank rejects null, empty and whitespace-only paths, so a path of "  " leaves
            // certificateData null and reads no file.
            if (StringUtils.isNotBlank(clientCertPath)) {
                certificateData = readFileBytes(clientCertPath);
            }
        }

        tmpColumn = cursor.getColumnIndex("clientcertpassword");

        if (tmpColumn > -1) {
            // The column holds the password encrypted by toContentValues, so it is decrypted with
            // the same CipherController singleton before being kept in memory.
            String encryptedPassword = cursor.getString(tmpColumn);
            certificatePassword = CipherController.getInstance().decrypt(encryptedPassword);
        }

        tmpColumn = cursor.getColumnIndex("exchangetype");

        if (tmpColumn > -1) {
            exchangeType = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("target");

        if (tmpColumn > -1) {
            target = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("protocolversion");

        if (tmpColumn > -1) {
            protocolVersion = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("tls");

        if (tmpColumn > -1) {
            tls = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("signature");

        if (tmpColumn > -1) {
            signature = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("alwaysvibrateonemailnotification");

        if (tmpColumn > -1) {
            alwaysVibrateOnEmailNotification = (cursor.getInt(tmpColumn) > 0);
        }

        tmpColumn = cursor.getColumnIndex("silentvibrateonemailnotification");

        if (tmpColumn > -1) {
            silentVibrateOnEmailNotification = (cursor.getInt(tmpColumn) > 0);
        }

        tmpColumn = cursor.getColumnIndex("acceptallcertificates");

        if (tmpColumn > -1) {
            acceptAllCertificates = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("notify");

        if (tmpColumn > -1) {
            notify = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("peakdays");

        if (tmpColumn > -1) {
            peakDays = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("peakstartminute");

        if (tmpColumn > -1) {
            peakStartMinute = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("peakendminute");

        if (tmpColumn > -1) {
            peakEndMinute = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("peaksyncschedule");

        if (tmpColumn > -1) {
            peakSyncSchedule = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("offpeaksyncschedule");

        if (tmpColumn > -1) {
            offPeakSyncSchedule = cursor.getInt(tmpColumn);
        }

        // The column name keeps this exact mixed case; toContentValues uses the same key, and a
        // row written there must match it to be read back here.
        tmpColumn = cursor.getColumnIndex("roamingsyncSchedule");

        if (tmpColumn > -1) {
            roamingSyncSchedule = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("synccalendar");

        if (tmpColumn > -1) {
            syncCalendar = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("synccontacts");

        if (tmpColumn > -1) {
            syncContacts = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("synctasks");

        if (tmpColumn > -1) {
            syncTasks = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("syncnotes");

        if (tmpColumn > -1) {
            syncNotes = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("target");

        if (tmpColumn > -1) {
            target = cursor.getString(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("retrievesize");

        if (tmpColumn > -1) {
            retrieveSize = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("periodcalendar");

        if (tmpColumn > -1) {
            periodCalendar = cursor.getInt(tmpColumn);
        }

        tmpColumn = cursor.getColumnIndex("active");

        if (tmpColumn > -1) {
            isDefault = cursor.getInt(tmpColumn) > 0;
        }

        tmpColumn = cursor.getColumnIndex("smartcardauthentication");

        if (tmpColumn > -1) {
            smartCardAuthentication = cursor.getInt(tmpColumn) > 0;
        }

        // The server password never comes from the row. It is always taken from KnoxProviderUtils,
        // whatever columns the cursor has.
        serverPassword = KnoxProviderUtils.getUserPassword();

        // Both passwords are logged as fixed asterisks, while the other values are printed as
        // read.
        LogUtil.debug("ExchangeAccount", "mUserID: " + easUser + " mEmail: " + emailAddress + " mServer: " + serverAddress + " mMailNumberOfPastDaysToSync: " + passedSyncDays
                + " mCorrelationID: " + correlationId + " mPassowrd: ****** mPayloadDisplayName: " + displayName + " mSSL: " + ssl + " mStatus: " + status + " mActive: " + active
                + " mDomain: " + domain + " mClientCertPath:" + clientCertPath + " mAccountID: " + accountId + " mExchangeType: " + exchangeType + " mClientCertPath: " + clientCertPath
                + " mClientCertPassword: ******" + " mTarget: " + target + " mUseSmartCardAuth: " + smartCardAuthentication);

        LogUtil.debug("ExchangeAccount", "ExchangeAccount cursor-End");
    }

    /**
     * Builds an object that holds only the field defaults, with exchangeType set to NORMAL (0).
     * fromAccount starts from this constructor.
     */
    public ExchangeAccountInfo() {
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-Begin");
        exchangeType = ExchangeAccountInfo.AuthType.NORMAL.ordinal();
        LogUtil.debug("ExchangeAccount", "ExchangeAccount-End");
    }

    /**
     * Copies the settings a Knox Account carries into a new object. Fields the Account does not
     * supply, such as passwords, certificate data, ssl and tls, keep the defaults of the
     * no-argument constructor.
     */
    public static ExchangeAccountInfo fromAccount(Account account) {
        ExchangeAccountInfo info = new ExchangeAccountInfo();
        info.accountId = account.id;
        info.emailAddress = account.emailAddress;
        info.displayName = account.displayName;
        info.alwaysVibrateOnEmailNotification = account.emailNotificationVibrateAlways;
        // The Knox Account holds these as booleans, while this class stores them as ints: true
        // becomes 1 and false becomes 0.
        info.syncCalendar = (account.syncCalendar ? 1 : 0);
        info.syncContacts = (account.syncContacts ? 1 : 0);
        info.passedSyncDays = account.syncLookback;
        info.signature = account.signature;
        info.peakDays = account.peakDays;
        info.peakStartMinute = account.peakStartMinute;
        info.peakEndMinute = account.peakEndMinute;
        info.peakSyncSchedule = account.peakSyncSchedule;
        info.offPeakSyncSchedule = account.offPeakSyncSchedule;
        info.roamingSyncSchedule = account.roamingSyncSchedule;
        info.isDefault = account.isDefault;

        HostAuth hostAuthRecv = account.hostAuthRecv;

        // Without receive host settings, serverAddress and domain stay null.
        if (hostAuthRecv != null) {
            info.serverAddress = hostAuthRecv.address;
            info.domain = hostAuthRecv.login;
        }

        return info;
    }

    /**
     * Reads the whole file into an array sized from File.length(). Exceptions are logged, not
     * thrown, and the array is returned either way. After a failure it holds whatever was read
     * before the error, and Java's zero initialisation fills the rest.
     */
    private byte[] readFileBytes(String fileName) {

        LogUtil.debug("ExchangeAccount", "getDataFromFile. :\n" + fileName);

        File file = new File(fileName);
        // The length is taken before the file is opened. A missing file reports 0, so the result
        // is then an empty array rather than null.
        byte[] data = new byte[(int) file.length()];

        // try-with-resources closes both streams on every path. readFully either fills the whole
        // array or throws, for example when the file is shorter than the recorded length.
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            dataInputStream.readFully(data);
        } catch (FileNotFoundException e) {
            LogUtil.warn("ExchangeAccount", "File not found exception. :\n" + fileName + ":Error " + e);
        } catch (IOException e) {
            LogUtil.warn("ExchangeAccount", "IOException occured:\n" + fileName + ":Error " + e);
        }

        LogUtil.debug("ExchangeAccount", "getDataFromFile, data obtained successfully and byte array size is:\n" + data.length);

        return data;
    }

    /**
     * Builds the values for a database row using the same column keys the Cursor constructor
     * reads, so a saved row can be loaded back. certificateData and serverPassword are not stored:
     * on load, the first is reread from clientcertpath and the second comes from
     * KnoxProviderUtils.
     */
    public ContentValues toContentValues() {
        LogUtil.debug("ExchangeAccount", "toContentValues-Begin");

        ContentValues contentValues = new ContentValues();
        contentValues.put("correlationid", correlationId);
        contentValues.put("userid", easUser);
        contentValues.put("email", emailAddress);
        contentValues.put("server", serverAddress);
        contentValues.put("passedsync", passedSyncDays);
        contentValues.put("ssl", ssl);
        contentValues.put("payloaddisplayname", displayName);
        contentValues.put("status", status);
        contentValues.put("active", active);
        contentValues.put("domain", domain);
        contentValues.put("accountid", accountId);
        contentValues.put("clientcertpath", clientCertPath);
        // The certificate password is stored only in encrypted form; the Cursor constructor
        // decrypts it.
        contentValues.put("clientcertpassword", CipherController.getInstance().encrypt(certificatePassword));
        contentValues.put("exchangetype", exchangeType);
        // Always written as 0, whatever the fields hold.
        contentValues.put("passwordconfigured", 0);
        contentValues.put("signature", signature);
        contentValues.put("protocolversion", protocolVersion);
        contentValues.put("alwaysvibrateonemailnotification", alwaysVibrateOnEmailNotification);
        contentValues.put("silentvibrateonemailnotification", silentVibrateOnEmailNotification);
        contentValues.put("acceptallcertificates", acceptAllCertificates);
        contentValues.put("peakdays", peakDays);
        contentValues.put("peakstartminute", peakStartMinute);
        contentValues.put("peakendminute", peakEndMinute);
        contentValues.put("peaksyncschedule", peakSyncSchedule);
        contentValues.put("offpeaksyncschedule", offPeakSyncSchedule);
        contentValues.put("roamingsyncSchedule", roamingSyncSchedule);
        contentValues.put("synccalendar", syncCalendar);
        contentValues.put("synccontacts", syncContacts);
        contentValues.put("synctasks", syncTasks);
        contentValues.put("syncnotes", syncNotes);
        contentValues.put("notify", notify);
        contentValues.put("target", target);
        contentValues.put("tls", tls);
        contentValues.put("active", isDefault);
        contentValues.put("retrievesize", retrieveSize);
        contentValues.put("periodcalendar", periodCalendar);
        contentValues.put("smartcardauthentication", smartCardAuthentication);

        LogUtil.debug("ExchangeAccount", "toContentValues-End");

        return contentValues;
    }

    /**
     * Creates the Knox ExchangeAccount that addNewAccount receives. The constructor arguments are
     * then set again explicitly, together with the remaining settings.
     */
    public ExchangeAccount toExchangeAccount() {
        ExchangeAccount exchangeAccount = new ExchangeAccount(emailAddress, easUser, domain, serverAddress,
                serverPassword);

        exchangeAccount.displayName = displayName;
        exchangeAccount.emailAddress = emailAddress;
        exchangeAccount.easUser = easUser;
        exchangeAccount.easDomain = domain;
        exchangeAccount.syncLookback = passedSyncDays;
        // The single sync interval is taken from the peak schedule. The off-peak and roaming
        // schedules go to their own fields further down.
        exchangeAccount.syncInterval = peakSyncSchedule;
        exchangeAccount.isDefault = isDefault;
        exchangeAccount.senderName = "";
        exchangeAccount.protocolVersion = protocolVersion;
        exchangeAccount.signature = signature;
        exchangeAccount.emailNotificationVibrateAlways = alwaysVibrateOnEmailNotification;
        exchangeAccount.serverAddress = serverAddress;
        exchangeAccount.useSSL = ssl;
        exchangeAccount.acceptAllCertificates = acceptAllCertificates;
        exchangeAccount.serverPassword = serverPassword;
        exchangeAccount.serverPathPrefix = null;
        exchangeAccount.peakStartTime = peakStartMinute;
        exchangeAccount.peakEndTime = peakEndMinute;
        exchangeAccount.peakDays = peakDays;
        exchangeAccount.offPeak = offPeakSyncSchedule;
        exchangeAccount.roamingSchedule = roamingSyncSchedule;
        exchangeAccount.retrivalSize = retrieveSize;
        exchangeAccount.periodCalendar = periodCalendar;
        exchangeAccount.isNotify = notify;
        exchangeAccount.syncContacts = syncContacts;
        exchangeAccount.syncCalendar = syncCalendar;
        // The raw certificate bytes loaded by the Cursor constructor, or null when no certificate
        // path was present.
        exchangeAccount.certificateData = certificateData;
        exchangeAccount.certificatePassword = certificatePassword;
        return exchangeAccount;
    }

    /**
     * Only the ordinal of these constants is stored, in exchangeType. Reordering them or inserting
     * one before CERT would change how stored values are read.
     */
    public enum AuthType {
        NORMAL, CERT
    }
}
