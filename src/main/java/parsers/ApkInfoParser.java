/*
 * Parses an APK info response. After the common fields, a successful reply's Result string is
 * itself decoded as JSON, and the APK path goes into name and its checksum into hint.
 */
package parsers;

import app.device.model.NoteRecord;
import identity.sdk.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfoParser {
    public NoteRecord parse(JSONObject json) throws JSONException, ValidationException {

        NoteRecord result = new NoteRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        // A missing Result throws JSONException; an empty one leaves name and hint unset.
        String payload = json.getString("Result");
        if (StringUtils.isNotEmpty(payload)) {
            JSONObject apkInfo = new JSONObject(payload);
            result.name = apkInfo.optString("ApkPath");
            result.hint = apkInfo.optString("ApkChecksum");
        }
        return result;
    }
}
