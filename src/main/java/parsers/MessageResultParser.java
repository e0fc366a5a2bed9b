/*
 * Stores a successful response's Result as text in detail. An absent Result throws JSONException,
 * and failed responses keep only the common fields.
 */
package parsers;

import app.device.model.EventRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageResultParser {
    public EventRecord parse(JSONObject json) throws JSONException {
        EventRecord result = new EventRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        result.detail = json.getString("Result");
        return result;
    }
}
