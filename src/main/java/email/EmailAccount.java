/*
 * Holds the settings of one mail account: incoming and outgoing server addresses, ports, logins,
 * SSL/TLS and certificate flags, plus notification, signature and sender options. An instance
 * comes from one of three constructors: empty, from a database Cursor row, or from a plist
 * NSDictionary. toContentValues turns it back into column values whose keys match the ones the
 * Cursor constructor reads. The two readers use different key names. Only the Cursor path reads
 * rowId from its input and sets nameFallback, while the plist path fixes rowId, status, accountId
 * and the outgoing protocol to set values.
 */
package email;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import app.database.BoolUtils;

public class EmailAccount {
    public String name;
    public String emailAddress;
    public String inComingProtocol;
    public String inComingServerAddress;
    public int inComingServerPort;
    public String inComingServerLogin;
    public String outGoingProtocol;
    public String outGoingServerAddress;
    public int outGoingServerPort;
    public String outGoingServerLogin;
    /** Server passwords handed to the agent; not stored. */
    public String inComingServerPassword;
    public String outGoingServerPassword;
    public boolean outGoingServerUseSSL;
    public boolean outGoingServerUseTLS;
    public boolean outGoingServerAcceptAllCertificates;
    public boolean inComingServerUseSSL;
    public boolean inComingServerUseTLS;
    public boolean inComingServerAcceptAllCertificates;
    public String signature;
    public boolean isNotify;
    public String senderName;
    public boolean alwaysVibrate;
    public boolean silentVibrate;
    public boolean isDefault;
    /**
     * Written and read as a plain int under the "status" column; the plist constructor always sets
     * it to 4.
     */
    public int status;
    public int target;
    /**
     * Stored as a long under "account_id"; the plist constructor sets it to -1 rather than reading
     * it.
     */
    public long accountId;
    /**
     * Filled only from the "_id" column by the Cursor constructor; toContentValues never puts it.
     */
    public int rowId;
    /**
     * Copy of name taken in the Cursor constructor, replaced by "" when name is null or empty; the
     * plist constructor leaves it null.
     */
    public String nameFallback;
    /**
     * On the Cursor path this equals nameFallback, so it is never null there; on the plist path it
     * equals name, or stays null when the "name" key is missing.
     */
    public String displayName;

    /**
     * Leaves every field at its Java default: null strings, zero numbers and false flags, so rowId
     * and accountId are 0 here, not -1.
     */
    public EmailAccount() {
    }

    /**
     * Builds column values for an insert or update. Keys match the names the Cursor constructor
     * looks up, so most values read back into the same fields, except that incoming_protocol comes
     * back lowercased and an empty outgoing_protocol comes back as "smtp". Passwords, rowId,
     * nameFallback and displayName are not put. Flags go in as Boolean objects and are read back
     * with getInt and BoolUtils.intToBool.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("name", name);
        result.put("email_address", emailAddress);
        result.put("incoming_protocol", inComingProtocol);
        result.put("incoming_server_address", inComingServerAddress);
        result.put("incoming_server_port", inComingServerPort);
        result.put("incoming_server_login", inComingServerLogin);
        result.put("outgoing_server_address", outGoingServerAddress);
        result.put("outgoing_server_port", outGoingServerPort);
        result.put("outgoing_server_login", outGoingServerLogin);
        // The certificate keys end in singular "certificate", the same spelling the Cursor
        // constructor looks up, so a rename must change both places.
        result.put("incoming_server_use_ssl", inComingServerUseSSL);
        result.put("incoming_server_use_tls", inComingServerUseTLS);
        result.put("incoming_server_accept_all_certificate", inComingServerAcceptAllCertificates);
        result.put("outgoing_server_use_ssl", outGoingServerUseSSL);
        result.put("outgoing_server_use_tls", outGoingServerUseTLS);
        result.put("outgoing_server_accept_all_certificate", outGoingServerAcceptAllCertificates);
        result.put("sender", senderName);
        result.put("signature", signature);
        result.put("is_notify", isNotify);
        result.put("is_default", isDefault);
        result.put("always_vibrate", alwaysVibrate);
        result.put("silent_vibrate", silentVibrate);
        result.put("outgoing_protocol", outGoingProtocol);
        result.put("account_id", accountId);
        result.put("status", status);
        result.put("target", target);
        return result;
    }

    @Override
    public String toString() {
        // Lists the persisted settings with both passwords shown as fixed asterisks, so the text
        // never carries a password value; rowId, nameFallback and displayName are left out.
        return "name=" + this.name + ", emailAddress=" + this.emailAddress + ", incomingProtocol=" + this
                .inComingProtocol + ", incomingServerAddress=" + this.inComingServerAddress + ", incomingServerPort=" + this.inComingServerPort + ", incomingServerLogin=" + this.inComingServerLogin + ", incomingServerPassword=" + "********" + ", outgoingProtocol=" + this.outGoingProtocol + ", outgoingServerAddress=" + this.outGoingServerAddress + ", outgoingServerPort=" + this.outGoingServerPort + ", outgoingServerLogin=" + this.outGoingServerLogin + ", outgoingServerPassword=" + "********" + ", outgoingServerUseSSL=" + this.outGoingServerUseSSL + ", outgoingServerUseTLS=" + this.outGoingServerUseTLS + ", outgoingServerAcceptAllCertificates=" + this.outGoingServerAcceptAllCertificates + ", incomingServerUseSSL=" + this.inComingServerUseSSL + ", incomingServerUseTLS=" + this.inComingServerUseTLS + ", incomingServerAcceptAllCertificates=" + this.inComingServerAcceptAllCertificates + ", signature=" + this.signature + ", isNotify=" + this.isNotify + ", sender=" + this.senderName + ", alwaysVibrate=" + this.alwaysVibrate + ", silentVibrate=" + this.silentVibrate + ", isDefault=" + this.isDefault + ", status=" + this.status + ", target=" + this.target + ", accountId=" + this.accountId;
    }

    /**
     * Reads the row the cursor is currently positioned on, looking up each column by name.
     * getColumnIndex gives -1 for a column not in the projection, so a query that selects only
     * some columns leaves the other fields at their defaults instead of failing.
     */
    public EmailAccount(Cursor cursor) {
        int nameIndex = cursor.getColumnIndex("name");
        if (nameIndex > -1) {
            name = cursor.getString(nameIndex);
            nameFallback = name;
        }
        int emailIndex = cursor.getColumnIndex("email_address");
        if (emailIndex > -1) {
            emailAddress = cursor.getString(emailIndex);
        }
        int incomingProtocolIndex = cursor.getColumnIndex("incoming_protocol");
        if (incomingProtocolIndex > -1) {
            // Checking isNull first keeps toLowerCase from running on a missing value; a stored
            // "IMAP" becomes "imap".
            inComingProtocol = cursor.isNull(incomingProtocolIndex) ? null : cursor.getString(incomingProtocolIndex).toLowerCase();
        }
        int incomingAddressIndex = cursor.getColumnIndex("incoming_server_address");
        if (incomingAddressIndex > -1) {
            inComingServerAddress = cursor.getString(incomingAddressIndex);
        }
        int incomingPortIndex = cursor.getColumnIndex("incoming_server_port");
        if (incomingPortIndex > -1) {
            inComingServerPort = cursor.getInt(incomingPortIndex);
        }
        int incomingLoginIndex = cursor.getColumnIndex("incoming_server_login");
        if (incomingLoginIndex > -1) {
            inComingServerLogin = cursor.getString(incomingLoginIndex);
        }
        int incomingUseSslIndex = cursor.getColumnIndex("incoming_server_use_ssl");
        if (incomingUseSslIndex > -1) {
            // Flags are stored as integers and converted with BoolUtils.intToBool; every boolean
            // column below uses the same conversion.
            inComingServerUseSSL = BoolUtils.intToBool(cursor.getInt(incomingUseSslIndex));
        }
        int incomingUseTlsIndex = cursor.getColumnIndex("incoming_server_use_tls");
        if (incomingUseTlsIndex > -1) {
            inComingServerUseTLS = BoolUtils.intToBool(cursor.getInt(incomingUseTlsIndex));
        }
        int incomingAcceptCertificateIndex = cursor.getColumnIndex("incoming_server_accept_all_certificate");
        if (incomingAcceptCertificateIndex > -1) {
            inComingServerAcceptAllCertificates = BoolUtils.intToBool(cursor.getInt(incomingAcceptCertificateIndex));
        }
        int outgoingProtocolIndex = cursor.getColumnIndex("outgoing_protocol");
        if (outgoingProtocolIndex > -1) {
            outGoingProtocol = cursor.getString(outgoingProtocolIndex);
            // Applies only when the column is present: a null or "" value becomes "smtp", while an
            // absent column leaves outGoingProtocol null.
            if (TextUtils.isEmpty(outGoingProtocol)) {
                outGoingProtocol = "smtp";
            }
        }
        int outgoingAddressIndex = cursor.getColumnIndex("outgoing_server_address");
        if (outgoingAddressIndex > -1) {
            outGoingServerAddress = cursor.getString(outgoingAddressIndex);
        }
        int outgoingPortIndex = cursor.getColumnIndex("outgoing_server_port");
        if (outgoingPortIndex > -1) {
            outGoingServerPort = cursor.getInt(outgoingPortIndex);
        }
        int outgoingLoginIndex = cursor.getColumnIndex("outgoing_server_login");
        if (outgoingLoginIndex > -1) {
            outGoingServerLogin = cursor.getString(outgoingLoginIndex);
        }
        int outgoingUseSslIndex = cursor.getColumnIndex("outgoing_server_use_ssl");
        if (outgoingUseSslIndex > -1) {
            outGoingServerUseSSL = BoolUtils.intToBool(cursor.getInt(outgoingUseSslIndex));
        }
        int outgoingUseTlsIndex = cursor.getColumnIndex("outgoing_server_use_tls");
        if (outgoingUseTlsIndex > -1) {
            outGoingServerUseTLS = BoolUtils.intToBool(cursor.getInt(outgoingUseTlsIndex));
        }
        int outgoingAcceptCertificateIndex = cursor.getColumnIndex("outgoing_server_accept_all_certificate");
        if (outgoingAcceptCertificateIndex > -1) {
            outGoingServerAcceptAllCertificates = BoolUtils.intToBool(cursor.getInt(outgoingAcceptCertificateIndex));
        }
        int signatureIndex = cursor.getColumnIndex("signature");
        if (signatureIndex > -1) {
            signature = cursor.getString(signatureIndex);
        }
        int senderIndex = cursor.getColumnIndex("sender");
        if (senderIndex > -1) {
            senderName = cursor.getString(senderIndex);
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
            // Read with getLong to match the long field, unlike the other numeric columns, which
            // use getInt.
            accountId = cursor.getLong(accountIndex);
        }
        int idIndex = cursor.getColumnIndex("_id");
        if (idIndex > -1) {
            rowId = cursor.getInt(idIndex);
        }
        // Runs after all columns so displayName is set even when the name column is absent, since
        // nameFallback is then still null here and becomes "". Example: name "Work" gives
        // displayName "Work"; a name stored as "" gives "".
        if (TextUtils.isEmpty(nameFallback)) {
            nameFallback = "";
        }
        displayName = nameFallback;
    }

    /**
     * Reads a plist dictionary whose keys differ from the database column names, for example
     * "EmailAddress" rather than "email_address". A missing key leaves its field at the default.
     * Ports, flags and target are cast to NSNumber, so a key that is present with any other
     * type throws ClassCastException.
     */
    public EmailAccount(NSDictionary hashmap) {
        // On this path "name" sets displayName directly, and nameFallback stays null.
        NSObject wrapper = hashmap.objectForKey("name");
        if (wrapper != null) {
            // wrapper.toString() gives the text of a string entry; a non-string entry is turned
            // into its own text form rather than rejected.
            name = wrapper.toString();
            displayName = name;
        }
        wrapper = hashmap.objectForKey("EmailAddress");
        if (wrapper != null) {
            emailAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingProtocol");
        if (wrapper != null) {
            // Lowercased as on the Cursor path, so "POP" becomes "pop"; no key for the outgoing
            // protocol is read here.
            inComingProtocol = wrapper.toString().toLowerCase();
        }
        wrapper = hashmap.objectForKey("IncomingAddress");
        if (wrapper != null) {
            inComingServerAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingPort");
        if (wrapper != null) {
            // intValue converts whatever number the entry holds, so a real number such as 993.0
            // becomes 993.
            inComingServerPort = ((NSNumber) wrapper).intValue();
        }
        wrapper = hashmap.objectForKey("IncomingLogin");
        if (wrapper != null) {
            inComingServerLogin = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("OutgoingAddress");
        if (wrapper != null) {
            outGoingServerAddress = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("OutgoingPort");
        if (wrapper != null) {
            outGoingServerPort = ((NSNumber) wrapper).intValue();
        }
        wrapper = hashmap.objectForKey("OutgoingLogin");
        if (wrapper != null) {
            outGoingServerLogin = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("IncomingUseSSL");
        if (wrapper != null) {
            // boolValue on NSNumber covers the plist boolean entries; the same cast and call read
            // every flag below.
            inComingServerUseSSL = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("IncomingUseTLS");
        if (wrapper != null) {
            inComingServerUseTLS = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("IncomingAcceptAllCerts");
        if (wrapper != null) {
            inComingServerAcceptAllCertificates = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingUseSSL");
        if (wrapper != null) {
            outGoingServerUseSSL = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingUseTLS");
        if (wrapper != null) {
            outGoingServerUseTLS = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("OutgoingAcceptAllCerts");
        if (wrapper != null) {
            outGoingServerAcceptAllCertificates = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("Sender");
        if (wrapper != null) {
            senderName = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("Signature");
        if (wrapper != null) {
            signature = wrapper.toString();
        }
        wrapper = hashmap.objectForKey("Notify");
        if (wrapper != null) {
            isNotify = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("DefaultAccount");
        if (wrapper != null) {
            isDefault = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("AlwaysVibrateOnEmailNotification");
        if (wrapper != null) {
            alwaysVibrate = ((NSNumber) wrapper).boolValue();
        }
        wrapper = hashmap.objectForKey("SilentVibrateOnEmailNotification");
        if (wrapper != null) {
            silentVibrate = ((NSNumber) wrapper).boolValue();
        }
        // This key is lowercase like "name", unlike the capitalised keys above, so a dictionary
        // using "Target" leaves target at 0.
        wrapper = hashmap.objectForKey("target");
        if (wrapper != null) {
            target = ((NSNumber) wrapper).intValue();
        }
        // Set unconditionally after all keys, so no dictionary entry can change these four values.
        rowId = -1;
        status = 4;
        outGoingProtocol = "smtp";
        accountId = -1;
    }
}
