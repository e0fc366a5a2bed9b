/*
 * Builds a RangeRecord from a response and, when visible is true, copies the value at
 * Result.Data.Token into code.
 */
package parsers;

import app.device.model.RangeRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResultParser {
    public TokenResultParser() {
    }

    public RangeRecord parseToken(JSONObject jobject) throws JSONException {

        RangeRecord record = new RangeRecord();
        BaseResultParser.parseBase(record, jobject);
        if(!record.visible) // no token is in response.
        {
            return record;
        }
        // Each step of this path throws JSONException if its key is missing, failing the whole
        // parse.
        JSONObject result = jobject.getJSONObject("Result");
        JSONObject data = result.getJSONObject("Data");
        String token = data.getString("Token");
        record.code = token;
        return record;
    }
}
