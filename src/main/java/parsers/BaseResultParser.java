/*
 * Fills the fields shared by the response records from the top-level JSON. Most other parsers call
 * parseBase first, and many return early when visible, taken from the success flag, is false.
 */
package parsers;

import app.device.model.BaseRecord;
import app.security.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResultParser {
    public static void parseBase(BaseRecord result, JSONObject json) {
        result.visible = json.optBoolean("success", true);     // assume true by default (missing field)
        result.errorCodeText = JsonUtils.getString(json, "ErrorCode");
        result.suffix = JsonUtils.getString(json, "Message");
        result.messageId = JsonUtils.getString(json, "MessageID");
        result.result = JsonUtils.getStringOrDefault(json, "Result", "");
    }

    /**
     * Builds a record holding only the common fields, for responses with no further payload.
     */
    public BaseRecord parse(JSONObject json) throws JSONException {

        BaseRecord result = new BaseRecord();
        parseBase(result, json);
        return result;
    }
}
