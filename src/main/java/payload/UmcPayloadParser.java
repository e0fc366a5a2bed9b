package payload;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

/**
 * Reads the UMC APP_PAYLOAD, a JSON object {"enableLogging": bool, "loginUrl": "...",
 * "deviceUdid": "..."}; every key may be left out.
 */
public final class UmcPayloadParser {
    private static final String TAG = "UmcPayloadParser";

    private UmcPayloadParser() {
    }

    /**
     * Returns null for an empty or unreadable payload.
     */
    public static UmcPayload parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            UmcPayload payload = new UmcPayload();
            payload.enableLogging = object.optBoolean("enableLogging", false);
            payload.loginUrl = object.optString("loginUrl", null);
            payload.deviceUdid = object.optString("deviceUdid", null);
            return payload;
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Unreadable UMC payload", e);
            return null;
        }
    }
}
