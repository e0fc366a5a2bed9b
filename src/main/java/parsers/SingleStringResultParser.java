/*
 * Stores a successful response's Result as text in title. An absent Result throws JSONException,
 * and failed responses keep only the common fields.
 */
package parsers;

import app.device.model.AppRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleStringResultParser {
    public AppRecord parse(JSONObject json) throws JSONException {

        AppRecord result = new AppRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        result.title = json.getString("Result");
        return result;
    }
}
