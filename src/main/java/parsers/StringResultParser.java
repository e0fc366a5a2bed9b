/*
 * Builds a TokenRecord from a response; when visible is true the Result value is stored as text in
 * heading, otherwise only the common fields are set.
 */
package parsers;

import app.device.model.TokenRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class StringResultParser {
    public StringResultParser() {
    }

    public TokenRecord parse(JSONObject jobject) throws JSONException {

        TokenRecord record = new TokenRecord();
        BaseResultParser.parseBase(record, jobject);
        if(!record.visible) // no string is in response.
        {
            return record;
        }
        String result = jobject.getString("Result");
        record.heading = result;
        return record;
    }
}
