/*
 * Stores a successful response's Result as text in summary. An absent Result throws JSONException,
 * and failed responses keep only the common fields.
 */
package parsers;

import app.device.model.BookRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class StringValueResultParser {
    public BookRecord parse(JSONObject json) throws JSONException {
        BookRecord result = new BookRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        result.summary = json.getString("Result");
        return result;
    }
}
