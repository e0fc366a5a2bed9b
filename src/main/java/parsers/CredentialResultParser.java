/*
 * Turns a JSON response into an ExtendedRecord: BaseResultParser fills the common fields, then
 * visible decides between challenge data and credential fields.
 */
package parsers;

import app.device.model.ExtendedRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialResultParser {
    public CredentialResultParser() {
    }

    public ExtendedRecord parse(JSONObject jobject) throws JSONException {

        ExtendedRecord cr = new ExtendedRecord();
        BaseResultParser.parseBase(cr, jobject);
        // When visible is false the challenge parser fills the record and Result is never read.
        if(!cr.visible) // no credential is in response.
        {
            ChallengeResultParser.parseChallenge(cr, jobject);
            return cr;
        }
        JSONObject result = jobject.getJSONObject("Result");
        // isNull is true for a missing key or a JSON null, so either case leaves the field
        // unchanged.
        if(!result.isNull("u")) {
            String nickname = result.getString("u");
            cr.nickname = nickname;
        }
        if(!result.isNull("p")) {
            String remark = result.getString("p");
            cr.remark = remark;
        }

        return cr;
    }
}
