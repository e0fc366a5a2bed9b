/*
 * Reads string values from a JSONObject, returning the default when the key is missing or holds
 * JSON null; getString's default is the empty string.
 */
package app.security;

import org.json.JSONObject;

public final class JsonUtils {

    public static String getString(JSONObject jsonObject, String key) {
        return getStringOrDefault(jsonObject, key, "");
    }

    public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
        String result = "";
        if (jsonObject.isNull(key)) {
            result = defaultValue;
        } else {
            result = jsonObject.optString(key, defaultValue);
        }
        return result;
    }
}
