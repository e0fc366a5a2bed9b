/*
 * Reads update information from a reply that has no common success fields. Status gates
 * everything; when it is true, the minimum and latest app versions, the app id, a numeric version
 * and the URL are copied.
 */
package parsers;

import app.device.model.StatusRecord;
import app.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdateInfoParser {

    public StatusRecord parse(JSONObject root)
            throws JSONException {

        StatusRecord info = new StatusRecord();
        info.active = root.optBoolean("Status", false);
        if (!info.active) {
            return info;
        }
        info.source = root.optString("AppMinVersion");
        info.target = root.optString("AppLatestVersion");
        info.reason = root.optString("AppId");
        try {
            // A non-numeric Version such as 1.2 is logged and leaves count unassigned instead of
            // failing the parse; a missing Version gives 0.
            info.count = Integer.parseInt(root.optString("Version", "0"));
        } catch (NumberFormatException ex) {
            LogUtil.errorException("ClientUpdateInfoParser", ex);
        }
        info.message = root.optString("Url");

        return info;
    }
}
