package parsers;

import app.device.model.RangeRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a RangeRecord from a response whose Result is an object holding Data.Token.
 */
public class TokenResultParser {
    public TokenResultParser() {
    }

    public RangeRecord parseToken(JSONObject jobject) throws JSONException {

        RangeRecord t = new RangeRecord();
        BaseResultParser.parseBase(t, jobject);
        if(!t.visible) // no token is in response.
        {
            return t;
        }
        // Read only for a visible response; a missing Result, Data or Token throws JSONException.
        JSONObject re = jobject.getJSONObject("Result");
        JSONObject data = re.getJSONObject("Data");
        String token = data.getString("Token");
        t.code = token;
        return t;
    }
}
