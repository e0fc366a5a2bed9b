/*
 * Reads the download URL and checksum from a successful response's Result object. A missing URL
 * throws JSONException, while a missing checksum becomes an empty string.
 */
package parsers;

import app.device.model.AppRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfoParser {
    public AppRecord parse(JSONObject json) throws JSONException {
        AppRecord info = new AppRecord();
        BaseResultParser.parseBase(info, json);
        if (!info.visible) {
            return info;
        }

        JSONObject result = json.getJSONObject("Result");
        info.title = result.getString("DownloadUrl");
        info.description = result.optString("Checksum");
        return info;
    }
}
