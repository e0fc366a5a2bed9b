package email;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dd.plist.HashmapWrapper;
import com.dd.plist.NumberWrapper;
import com.dd.plist.PlistObject;

import app.database.BoolUtils;

/**
 * Settings for one mail account: incoming and outgoing server details, security flags and
 * notification options. An instance is built from a database row or from a plist dictionary, and
 * toContentValues turns it back into column values.
 */
public class EmailAccount2 {
    public String name;
    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public boolean outgoingServerUseSsl;
    public boolean outgoingServerUseTls;
    public boolean outgoingAcceptAllCertificates;
    public boolean incomingServerUseSsl;
    public boolean incomingServerUseTls;
    public boolean incomingAcceptAllCertificates;
    public String signature;
    public boolean isNotify;
    public String sender;
    public boolean alwaysVibrate;
    public boolean silentVibrate;
    public boolean isDefault;
    public int status;
    public int target;
    public long accountId;
    public int rowId;
    public String nameFallback;
    public String displayName;

    /**
     * Every field keeps its Java default: null strings, zero numbers and false flags.
     */
    public EmailAccount2() {
    }

    /**
     * Column names here match the ones the Cursor constructor reads. rowId, nameFallback and
     * displayName are not written, so the "_id" key is left to the database. Boolean fields are
     * put as Booleans, and the Cursor constructor reads them back as ints through
     * BoolUtils.intToBool.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("name", name);
        result.put("email_address", emailAddress);
        result.put("incoming_protocol", incomingProtocol);
        result.put("incoming_server_address", incomingServerAddress);
        result.put("incoming_server_port", incomingServerPort);
        result.put("incoming_server_login", incomingServerLogin);
        result.put("outgoing_server_address", outgoingServerAddress);
        result.put("outgoing_server_port", outgoingServerPort);
        result.put("outgoing_server_login", outgoingServerLogin);
        result.put("incoming_server_use_ssl", incomingServerUseSsl);
        result.put("incoming_server_use_tls", incomingServerUseTls);
        result.put("incoming_server_accept_all_certificate", incomingAcceptAllCertificates);
        result.put("outgoing_server_use_ssl", outgoingServerUseSsl);
        result.put("outgoing_server_use_tls", outgoingServerUseTls);
        result.put("outgoing_server_accept_all_certificate", outgoingAcceptAllCertificates);
        result.put("sender", sender);
        result.put("signature", signature);
        result.put("is_notify", isNotify);
        result.put("is_default", isDefault);
        result.put("always_vibrate", alwaysVibrate);
        result.put("silent_vibrate", silentVibrate);
        result.put("outgoing_protocol", outgoingProtocol);
        result.put("account_id", accountId);
        result.put("status", status);
        result.put("target", target);
        return result;
    }

    /**
     * Both password entries print a fixed mask, and this class holds no password field, so no
     * secret ever appears in this text. rowId, nameFallback and displayName are left out.
     */
    @Override
    public String toString() {
        return "name=" + this.name + ", emailAddress=" + this.emailAddress + ", incomingProtocol=" + this
                .incomingProtocol + ", incomingServerAddress=" + this.incomingServerAddress + ", incomingServerPort=" + this.incomingServerPort + ", incomingServerLogin=" + this.incomingServerLogin + ", incomingServerPassword=" + "********" + ", outgoingProtocol=" + this.outgoingProtocol + ", outgoingServerAddress=" + this.outgoingServerAddress + ", outgoingServerPort=" + this.outgoingServerPort + ", outgoingServerLogin=" + this.outgoingServerLogin + ", outgoingServerPassword=" + "********" + ", outgoingServerUseSSL=" + this.outgoingServerUseSsl + ", outgoingServerUseTLS=" + this.outgoingServerUseTls + ", outgoingServerAcceptAllCertificates=" + this.outgoingAcceptAllCertificates + ", incomingServerUseSSL=" + this.incomingServerUseSsl + ", incomingServerUseTLS=" + this.incomingServerUseTls + ", incomingServerAcceptAllCertificates=" + this.incomingAcceptAllCertificates + ", signature=" + this.signature + ", isNotify=" + this.isNotify + ", sender=" + this.sender + ", alwaysVibrate=" + this.alwaysVibrate + ", silentVibrate=" + this.silentVibrate + ", isDefault=" + this.isDefault + ", status=" + this.status + ", target=" + this.target + ", accountId=" + this.accountId;
    }

    /**
     * Reads only the columns the cursor actually has. getColumnIndex returns -1 for an absent
     * column, which leaves that field at its default, so a partial projection is accepted.
     */
    public EmailAccount2(Cursor cursor) {
        int nameIndex = cursor.getColumnIndex("name");
        if (nameIndex > -1) {
            name = cursor.getString(nameIndex);
        }
        int emailIndex = cursor.getColumnIndex("email_address");
        if (emailIndex > -1) {
            emailAddress = cursor.getString(emailIndex);
        }
        int incomingProtocolIndex = cursor.getColumnIndex("incoming_protocol");
        // Lowercased so the protocol compares the same way as in the plist constructor, which also
        // lowercases it.
        if (incomingProtocolIndex > -1) {
            incomingProtocol = cursor.getString(incomingProtocolIndex).toLowerCase();
        }
        int incomingAddressIndex = cursor.getColumnIndex("incoming_server_address");
        if (incomingAddressIndex > -1) {
            incomingServerAddress = cursor.getString(incomingAddressIndex);
        }
        int incomingPortIndex = cursor.getColumnIndex("incoming_server_port");
        if (incomingPortIndex > -1) {
            incomingServerPort = cursor.getInt(incomingPortIndex);
        }
        int incomingLoginIndex = cursor.getColumnIndex("incoming_server_login");
        if (incomingLoginIndex > -1) {
            incomingServerLogin = cursor.getString(incomingLoginIndex);
        }
        int incomingUseSslIndex = cursor.getColumnIndex("incoming_server_use_ssl");
        if (incomingUseSslIndex > -1) {
            incomingServerUseSsl = BoolUtils.intToBool(cursor.getInt(incomingUseSslIndex));
        }
        int incomingUseTlsIndex = cursor.getColumnIndex("incoming_server_use_tls");
        if (incomingUseTlsIndex > -1) {
            incomingServerUseTls = BoolUtils.intToBool(cursor.getInt(incomingUseTlsIndex));
        }
        int incomingAcceptCertificateIndex = cursor.getColumnIndex("incoming_server_accept_all_certificate");
        if (incomingAcceptCertificateIndex > -1) {
            incomingAcceptAllCertificates = BoolUtils.intToBool(cursor.getInt(incomingAcceptCertificateIndex));
        }
        int outgoingProtocolIndex = cursor.getColumnIndex("outgoing_protocol");
        if (outgoingProtocolIndex > -1) {
            // TextUtils.isEmpty is true for both null and "", so a stored row with no outgoing
            // protocol ends up as "smtp". If the column is absent from the cursor, the field stays
            // null instead.
            outgoingProtocol = cursor.getString(outgoingProtocolIndex);
            if (TextUtils.isEmpty(outgoingProtocol)) {
                outgoingProtocol = "smtp";
            }
        }
        int outgoingAddressIndex = cursor.getColumnIndex("outgoing_server_address");
        if (outgoingAddressIndex > -1) {
            outgoingServerAddress = cursor.getString(outgoingAddressIndex);
        }
        int outgoingPortIndex = cursor.getColumnIndex("outgoing_server_port");
        if (outgoingPortIndex > -1) {
            outgoingServerPort = cursor.getInt(outgoingPortIndex);
        }
        int outgoingLoginIndex = cursor.getColumnIndex("outgoing_server_login");
        if (outgoingLoginIndex > -1) {
            outgoingServerLogin = cursor.getString(outgoingLoginIndex);
        }
        int outgoingUseSslIndex = cursor.getColumnIndex("outgoing_server_use_ssl");
        if (outgoingUseSslIndex > -1) {
            outgoingServerUseSsl = BoolUtils.intToBool(cursor.getInt(outgoingUseSslIndex));
        }
        int outgoingUseTlsIndex = cursor.getColumnIndex("outgoing_server_use_tls");
        if (outgoingUseTlsIndex > -1) {
            outgoingServerUseTls = BoolUtils.intToBool(cursor.getInt(outgoingUseTlsIndex));
        }
        int outgoingAcceptCertificateIndex = cursor.getColumnIndex("outgoing_server_accept_all_certificate");
        if (outgoingAcceptCertificateIndex > -1) {
            outgoingAcceptAllCertificates = BoolUtils.intToBool(cursor.getInt(outgoingAcceptCertificateIndex));
        }
        int signatureIndex = cursor.getColumnIndex("signature");
        if (signatureIndex > -1) {
            signature = cursor.getString(signatureIndex);
        }
        int senderIndex = cursor.getColumnIndex("sender");
        if (senderIndex > -1) {
            sender = cursor.getString(senderIndex);
        }
        int isNotifyIndex = cursor.getColumnIndex("is_notify");
        if (isNotifyIndex > -1) {
            isNotify = BoolUtils.intToBool(cursor.getInt(isNotifyIndex));
        }
        int isDefaultIndex = cursor.getColumnIndex("is_default");
        if (isDefaultIndex > -1) {
            isDefault = BoolUtils.intToBool(cursor.getInt(isDefaultIndex));
        }
        int alwaysVibrateOnNotificationIndex = cursor.getColumnIndex("always_vibrate");
        if (alwaysVibrateOnNotificationIndex > -1) {
            alwaysVibrate = BoolUtils.intToBool(cursor.getInt(alwaysVibrateOnNotificationIndex));
        }
        int silentVibrateOnNotificationIndex = cursor.getColumnIndex("silent_vibrate");
        if (silentVibrateOnNotificationIndex > -1) {
            silentVibrate = BoolUtils.intToBool(cursor.getInt(silentVibrateOnNotificationIndex));
        }
        int statusIndex = cursor.getColumnIndex("status");
        if (statusIndex > -1) {
            status = cursor.getInt(statusIndex);
        }
        int targetIndex = cursor.getColumnIndex("target");
        if (targetIndex > -1) {
            target = cursor.getInt(targetIndex);
        }
        int accountIndex = cursor.getColumnIndex("account_id");
        if (accountIndex > -1) {
            accountId = cursor.getInt(accountIndex);
        }
        // The database row key is kept in rowId. toContentValues never writes it back.
        int idIndex = cursor.getColumnIndex("_id");
        if (idIndex > -1) {
            rowId = cursor.getInt(idIndex);
        }
        // Normalizes a null nameFallback to "", so displayName is never null once this constructor
        // finishes.
        if (TextUtils.isEmpty(nameFallback)) {
            nameFallback = "";
        }
        displayName = nameFallback;
    }

    /**
     * Reads a plist dictionary whose keys differ from the database column names, for example
     * "EmailAddress" rather than "email_address". A missing key leaves its field at the default.
     * Ports, flags and target are cast to NumberWrapper, so a key that is present with any other
     * type throws ClassCastException.
     */
    public EmailAccount2(HashmapWrapper hashmap) {
        PlistObject wrapper = hashmap.objectForKey("name");
        if (wrapper != null) {
            name = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("EmailAddress");
        if (wrapper != null) {
            emailAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingProtocol");
        if (wrapper != null) {
            // Lowercased the same way as the Cursor path, so the protocol is stored in one case.
            incomingProtocol = wrapper.toString().toLowerCase();
        }
        wrapper = hashmap.objectForKey("IncomingAddress");
        if (wrapper != null) {
            incomingServerAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingPort");
        if (wrapper != null) {
            incomingServerPort = ((NumberWrapper) wrapper).intValue();
        }
        wrapper = hashmap.objectForKey("IncomingLogin");
        if (wrapper != null) {
            incomingServerLogin = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("OutgoingAddress");
        if (wrapper != null) {
            outgoingServerAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("OutgoingPort");
        if (wrapper != null) {
            outgoingServerPort = ((NumberWrapper) wrapper).intValue();
        }
        wrapper = hashmap.objectForKey("OutgoingLogin");
        if (wrapper != null) {
            outgoingServerLogin = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingUseSSL");
        if (wrapper != null) {
            incomingServerUseSsl = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("IncomingUseTLS");
        if (wrapper != null) {
            incomingServerUseTls = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("IncomingAcceptAllCerts");
        if (wrapper != null) {
            incomingAcceptAllCertificates = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingUseSSL");
        if (wrapper != null) {
            outgoingServerUseSsl = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingUseTLS");
        if (wrapper != null) {
            outgoingServerUseTls = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingAcceptAllCerts");
        if (wrapper != null) {
            outgoingAcceptAllCertificates = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("Sender");
        if (wrapper != null) {
            sender = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("Signature");
        if (wrapper != null) {
            signature = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("Notify");
        if (wrapper != null) {
            isNotify = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("DefaultAccount");
        if (wrapper != null) {
            isDefault = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("AlwaysVibrateOnEmailNotification");
        if (wrapper != null) {
            alwaysVibrate = ((NumberWrapper) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("SilentVibrateOnEmailNotification");
        if (wrapper != null) {
            silentVibrate = ((NumberWrapper) wrapper).boolValue();
        }
        // Lowercase "target" here, unlike the capitalized keys above.
        wrapper = hashmap.objectForKey("target");
        if (wrapper != null) {
            target = ((NumberWrapper) wrapper).intValue();
        }
        // The plist has no keys for rowId, status, outgoingProtocol or accountId, so these always
        // get the same fixed values here. rowId and accountId become -1, while the Cursor path
        // reads both from the row. outgoingProtocol is always "smtp", the same value the Cursor
        // path uses when its column is empty.
        rowId = -1;
        status = 4;
        outgoingProtocol = "smtp";
        accountId = -1;
    }
}
