/*
 * Represents an authentication request notification carrying details about the requesting app,
 * location, login type, challenge answer and expiry. parseJson reads all fourteen content keys,
 * including the shared message, during base construction, and toJson writes them under the same
 * names. Content stored through toContentValues therefore comes back through the Cursor
 * constructor. Expiry is derived on demand from the ExpiryDate string with the base date parser,
 * and the login-type checks compare the LoginType string exactly.
 */
package notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MfaNotification extends BaseNotification
{
    private String appIconUrl;
    private String appName;
    private String authRequestDate;
    private String challengeAnswer;
    private String countryCode;
    private String countryName;
    private String expiryDate;
    private String ipAddress;
    private String location;
    /**
     * Holds the PushNumbers value from the content; getPushNumbers is overridden to return this
     * instead of the base field.
     */
    private String pushNumbers2;
    private String targetAuthUser;
    private String title;
    // login type is checked against "Enrollment", "UserPortal", "AdminPortal" and "AppLogin"
    private String loginType;

    public MfaNotification(String operation, String content, String generatedDate)
            throws JSONException, ParseException
    {
        super(operation, content, generatedDate);
    }

    public boolean isAdminPortal()
    {
        // The comparison is exact and case-sensitive, so a null, empty or differently cased type
        // matches none of the four checks.
        return StringUtils.equals(loginType, "AdminPortal");
    }

    public boolean isExpired()
    {
        long expiredDate = getExpiryMillis();
        // A zero result means there is no usable expiry, which never counts as expired; otherwise
        // an expiry at or before the current time does, e.g. 5000 ms against a clock at 5000 ms.
        return expiredDate > 0 && expiredDate - System.currentTimeMillis() <= 0;
    }

    public boolean isEnrollment()
    {
        return StringUtils.equals(loginType, "Enrollment");
    }

    public boolean isUserPortal()
    {
        return StringUtils.equals(loginType, "UserPortal");
    }

    public boolean isAppLogin()
    {
        return StringUtils.equals(loginType, "AppLogin");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("CountryCode", countryCode);
        json.put("AppName", appName);
        json.put("Title", title);
        json.put("ChallengeAnswer", challengeAnswer);
        json.put("AuthRequestDate", authRequestDate);
        json.put("CountryName", countryName);
        json.put("AppIconUrl", appIconUrl);
        json.put("IpAddress", ipAddress);
        json.put("Location", location);
        json.put("ExpiryDate", expiryDate);
        // The message is stored inside the content, because the base class does not give it a
        // column of its own.
        json.put("Message", message);
        json.put("LoginType", loginType);
        json.put("PushNumbers", pushNumbers2);
        json.put("TargetAuthUser", targetAuthUser);
        return json;
    }

    @Override
    public String getPushNumbers()
    {
        return pushNumbers2;
    }

    @Override
    protected void parseJson(JSONObject json)
            throws JSONException
    {
        countryCode = json.optString("CountryCode");
        appName = json.optString("AppName");
        title = json.optString("Title");
        challengeAnswer = json.optString("ChallengeAnswer");
        authRequestDate = json.optString("AuthRequestDate");
        countryName = json.optString("CountryName");
        appIconUrl = json.optString("AppIconUrl");
        ipAddress = json.optString("IpAddress");
        location = json.optString("Location");
        expiryDate = json.optString("ExpiryDate");
        message = json.optString("Message");
        loginType = json.optString("LoginType");
        // Each optString yields an empty string for a missing key, so no field here is null after
        // parsing.
        pushNumbers2 = json.optString("PushNumbers");
        targetAuthUser = json.optString("TargetAuthUser");
    }

    public String getAppIconUrl()
    {
        return appIconUrl;
    }


    public String getAppName()
    {
        return appName;
    }


    public String getChallengeAnswer()
    {
        return challengeAnswer;
    }


    public String getCountryName()
    {
        return countryName;
    }


    public long getExpiryMillis()
    {
        long expiredDate = 0;
        // A blank or missing expiry skips parsing and returns 0.
        if (StringUtils.isNoneBlank(expiryDate))
        {
            try
            {
                // Uses the same pattern and normalisation as the generation date; a parse failure
                // is logged and leaves 0.
                expiredDate = parseDate(expiryDate);
            }
            catch (ParseException e)
            {
                LogUtil.errorWithCause(TAG, "getExpiredDateInMills", e);
            }
        }
        return expiredDate;
    }


    public String getIpAddress()
    {
        return ipAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // These thirteen fields follow the base fields and must be read back in exactly this order
        // by the Parcel constructor; the message is already carried by the base part.
        dest.writeString(countryCode);
        dest.writeString(appName);
        dest.writeString(title);
        dest.writeString(challengeAnswer);
        dest.writeString(authRequestDate);
        dest.writeString(countryName);
        dest.writeString(appIconUrl);
        dest.writeString(ipAddress);
        dest.writeString(location);
        dest.writeString(expiryDate);
        dest.writeString(loginType);
        dest.writeString(pushNumbers2);
        dest.writeString(targetAuthUser);
    }


    public String getLocation()
    {
        return location;
    }

    public String getTargetAuthUser()
    {
        return targetAuthUser;
    }

    public String getTitle()
    {
        return title;
    }

    public MfaNotification(BaseOperation command)
            throws JSONException, ParseException
    {
        // The fields above are filled by the base constructor's parseJson call, which is why none
        // of them has an initializer.
        super(command);
    }

    public MfaNotification(Cursor dbCursor)
            throws JSONException, ParseException
    {
        super(dbCursor);
    }

    protected MfaNotification(Parcel in)
    {
        super(in);
        countryCode = in.readString();
        appName = in.readString();
        title = in.readString();
        challengeAnswer = in.readString();
        authRequestDate = in.readString();
        countryName = in.readString();
        appIconUrl = in.readString();
        ipAddress = in.readString();
        location = in.readString();
        expiryDate = in.readString();
        loginType = in.readString();
        pushNumbers2 = in.readString();
        targetAuthUser = in.readString();
    }

    public static final Parcelable.Creator<MfaNotification> CREATOR = new Parcelable.Creator<MfaNotification>()
    {
        @Override
        public MfaNotification createFromParcel(Parcel source)
        {
            return new MfaNotification(source);
        }

        @Override
        public MfaNotification[] newArray(int size)
        {
            return new MfaNotification[size];
        }
    };

    private static final String TAG = "MfaNotification";
}
