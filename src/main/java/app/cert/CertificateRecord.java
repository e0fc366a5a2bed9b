/*
 * Immutable certificate record built either from a plist dictionary in a payload or from a
 * database row, and turned back into a row by getDescription, whose keys match the columns read by
 * the Cursor constructor. The password is encrypted through CipherController when written and
 * decrypted when read, so the field holds the plain value in memory. loadCertificate decodes the
 * base64 content as one X.509 certificate for CA records, or as a password-protected key store
 * otherwise.
 */
package app.cert;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Calendar;

import app.cipher.CipherController;
import app.database.DbUtils;
import app.log.LogUtil;
import app.security.KeyStoreHelper;

public class CertificateRecord {
    private final static String TAG = "a";
    public final String uniqueKey;
    public final String certFileName;
    public final String content;
    public final String alias;
    public final String password;
    public final boolean caCert;

    /**
     * Used to parse one certificate record from plist
     */
    protected CertificateRecord(NSDictionary certMap) {
        // The key joins the current time in milliseconds and the identity hash from
        // super.hashCode; for example, time 1000 and hash 42 give "1000-42".
        uniqueKey = Calendar.getInstance().getTimeInMillis() + "-" + super.hashCode();
        certFileName = PListUtils.getString(certMap, "certificateFileName");
        content = PListUtils.getString(certMap, "content");
        alias = PListUtils.getString(certMap, "Alias");
        password = PListUtils.getString(certMap, "Password");
        // A missing IsCaCert entry defaults to false, so the record is treated as a key store
        // rather than a CA certificate.
        caCert = PListUtils.getBoolean(certMap, "IsCaCert", Boolean.FALSE);
    }

    protected CertificateRecord(Cursor cursor) {
        uniqueKey = cursor.getString(DbUtils.getColumnIndex(cursor, "_id"));
        certFileName = cursor.getString(DbUtils.getColumnIndex(cursor, "certname"));
        content = cursor.getString(DbUtils.getColumnIndex(cursor, "content"));
        alias = cursor.getString(DbUtils.getColumnIndex(cursor, "alias"));
        String encryptedPwd = cursor.getString(DbUtils.getColumnIndex(cursor, "password"));
        // Here we decrypt the password
        password = CipherController.getInstance().decrypt(encryptedPwd);
        // The flag is read back as an int, and any positive value means a CA certificate.
        caCert = (cursor.getInt((DbUtils.getColumnIndex(cursor, "iscacert"))) > 0);
    }

    public String getPfxFileName() {
        return certFileName + ".pfx";
    }

    public int getCertKind() {
        return caCert ? 0 : 1;
    }

    /**
     * CERT for CA records and PKCS12 otherwise, matching the two decoding branches in
     * loadCertificate.
     */
    public String getStoreType() {
        String storeType = "";
        if (caCert) {
            storeType = "CERT";
        } else {
            storeType = "PKCS12";
        }
        return storeType;
    }

    public int getStoreLocation() {
        return 5;
    }

    /**
     * Returns null whenever decoding fails, after logging the cause, so callers must check the
     * result.
     */
    public Certificate loadCertificate() {
        Certificate eicar = null;
        try {
            if (caCert) {
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                eicar = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(content, Base64.DEFAULT)));
            } else {
                // Only the first alias in the loaded key store is used; an empty store makes
                // nextElement throw, which the generic handler catches, returning null.
                KeyStore store = KeyStoreHelper.loadKeyStoreFromBase64(content, password.toCharArray());
                String alias = store.aliases().nextElement();
                LogUtil.debug(TAG, "alias: [" + alias + "]");
                eicar = store.getCertificate(alias);
            }
        } catch (KeyStoreException e) {
            LogUtil.errorWithCause(TAG, "KeyStoreException ", e);
        } catch (NoSuchProviderException e) {
            LogUtil.errorWithCause(TAG, "NoSuchProviderException ", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause(TAG, "NoSuchAlgorithmException ", e);
        } catch (CertificateException e) {
            LogUtil.errorWithCause(TAG, "CertificateException ", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "IOException ", e);
        } catch (Exception e) {
            LogUtil.errorWithCause(TAG, "Exception ", e);
        }
        return eicar;
    }

    protected ContentValues getDescription() {
        ContentValues values = new ContentValues();
        values.put("_id", uniqueKey);
        values.put("certname", certFileName);
        values.put("content", content);
        values.put("alias", alias);

        // Here we encrypt the password
        String encryptedPwd = CipherController.getInstance().encrypt(password);
        values.put("password", encryptedPwd);
        // The boolean is stored in SQLite as 1 or 0, which the greater-than-zero check in the
        // Cursor constructor reads back.
        values.put("iscacert", caCert);
        return values;
    }

    @Override
    public String toString() {
        // Leaves the content and password out of the text.
        StringBuilder builder = new StringBuilder();
        builder.append("certName: ").append(certFileName);
        builder.append(", certAlias: ").append(alias);
        builder.append(", ");
        return builder.toString();
    }
}
