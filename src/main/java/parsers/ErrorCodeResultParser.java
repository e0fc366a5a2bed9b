package parsers;

import app.device.model.VersionRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeResultParser {
    public ErrorCodeResultParser() {
    }

    public VersionRecord parseErrorCode(JSONObject jobject) throws JSONException {

        VersionRecord t = new VersionRecord();
        BaseResultParser.parseBase(t, jobject);
        // Only a non-visible response is searched for an error code; a missing or null Result
        // leaves revision as it was.
        if(!t.visible)
        {
            if(jobject.isNull("Result")) {
                return t;
            }
            JSONObject e = jobject.getJSONObject("Result");
            if(e != null) {
                // Falls back to -1 when ErrorCode is absent.
                int errorCode = e.optInt("ErrorCode", -1);
                t.revision = errorCode;
            }
        }
        return t;
    }
}
