/*
 * Holds one certificate-authentication entry. It can be built from a database row through a Cursor
 * or from a JSON object, and written back as ContentValues whose keys match the Cursor column
 * names. Validity dates are kept as MM/dd/yyyy strings: setNotBefore and setNotAfter format Date
 * values into that pattern, isValid parses them back to compare with today, and the two formatted
 * getters reparse them into a locale short date. The JSON path fills certData and requestId, which
 * the Cursor path and toContentValues never touch, and no dates are read from JSON.
 */
package app.cert;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.IdentityApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.LogUtil;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Object to hold basic information for Certificate Authentication
 */
public class CertAuthInfo {
    /**
     * Thumbprint of the certificate
     */
    private String thumbprint;
    /**
     * Android alias
     */
    private String alias;
    /**
     * Certificate serial number
     */
    private String serialNumber;
    /**
     * Display name of the certificate
     */
    private String displayName;
    /**
     * Subject of the cert
     */
    private String subject;
    /**
     * Status of the cert, defaults to 0
     */
    public int status;
    /**
     * Date of certificate is valid starting
     */
    private String notBeforeDate;
    /**
     * Date of certificate is valid until
     */
    private String notAfterDate;
    /**
     * Certificate data
     */
    private String certData;
    /**
     * Issuer of the certificate
     */
    private String issuer;
    /**
     * Request id of the certificate
     */
    private String requestId;
    /**
     * Single pattern used for both storing and parsing the two dates, so every stored date string
     * must follow MM/dd/yyyy for isValid and the formatted getters to read it back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Create certificate information from cursor query after select
     *
     * @param c Cursor currently at the row to parse information from
     */
    @SuppressLint("Range")
    public CertAuthInfo(Cursor c) {
        // Columns are looked up by name, so column order in the select does not matter, but the
        // query must include all nine columns read here.
        thumbprint = c.getString(c.getColumnIndex("dc_cert_thumbprint"));
        serialNumber = c.getString(c.getColumnIndex("dc_cert_serial_number"));
        alias = c.getString(c.getColumnIndex("dc_cert_alias"));
        displayName = c.getString(c.getColumnIndex("dc_cert_display_name"));
        subject = c.getString(c.getColumnIndex("dc_cert_subject"));
        status = c.getInt(c.getColumnIndex("status"));
        notBeforeDate = c.getString(c.getColumnIndex("dc_not_before_date"));
        notAfterDate = c.getString(c.getColumnIndex("dc_not_after_date"));
        issuer = c.getString(c.getColumnIndex("dc_cert_auth_issuer"));
    }

    /**
     * Turns a stored MM/dd/yyyy string into the device-locale short date, upper-cased. A null
     * input gives null, and a string that does not parse is logged and returned unchanged, so
     * callers may receive the raw stored text.
     */
    private String formatDate(String dateString) {
        Date date;
        if (dateString == null) {
            return null;
        }
        try {
            date = dateFormat.parse(dateString);
            // The locale is taken from the application's current resource configuration at call
            // time, so the text follows the UI locale when the getter runs, not when the object
            // was built.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, IdentityApplication.getInstance().getResources().getConfiguration().locale);
            dateString = df.format(date).toUpperCase();
        } catch (ParseException e) {
            LogUtil.error("CertAuthInfo", "Error parsing not after date string:" + dateString);
        }

        return dateString;
    }

    public String getAlias() {
        return alias;
    }

    public String getCertData() {
        return certData;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get formatted date locale SHORT OMITTED TIME.
     */
    public String getNotAfterFormatted() {
        return formatDate(notAfterDate);
    }

    /**
     * Get formatted date locale SHORT OMITTED TIME.
     */
    public String getNotBeforeFormatted() {
        return formatDate(notBeforeDate);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getThumbprint() {
        return thumbprint;
    }


    /**
     * Works at day granularity, so the time of day never decides validity; any date that fails to
     * parse makes the result false.
     */
    public boolean isValid() {
        boolean isValid = true;
        // Today is formatted and then parsed back, which drops the time of day and makes currDate
        // midnight of the current day.
        String currentDate = dateFormat.format(new Date());
        try {
            Date mNotBeforeDate = dateFormat.parse(notBeforeDate);
            Date mNotAfterDate = dateFormat.parse(notAfterDate);
            Date currDate = dateFormat.parse(currentDate);
            // after and before are strict comparisons, so a certificate whose start day or end day
            // is today still counts as valid.
            if (mNotBeforeDate.after(currDate) || mNotAfterDate.before(currDate)) {
                isValid = false;
                LogUtil.info("CertAuthInfo", "Cert is not valid:" + thumbprint + ":" + notBeforeDate + ":" + notAfterDate + ":" + currentDate);
            }
        } catch (ParseException e) {
            isValid = false;
            LogUtil.error("CertAuthInfo", "Error parsing date string:" + notBeforeDate + ":" + notAfterDate + ":" + currentDate);
        }
        return isValid;
    }

    /**
     * A null argument leaves the previously stored date in place rather than clearing it.
     */
    public void setNotAfter(Date notAfter) {
        if (notAfter != null) {
            this.notAfterDate = dateFormat.format(notAfter);
        }
    }

    public void setNotBefore(Date notBefore) {
        if (notBefore != null) {
            this.notBeforeDate = dateFormat.format(notBefore);
        }
    }

    /**
     * Keys mirror the columns read by the Cursor constructor. Blank dates and a blank issuer are
     * left out, so an update built from these values leaves those columns as they are. The other
     * five fields are always put, null included.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("dc_cert_thumbprint", thumbprint);
        values.put("dc_cert_serial_number", serialNumber);

        values.put("dc_cert_alias", alias);
        values.put("dc_cert_display_name", displayName);
        values.put("dc_cert_subject", subject);
        values.put("status", status);
        if (StringUtils.isNotBlank(notBeforeDate))
            values.put("dc_not_before_date", notBeforeDate);
        if (StringUtils.isNotBlank(notAfterDate))
            values.put("dc_not_after_date", notAfterDate);
        if (StringUtils.isNotBlank(issuer))
            values.put("dc_cert_auth_issuer", issuer);
        return values;
    }

    @Override
    public String toString() {
        // Labels the thumbprint as mUuid and omits dates, issuer, request id and certificate data.
        return "CertAuthInfo{" +
                "mUuid=" + thumbprint +
                ", mAlias='" + alias + '\'' +
                ", mSerialNumber='" + serialNumber + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mSubject='" + subject + '\'' +
                ", mStatus='" + status + '\'' +
                '}';
    }

    /**
     * Create a certificate object from json
     */
    public CertAuthInfo(JSONObject json) {
        // The other fields are filled only when a non-blank thumbprint is present; otherwise they
        // stay null and status keeps its default 0.
        thumbprint = json.optString("Thumbprint", null);
        if (StringUtils.isNotBlank(thumbprint)) {
            serialNumber = json.optString("SerialNumber", null);
            // optString without a fallback returns an empty string for a missing key, so a JSON
            // object without RequestId yields the alias "_DCCertAuth".
            requestId = json.optString("RequestId");
            // Alias is the request id with the _DCCertAuth suffix
            alias = requestId + "_DCCertAuth";
            certData = json.optString("CertData", null);
            displayName = json.optString("DisplayName", null);
            subject = json.optString("Subject", null);
            issuer = json.optString("Issuer", null);
            status = 0;
        }
    }
}
