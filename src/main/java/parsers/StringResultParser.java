package parsers;

import app.device.model.TokenRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class StringResultParser {
    public StringResultParser() {
    }

    public TokenRecord parse(JSONObject jobject) throws JSONException {

        TokenRecord t = new TokenRecord();
        BaseResultParser.parseBase(t, jobject);
        if(!t.visible) // no string is in response.
        {
            return t;
        }
        // Here Result is a plain string rather than an object; a missing key throws JSONException.
        String result = jobject.getString("Result");
        t.heading = result;
        return t;
    }
}
