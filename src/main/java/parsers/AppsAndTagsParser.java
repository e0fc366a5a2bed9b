/*
 * Reads the apps and tags lists plus display settings from a successful response's Result object
 * into a JsonRecord. Unsuccessful responses keep only the common fields.
 */
package parsers;

import app.device.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsAndTagsParser {
    public JsonRecord parse(JSONObject json) throws JSONException {

        JsonRecord result = new JsonRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        JSONObject objResult = json.getJSONObject("Result");

        result.payload = objResult.optJSONArray("Apps");
        result.info = objResult.optJSONArray("Tags");
        result.selected = objResult.optBoolean("AllowPasswordView", true);
        // isNull is true both for an absent key and for JSON null, so either case gives null
        // rather than an empty string.
        result.tag = objResult.isNull("DefaultTag") ? null : objResult.optString("DefaultTag", null);
        result.selector = objResult.optString("PreferredTenantCname", "");

        return result;
    }
}
