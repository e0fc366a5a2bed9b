/*
 * Stores a successful response's Result as text in text. An absent Result throws JSONException,
 * and failed responses keep only the common fields.
 */
package parsers;

import app.device.model.OptionRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueResultParser {
    public OptionRecord parse(JSONObject json) throws JSONException {
        OptionRecord result = new OptionRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        result.text = json.getString("Result");
        return result;
    }
}
