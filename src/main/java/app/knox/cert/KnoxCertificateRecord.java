/*
 * Represents one stored certificate row: it is built from a Cursor, written back through
 * ContentValues, and holds the Base64 content, password and keystore target. The certificate is
 * re-parsed from content on demand, either as a single X.509 certificate or as a
 * password-protected keystore, and turned into the CertificateInfo that keystore delete calls use.
 * Apart from status, all fields are set only by the constructor.
 */
package app.knox.cert;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.samsung.android.knox.keystore.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import app.log.LogUtil;
import app.security.KeyStoreHelper;

public class KnoxCertificateRecord {
    private String alias;
    private String content;
    private String name;
    private String password;
    private String type;
    /**
     * Package-private and written as _id, so updates and deletes aim at the same database row.
     */
    long rowId;
    private int target;
    private int keystore;
    private int status;

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned and
     * every listed column must be in the query. The Range suppression covers getColumnIndex being
     * able to return -1.
     */
    @SuppressLint({"Range"})
    public KnoxCertificateRecord(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.type = cursor.getString(cursor.getColumnIndex("type"));
        this.alias = cursor.getString(cursor.getColumnIndex("alias"));
        this.password = cursor.getString(cursor.getColumnIndex("password"));
        this.content = cursor.getString(cursor.getColumnIndex("content"));
        this.keystore = cursor.getInt(cursor.getColumnIndex("keystore"));
        this.target = cursor.getInt(cursor.getColumnIndex("target"));
        this.status = cursor.getInt(cursor.getColumnIndex("status"));
    }

    /**
     * Type "CERT", in any case, is parsed as one X.509 certificate from the Base64 content. Any
     * other type is loaded as a keystore with the password, and the certificate under its first
     * alias is returned. Every failure returns null, including a null password, bad Base64 and an
     * empty keystore with no alias.
     */
    private Certificate loadCertificate() {
        try {
            if ("CERT".equalsIgnoreCase(this.type)) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                byte[] bt = Base64.decode(this.content, Base64.DEFAULT);
                InputStream bais = new ByteArrayInputStream(bt);
                return certificateFactory.generateCertificate(bais);
            }
            KeyStore keyStoreTmp = KeyStoreHelper.loadKeyStoreFromBase64(this.content, this.password.toCharArray());
            String alias = keyStoreTmp.aliases().nextElement();
            LogUtil.debug("KnoxCert", "alias: [" + alias + "]");
            return keyStoreTmp.getCertificate(alias);
        } catch (KeyStoreException e) {
            LogUtil.errorWithCause("KnoxCert", "KeyStoreException ", e);
            return null;
        } catch (NoSuchProviderException e2) {
            LogUtil.errorWithCause("KnoxCert", "NoSuchProviderException ", e2);
            return null;
        } catch (NoSuchAlgorithmException e3) {
            LogUtil.errorWithCause("KnoxCert", "NoSuchAlgorithmException ", e3);
            return null;
        } catch (CertificateException e4) {
            LogUtil.errorWithCause("KnoxCert", "CertificateException ", e4);
            return null;
        } catch (IOException e5) {
            LogUtil.errorWithCause("KnoxCert", "IOException ", e5);
            return null;
        } catch (Exception e6) {
            LogUtil.errorWithCause("KnoxCert", "Exception ", e6);
            return null;
        }
    }

    /**
     * Parses the content again on every call. Returns null when loading fails; otherwise it gives
     * the same result as getCertificateInfo.
     */
    public CertificateInfo getInstallInfo() {
        Certificate cert = loadCertificate();
        return cert != null ? new CertificateInfo(cert) : null;
    }

    /**
     * Also re-parses on each call, and is null when the certificate cannot be loaded.
     */
    public CertificateInfo getCertificateInfo() {
        Certificate cert = loadCertificate();
        return cert != null ? new CertificateInfo(cert) : null;
    }

    public String getAlias() {
        return this.alias;
    }

    public long getRowId() {
        return this.rowId;
    }

    public int getKeystore() {
        return this.keystore;
    }

    public String getName() {
        return this.name;
    }

    public String getPassword() {
        return this.password;
    }

    public int getStatus() {
        return this.status;
    }

    public String getType() {
        return this.type;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Changes only this object; the database sees the new status once the record is passed to an
     * update.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Writes the same columns the constructor reads, including _id, so a round trip keeps the row
     * identity.
     */
    public ContentValues toContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", Long.valueOf(this.rowId));
        initialValues.put("name", this.name);
        initialValues.put("type", this.type);
        initialValues.put("alias", this.alias);
        initialValues.put("password", this.password);
        initialValues.put("content", this.content);
        initialValues.put("keystore", Integer.valueOf(this.keystore));
        initialValues.put("target", Integer.valueOf(this.target));
        initialValues.put("status", Integer.valueOf(this.status));
        return initialValues;
    }

    /**
     * Masks the password and leaves out the certificate content, so instances can go into logs.
     */
    public String toString() {
        return "KnoxCert{mId=" + this.rowId + ", mName='" + this.name + "', mType='" + this.type + "', mAlias='" + this.alias + "', mPassword='******', mKeystore=" + this.keystore + ", mStatus=" + this.status + ", mTarget=" + this.target + '}';
    }
}
