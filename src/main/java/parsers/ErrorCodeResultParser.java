/*
 * Reads a response into a VersionRecord and, only when visible is false, stores the error code of
 * its Result object in revision.
 */
package parsers;

import app.device.model.VersionRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeResultParser {
    public ErrorCodeResultParser() {
    }

    public VersionRecord parseErrorCode(JSONObject jobject) throws JSONException {

        VersionRecord record = new VersionRecord();
        BaseResultParser.parseBase(record, jobject);
        if(!record.visible)
        {
            if(jobject.isNull("Result")) {
                return record;
            }
            JSONObject result = jobject.getJSONObject("Result");
            if(result != null) {
                // A missing or non-numeric ErrorCode yields -1, so {"ErrorCode":5} gives revision
                // 5 and {} gives -1.
                int errorCode = result.optInt("ErrorCode", -1);
                record.revision = errorCode;
            }
        }
        return record;
    }
}
