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
        result.user = json.optString("CustomerName", "");
        // UserObject is optional; without it, region, displayName and token stay unset.
        JSONObject user = json.optJSONObject("UserObject");
        if (user != null) {
            result.region = user.optString("Uuid");
            result.displayName = user.optString("DisplayName");
            // A JSON null PictureUri becomes an empty string, whatever the library would return
            // for null.
            result.token = user.isNull("PictureUri") ? "" : user.optString("PictureUri", "");
        }
        return result;
    }

}
