/*
 * Carries one email account's settings as plain public fields: display data, incoming and outgoing
 * server details, notification flags, signature and sender name. It is filled either from a Knox
 * Account through fromAccount or from a database row through the Cursor constructor. The two paths
 * fill different subsets, and any field a path skips keeps its Java default (null, 0 or false).
 * Only the Cursor path sets rowId, the passwords, the TLS flags, isNotify, silentVibrate and
 * status.
 */
package app.email;

import android.database.Cursor;
import android.text.TextUtils;

import app.log.IntBoolConverter;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.HostAuth;

import knox.provider.KnoxProviderUtils;

public class EmailAccountData {
    public long accountId;
    /**
     * Row _id read from the cursor; stays 0 for objects built by fromAccount.
     */
    public int rowId;
    public String displayName;
    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    /**
     * Set only by the Cursor constructor, and there always to the same value as
     * incomingServerPassword.
     */
    public String outgoingServerPassword;
    public boolean incomingUseSsl;
    public boolean incomingUseTls;
    public boolean incomingAcceptAllCertificates;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public boolean outgoingUseSsl;
    public boolean outgoingUseTls;
    public boolean outgoingAcceptAllCertificates;
    public boolean isNotify;
    public boolean isDefault;
    public int status;
    public boolean alwaysVibrate;
    public boolean silentVibrate;
    public String signature;
    public String senderName;
    public String incomingServerPassword;

    public EmailAccountData() {
    }

    /**
     * account must be non-null, since its fields are read directly. A null hostAuthRecv or
     * hostAuthSend does not fail: that side's strings stay null, its port 0 and its flags false.
     */
    public static EmailAccountData fromAccount(Account account) {
        EmailAccountData data = new EmailAccountData();
        data.accountId = account.id;
        data.displayName = account.displayName;
        data.emailAddress = account.emailAddress;
        data.isDefault = account.isDefault;
        data.senderName = account.senderName;
        data.signature = account.signature;
        HostAuth hostAuthRecv = account.hostAuthRecv;
        if (hostAuthRecv != null) {
            data.incomingServerLogin = hostAuthRecv.login;
            data.incomingAcceptAllCertificates = hostAuthRecv.acceptAllCertificates;
            data.incomingServerPort = hostAuthRecv.port;
            data.incomingUseSsl = hostAuthRecv.useSSL;
            data.incomingServerAddress = hostAuthRecv.address;
            data.incomingProtocol = hostAuthRecv.protocol;
        }
        HostAuth hostAuthSend = account.hostAuthSend;
        if (hostAuthSend != null) {
            data.outgoingServerLogin = hostAuthSend.login;
            data.outgoingAcceptAllCertificates = hostAuthSend.acceptAllCertificates;
            data.outgoingServerPort = hostAuthSend.port;
            data.outgoingUseSsl = hostAuthSend.useSSL;
            data.outgoingServerAddress = hostAuthSend.address;
            data.outgoingProtocol = hostAuthSend.protocol;
        }
        // The account's vibrate-always setting maps to alwaysVibrate; silentVibrate is not set on
        // this path.
        data.alwaysVibrate = account.emailNotificationVibrateAlways;
        return data;
    }

    /**
     * Reads the row the cursor currently points at and never moves the cursor. Each column is
     * looked up by name and read only when getColumnIndex finds it (index above -1). A projection
     * with fewer columns therefore leaves those fields at their defaults instead of throwing.
     */
    public EmailAccountData(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("name");
        if (columnIndex > -1) {
            displayName = cursor.getString(columnIndex);
        }

        int emailColumnIndex = cursor.getColumnIndex("email_address");
        if (emailColumnIndex > -1) {
            emailAddress = cursor.getString(emailColumnIndex);
        }

        int index = cursor.getColumnIndex("incoming_protocol");
        if (index > -1) {
            // isNull is checked first because getString would give null and toLowerCase would then
            // throw. A stored value such as IMAP becomes imap. Only the incoming protocol is
            // lowercased; the outgoing one is kept as stored.
            incomingProtocol = cursor.isNull(index) ? null : cursor.getString(index).toLowerCase();
        }

        index = cursor.getColumnIndex("incoming_server_address");
        if (index > -1) {
            incomingServerAddress = cursor.getString(index);
        }

        index = cursor.getColumnIndex("incoming_server_port");
        if (index > -1) {
            incomingServerPort = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("incoming_server_login");
        if (index > -1) {
            incomingServerLogin = cursor.getString(index);
        }

        index = cursor.getColumnIndex("incoming_server_use_ssl");
        if (index > -1) {
            // Integer flag columns are turned into booleans through IntBoolConverter, and every
            // boolean column below follows the same pattern.
            incomingUseSsl = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("incoming_server_use_tls");
        if (index > -1) {
            incomingUseTls = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("incoming_server_accept_all_certificate");
        if (index > -1) {
            incomingAcceptAllCertificates = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_protocol");
        if (index > -1) {
            outgoingProtocol = cursor.getString(index);
            // A present but null or empty protocol falls back to smtp. If the column is absent,
            // outgoingProtocol stays null.
            if (TextUtils.isEmpty(outgoingProtocol)) {
                outgoingProtocol = "smtp";
            }
        }

        index = cursor.getColumnIndex("outgoing_server_address");
        if (index > -1) {
            outgoingServerAddress = cursor.getString(index);
        }

        index = cursor.getColumnIndex("outgoing_server_port");
        if (index > -1) {
            outgoingServerPort = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("outgoing_server_login");
        if (index > -1) {
            outgoingServerLogin = cursor.getString(index);
        }

        index = cursor.getColumnIndex("outgoing_server_use_ssl");
        if (index > -1) {
            outgoingUseSsl = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_server_use_tls");
        if (index > -1) {
            outgoingUseTls = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("outgoing_server_accept_all_certificate");
        if (index > -1) {
            outgoingAcceptAllCertificates = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("signature");
        if (index > -1) {
            signature = cursor.getString(index);
        }

        index = cursor.getColumnIndex("sender");
        if (index > -1) {
            senderName = cursor.getString(index);
        }

        index = cursor.getColumnIndex("is_notify");
        if (index > -1) {
            isNotify = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("is_default");
        if (index > -1) {
            isDefault = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("always_vibrate");
        if (index > -1) {
            alwaysVibrate = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("silent_vibrate");
        if (index > -1) {
            silentVibrate = IntBoolConverter.toBoolean(cursor.getInt(index));
        }

        index = cursor.getColumnIndex("status");
        if (index > -1) {
            status = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("_id");
        if (index > -1) {
            // _id is narrowed to int, while account_id below is read as a long.
            rowId = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("account_id");
        if (index > -1) {
            accountId = cursor.getLong(index);
        }

        // The password is not read from the row. It comes from
        // KnoxProviderUtils.getUserPassword(), which is given no row data.
        incomingServerPassword = KnoxProviderUtils.getUserPassword();
        // Normalized so that incomingServerPassword and outgoingServerPassword are never null after this
        // constructor.
        if (TextUtils.isEmpty(incomingServerPassword)) {
            incomingServerPassword = "";
        }

        // Assigned after the empty check so the outgoing side inherits the empty-string fallback;
        // moving it above that check could copy a null.
        outgoingServerPassword = incomingServerPassword;
    }
}
