/*
 * Holds one certificate record and moves it between two forms: a plist dictionary from a policy
 * payload and a row of the local certificate table. The dictionary constructor fills defaults for
 * missing keys and mints a new id. toContentValues writes the same column names the Cursor
 * constructor reads back, so a record survives a save-and-load cycle. equals decides whether a
 * stored certificate can be kept as it is when a payload arrives again.
 */
package afw.certificate;

import afw.AfwManager;
import afw.AfwManager.ProfileStatus;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DbUtils;
import app.log.LogUtil;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class AfwCert
{
    /** Entity id */
    public String id;
    
    /** isCaCert */
    public boolean isCaCert;
    
    /** Certificate name */
    public String certName;
    
    /** Content */
    public String content;
    
    /** Password */
    public String password;
    
    public AfwManager.ProfileStatus status = AfwManager.ProfileStatus.PENDING;
    
    /** certAlias */
    public String alias;
    
    public AfwCert(NSDictionary nsDictionary) {
        LogUtil.debug("AfwCert", "AfwCert NSDictionary-Begin");
        // The id is the current time in milliseconds, a dash, then Object's identity hash (super
        // bypasses the hashCode override below), so two records parsed in the same millisecond
        // still usually get different ids.
        id = Calendar.getInstance().getTimeInMillis() + "-" + super.hashCode();
        if (nsDictionary.objectForKey("certificateFileName") != null) {
            certName = nsDictionary.objectForKey("certificateFileName").toString();
        } else {
            certName = "";
        }
        if (nsDictionary.objectForKey("content") != null) {
            content = nsDictionary.objectForKey("content").toString();
        } else {
            content = "";
        }
        // IsCaCert must be a plist number when present, or the cast throws ClassCastException;
        // when absent the flag stays false.
        NSObject caCertObject = nsDictionary.objectForKey("IsCaCert");
        if (caCertObject != null) {
            isCaCert = ((NSNumber) caCertObject).boolValue();
        }
        NSObject pwObject = nsDictionary.objectForKey("Password");
        if (pwObject != null) {
            // A missing password becomes an empty string rather than null, so installPrivateKey
            // and saveCert can call toCharArray on it without a null check.
            password = pwObject.toString();
        } else {
            password = "";
        }
        NSObject aliasObject = nsDictionary.objectForKey("Alias");
        if (aliasObject != null) {
            alias = aliasObject.toString();
        } else {
            alias = "";
        }
        LogUtil.debug("AfwCert", this.toString());
        LogUtil.debug("AfwCert", "AfwCert NSDictionary-End");
    }
    
    /**
     * Column names here must match the ones the Cursor constructor reads. Status is stored as its
     * ordinal, so reordering the ProfileStatus constants would change the meaning of rows already
     * stored.
     */
    public ContentValues toContentValues() {
        LogUtil.debug("AfwCert", "toContentValues-Begin");
        ContentValues values = new ContentValues();
        values.put("certname",  certName);
        values.put("content",  content);
        values.put("iscacert",  isCaCert);
        values.put("status",  status.ordinal());
        values.put("password",  password);
        values.put("alias",  alias);
        values.put("_id",  id);
        LogUtil.debug("AfwCert", "toContentValues-End");
        return values;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        
        if (!(obj instanceof AfwCert)) return false;
        
        AfwCert newCert = (AfwCert) obj;
        // Only this object's status is checked, so a stored record that is ERROR or PENDING never
        // equals anything, and saveCert then replaces and reinstalls it.
        if (status.ordinal() == ProfileStatus.ERROR.ordinal() || status.ordinal() == ProfileStatus.PENDING.ordinal()) return false;
        return (isCaCert == newCert.isCaCert 
                && StringUtils.equals(certName, newCert.certName) 
                && StringUtils.equals(content, newCert.content) 
                && StringUtils.equals(alias, newCert.alias) 
                && StringUtils.equals(password, newCert.password));
    }
    
    @Override
    public int hashCode() {
        // Uses only certName and content, which equals also compares, so equal records share a
        // hash; for example "a.pem" with content "XYZ" hashes the string "a.pemXYZ", and null
        // fields concatenate as "null" without throwing.
        return (certName + content).hashCode();
    }
    
    @Override
    public String toString() {
        // Content and password are left out of the logged text.
        return super.toString() + " certName: "  + certName + " isCaCert: " + isCaCert + " certAlias: " + alias; 
    }
    
    /**
     * Reads each column by name. The status ordinal indexes ProfileStatus.values(), so a stored
     * number outside that range throws ArrayIndexOutOfBoundsException.
     */
    public AfwCert(Cursor cursor) {
        LogUtil.debug("AfwCert", "AfwCert cursor-Begin");
        id = cursor.getString(DbUtils.getColumnIndex(cursor, "_id"));
        LogUtil.debug("AfwCert", "id = " + id);
        certName = cursor.getString(DbUtils.getColumnIndex(cursor, "certname"));
        LogUtil.debug("AfwCert", "mCertName = " + certName);
        content = cursor.getString(DbUtils.getColumnIndex(cursor, "content"));
        // Any stored value above zero counts as a CA certificate, which matches how the boolean is
        // written by toContentValues.
        isCaCert = (cursor.getInt(DbUtils.getColumnIndex(cursor, "iscacert")) > 0);
        LogUtil.debug("AfwCert", "isCaCert = " + isCaCert);
        int statusOrdinal = cursor.getInt(DbUtils.getColumnIndex(cursor, "status"));
        status = ProfileStatus.values()[statusOrdinal];
        LogUtil.debug("AfwCert", "Cert status = " + statusOrdinal);
        password = cursor.getString(DbUtils.getColumnIndex(cursor, "password"));
        
        //Get alias from database
        alias = cursor.getString(DbUtils.getColumnIndex(cursor, "alias"));
        LogUtil.debug("AfwCert", "Cert alias = " + alias);
        LogUtil.debug("AfwCert", "AfwCert cursor-End");
    }
}
