/*
 * Holds one TOTP account's settings and secrets and moves them between four forms: a server seed
 * result, a JSON object, an Android Parcel and a database row. The JSON constructor with its flag
 * set decrypts both secrets through CipherController, and toJson, used by toContentValues,
 * encrypts them again. Stored rows therefore hold encrypted secrets while the in-memory object
 * holds plain ones. writeToParcel and the Parcel constructor must keep the same field order.
 * isSameAccount and hasChanged let the manager decide whether an incoming account replaces a
 * stored one.
 */
package app.otp;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.telravio.android.rest.data.pojo.webapps.WebAppFetchSeedInfoResult;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.cipher.CipherController;
import app.log.LogUtil;

public class OtpAccount
    implements Parcelable
{

    /**
     * Every constructor starts from the same defaults: digits and period of -1 mark them unset,
     * and endpointType 2 is the value toJson treats as unset, writing no IsCma key for it.
     */
    public OtpAccount()
    {
        logTag = "OtpAccount";
        counter = 0x8000000000000000L;
        endpointType = 2;
        digits = -1;
        period = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field in
     * one but not the other misaligns every later read. Usage comes back through
     * EnumUtils.getEnum, which yields null for a null or unknown name.
     */
    protected OtpAccount(Parcel parcel)
    {
        logTag = "OtpAccount";
        counter = 0x8000000000000000L;
        endpointType = 2;
        digits = -1;
        period = -1;
        base32Secret = parcel.readString();
        base64Secret = parcel.readString();
        algorithm = parcel.readString();
        type = parcel.readString();
        digits = parcel.readInt();
        period = parcel.readInt();
        uuid = parcel.readString();
        issuer = parcel.readString();
        accountName = parcel.readString();
        label = parcel.readString();
        qrCodeUrl = parcel.readString();
        version = parcel.readInt();
        otpCode = parcel.readString();
        counter = parcel.readLong();
        endpointType = parcel.readInt();
        authEndPointUrl = parcel.readString();
        usage = EnumUtils.getEnum(Usage.class, parcel.readString());
    }

    /**
     * Builds a TOTP account from a server seed result, and uuid, issuer and account name stay null
     * here. A period or digits string that fails to parse, null included, falls back to 30 or 6;
     * for example, a period of "abc" gives 30.
     */
    public OtpAccount(WebAppFetchSeedInfoResult webappfetchseedinforesult)
    {
        logTag = "OtpAccount";
        counter = 0x8000000000000000L;
        endpointType = 2;
        digits = -1;
        period = -1;
        type = "Totp";
        base32Secret = webappfetchseedinforesult.getT();
        try
        {
            period = Integer.valueOf(webappfetchseedinforesult.getPeriod()).intValue();
        }
        catch (NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            period = 30;
        }
        try
        {
            digits = Integer.valueOf(webappfetchseedinforesult.getDigits()).intValue();
        }
        catch (NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            digits = 6;
        }
        // Lowercased here, while isSameAccount compares algorithms ignoring case.
        algorithm = webappfetchseedinforesult.getAlgorithm().toLowerCase();
        // Base64-encodes the seed's UTF-8 bytes with flags 0 (Base64.DEFAULT), which inserts line
        // breaks into long output.
        base64Secret = new String(Base64.encode(webappfetchseedinforesult.getT().getBytes(StandardCharsets.UTF_8), 0));
    }

    /**
     * Plain JSON: both secrets are taken as written, not decrypted.
     */
    public OtpAccount(JSONObject jsonobject)
        throws JSONException
    {
        this(jsonobject, false);
    }

    /**
     * Database JSON holds encrypted secrets, so this passes true to decrypt them. The QR code URL
     * lives in its own column and is set afterwards.
     */
    public OtpAccount(OtpAccountManager.AccountData accountdata)
        throws JSONException
    {
        this(new JSONObject(accountdata.json), true);
        setQrCodeUrl(accountdata.qrCodeUrl);
    }

    /**
     * The flag says whether Base32Secret and Base64Secret are encrypted and need CipherController
     * decryption. Uuid, Type, Digits, Period, Algorithm, Issuer, AccountName and Base32Secret are
     * required, since getX throws JSONException when a key is absent. Version, AuthEndPointUrl,
     * Base64Secret and Usage fall back to optX defaults.
     */
    public OtpAccount(JSONObject jsonobject, boolean flag)
        throws JSONException
    {
        logTag = "OtpAccount";
        counter = 0x8000000000000000L;
        endpointType = 2;
        digits = -1;
        period = -1;
        if (jsonobject == null)
            throw new JSONException("the otp account in jsonobject can't be null");
        type = jsonobject.getString("Type");
        type = jsonobject.getString("Type");
        // Any type other than exactly "Totp", compared case-sensitively, is rejected before the
        // remaining fields are read.
        if (!StringUtils.equals(type, "Totp"))
            throw new JSONException((new StringBuilder()).append("we only support Totp. Thus ").append(type).append(" is not supported").toString());
        uuid = jsonobject.getString("Uuid");
        type = jsonobject.getString("Type");
        digits = jsonobject.getInt("Digits");
        period = jsonobject.getInt("Period");
        algorithm = jsonobject.getString("Algorithm");
        issuer = jsonobject.getString("Issuer");
        accountName = jsonobject.getString("AccountName");
        version = jsonobject.optInt("Version");
        // IsCma true gives endpointType 0 and false gives 1; when the key is absent the default 2
        // stays.
        if (jsonobject.has("IsCma"))
            endpointType = jsonobject.getBoolean("IsCma") ? 0 : 1;
        // For type 1 the stored AuthEndPointUrl is ignored and the URL comes from OtpUtil. Types 0
        // and 2 take the JSON value, or an empty string when it is missing.
        if (endpointType == 1)
            authEndPointUrl = OtpUtil.getSubmitOtpEndpoint();
        else
            authEndPointUrl = jsonobject.optString("AuthEndPointUrl");
        if (flag)
        {
            base32Secret = CipherController.getInstance().decrypt(jsonobject.getString("Base32Secret"));
            base64Secret = CipherController.getInstance().decrypt(jsonobject.optString("Base64Secret"));
        } else
        {
            base32Secret = jsonobject.getString("Base32Secret");
            base64Secret = jsonobject.optString("Base64Secret");
        }
        // optString returns "" when Usage is missing, and getEnum maps that to null, so usage may
        // be null after loading.
        usage = EnumUtils.getEnum(Usage.class, jsonobject.optString("Usage"));
    }

    /**
     * Serialises the account for the otp_account column with both secrets encrypted, the form the
     * flag-true constructor reads back. Label, otpCode, counter and lastRefreshTime are not
     * written, so they do not survive a database round trip. A JSONException is only logged, and
     * the returned string then holds just the keys put before the failure.
     */
    private String toJson()
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("Uuid", uuid);
            jsonobject.put("Type", type);
            jsonobject.put("Issuer", issuer);
            jsonobject.put("Algorithm", algorithm);
            jsonobject.put("Base32Secret", CipherController.getInstance().encrypt(base32Secret));
            jsonobject.put("Base64Secret", CipherController.getInstance().encrypt(base64Secret));
            jsonobject.put("Digits", digits);
            jsonobject.put("Period", period);
            jsonobject.put("Version", version);
            jsonobject.put("AuthEndPointUrl", authEndPointUrl);
            // Only endpoint types 0 and 1 write IsCma, so an account with the default 2 reloads as
            // 2.
            if (endpointType != 2)
                jsonobject.put("IsCma", endpointType == 0);
            jsonobject.put("AccountName", accountName);
            // A null usage is passed to put as null, which org.json treats as removing the key.
            Object usageName = usage;
            if (usageName != null)
                usageName = usage.name();
            else
                usageName = null;
            jsonobject.put("Usage", usageName);
        }
        catch (JSONException jsonexception)
        {
            LogUtil.error("OtpAccount", (new StringBuilder()).append("failed to put account in the json string: ").append(issuer).toString());
        }
        return jsonobject.toString();
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public void setAuthEndPointUrl(String authEndPointUrl)
    {
        this.authEndPointUrl = authEndPointUrl;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setEndpointType(int endpointType)
    {
        this.endpointType = endpointType;
    }

    /**
     * A blank code is only logged, and the previous code and refresh time stay. A non-blank code
     * also stamps lastRefreshTime with the current wall-clock milliseconds.
     */
    public void setOtpCode(String otpCode)
    {
        if (StringUtils.isNotBlank(otpCode))
        {
            this.otpCode = otpCode;
            lastRefreshTime = System.currentTimeMillis();
        } else
        {
            LogUtil.info("OtpAccount", "failed to get the otp code, will fallback to the previous code");
        }
    }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public void setQrCodeUrl(String qrCodeUrl)
    {
        this.qrCodeUrl = qrCodeUrl;
    }

    public void setUsage(Usage usage)
    {
        this.usage = usage;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Builds one otp_accounts row keyed by otp_uuid, which addToDatabase inserts with
     * CONFLICT_REPLACE.
     */
    public ContentValues toContentValues()
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("otp_uuid", uuid);
        contentvalues.put("otp_account", toJson());
        contentvalues.put("otp_url_qr_code", qrCodeUrl);
        return contentvalues;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getAuthEndPointUrl()
    {
        return authEndPointUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getBase32Secret()
    {
        return base32Secret;
    }

    public String getBase64Secret()
    {
        return base64Secret;
    }

    public long getLastRefreshTime()
    {
        return lastRefreshTime;
    }

    public long getCounter()
    {
        return counter;
    }

    public int getDigits()
    {
        return digits;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getLabel()
    {
        return label;
    }

    public String getType()
    {
        return type;
    }

    public int getEndpointType()
    {
        return endpointType;
    }

    public String getOtpCode()
    {
        return otpCode;
    }

    public int getVersion()
    {
        return version;
    }

    public int getPeriod()
    {
        return period;
    }

    public Usage getUsage()
    {
        return usage;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Identity check: true only when digits, period, algorithm (ignoring case), both secrets and
     * uuid all match, and null input gives false. Issuer, account name, type, label and usage are
     * not compared.
     */
    public boolean isSameAccount(OtpAccount otpaccount)
    {
        if (otpaccount == null || digits != otpaccount.getDigits() || period != otpaccount.getPeriod() || !StringUtils.equalsIgnoreCase(algorithm, otpaccount.getAlgorithm()) || !StringUtils.equals(base32Secret, otpaccount.getBase32Secret()) || !StringUtils.equals(base64Secret, otpaccount.getBase64Secret()) || !StringUtils.equals(uuid, otpaccount.getUuid()))
            return false;
        return true;
    }

    /**
     * Returns true only when the accounts pass isSameAccount and then differ in type (ignoring
     * case), algorithm letter case, issuer, label or usage. For example, the same secrets and uuid
     * with a new issuer give true, while a different secret gives false.
     */
    public boolean hasChanged(OtpAccount otpaccount)
    {
        if (isSameAccount(otpaccount))
        {
            if (digits != otpaccount.getDigits())
                return true;
            if (period != otpaccount.getPeriod())
                return true;
            if (!StringUtils.equalsIgnoreCase(type, otpaccount.getType()))
                return true;
            if (!StringUtils.equals(algorithm, otpaccount.getAlgorithm()))
                return true;
            if (!StringUtils.equals(issuer, otpaccount.getIssuer()))
                return true;
            if (!StringUtils.equals(label, otpaccount.getLabel()))
                return true;
            if (!StringUtils.equals(base32Secret, otpaccount.getBase32Secret()))
                return true;
            if (!StringUtils.equals(base64Secret, otpaccount.getBase64Secret()))
                return true;
            if (usage != otpaccount.getUsage())
                return true;
        }
        return false;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public void setBase32Secret(String base32Secret)
    {
        this.base32Secret = base32Secret;
    }

    public void setCounter(long counter)
    {
        this.counter = counter;
    }

    public void setDigits(int digits)
    {
        this.digits = digits;
    }

    /**
     * Field order must match the Parcel constructor, and usage is written as its name or null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(base32Secret);
        parcel.writeString(base64Secret);
        parcel.writeString(algorithm);
        parcel.writeString(type);
        parcel.writeInt(digits);
        parcel.writeInt(period);
        parcel.writeString(uuid);
        parcel.writeString(issuer);
        parcel.writeString(accountName);
        parcel.writeString(label);
        parcel.writeString(qrCodeUrl);
        parcel.writeInt(version);
        parcel.writeString(otpCode);
        parcel.writeLong(counter);
        parcel.writeInt(endpointType);
        parcel.writeString(authEndPointUrl);
        String usageName;
        if (usage != null)
            usageName = usage.name();
        else
            usageName = null;
        parcel.writeString(usageName);
    }

    /**
     * Lets Android rebuild accounts from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<OtpAccount> CREATOR = new Parcelable.Creator<OtpAccount>() {

        @Override
        public OtpAccount createFromParcel(Parcel parcel)
        {
            return new OtpAccount(parcel);
        }

        @Override
        public OtpAccount[] newArray(int i)
        {
            return new OtpAccount[i];
        }
    };
    private String accountName;
    private String algorithm;
    private String authEndPointUrl;
    private String base32Secret;
    private String base64Secret;
    /**
     * Changed only by setCounter; it is parcelled but never written to JSON.
     */
    private long counter;
    private int digits;
    /**
     * 0 for the CMA account, 1 for one whose auth URL comes from OtpUtil, 2 when unset.
     */
    private int endpointType;
    private String issuer;
    private String label;
    private final String logTag;
    /**
     * Set only by setOtpCode and not parcelled, so a copy rebuilt from a Parcel has 0.
     */
    private long lastRefreshTime;
    private String otpCode;
    private int period;
    private String qrCodeUrl;
    private String type;
    private Usage usage;
    private String uuid;
    private int version;

    /**
     * Stored by constant name in JSON and parcels, so renaming a constant makes old stored values
     * load as null.
     */
    public enum Usage
    {
        OfflineOtp,
        ThirdPartyClient
    }

}
