/*
 * Reads the customer name from the top level, and the user's id, display name and picture URI from
 * an optional UserObject, for successful responses.
 */
package parsers;

import app.device.model.FileRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoParser {
    public FileRecord parse(JSONObject json) throws JSONException {

        FileRecord result = new FileRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }
        result.customerName = json.optString("CustomerName", "");
        // UserObject is optional; without it, uuid, displayName and pictureUri stay unset.
        JSONObject user = json.optJSONObject("UserObject");
        if (user != null) {
            result.uuid = user.optString("Uuid");
            result.displayName = user.optString("DisplayName");
            // A JSON null or absent PictureUri becomes an empty string, so pictureUri is never
            // null once a UserObject is present.
            result.pictureUri = user.isNull("PictureUri") ? "" : user.optString("PictureUri", "");
        }
        return result;
    }

}
