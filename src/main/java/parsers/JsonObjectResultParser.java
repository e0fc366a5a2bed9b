/*
 * Combines challenge parsing with the raw Result object. The object is stored even for failed
 * replies, and data is null when Result is absent or is not an object.
 */
package parsers;

import app.device.model.ConfigRecord;
import identity.sdk.ValidationException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectResultParser {
    public ConfigRecord parse(JSONObject json) throws JSONException, ValidationException {
        ConfigRecord result = new ConfigRecord();
        ChallengeResultParser.parseChallenge(result, json);
        result.data = json.optJSONObject("Result");
        return result;
    }
}
