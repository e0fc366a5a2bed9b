/*
 * Extends the common field parsing for failed responses that ask for a challenge: when ErrorID is
 * ChallengeRequired, the challenge id from the Result object goes into note.
 */
package parsers;

import app.device.model.ClipRecord;
import identity.sdk.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeResultParser {
    public static void parseChallenge(ClipRecord result, JSONObject json) {
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            if (StringUtils.equals(json.optString("ErrorID"), "ChallengeRequired")) {
				JSONObject challengeObj = json.optJSONObject("Result");
				// A Result that is absent or is not an object leaves note unset instead of
				// throwing.
				if(challengeObj != null){
					result.note = challengeObj.optString("ChallengeId");
				}
            }
        }
    }

    public ClipRecord parse(JSONObject json) throws JSONException, ValidationException {
        ClipRecord result = new ClipRecord();
        parseChallenge(result, json);
        return result;
    }
}
