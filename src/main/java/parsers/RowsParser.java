/*
 * Parses a list reply into DeviceInfo objects, one for each Result.Results entry's Row, without
 * the common field parsing. A false success flag throws ValidationException carrying the Message
 * text, and a missing success flag throws JSONException.
 */
package parsers;

import app.device.model.DeviceInfo;
import app.log.LogUtil;
import identity.sdk.ValidationException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RowsParser {
    private static final String TAG = "i";

    public List<DeviceInfo> parse(JSONObject json) throws JSONException, ValidationException {
        boolean success = json.getBoolean("success");
        if (!success) {
            throw new ValidationException(json.getString("Message"));
        }

        JSONObject result = json.getJSONObject("Result");
        JSONArray resultArray = result.getJSONArray("Results");
        List<DeviceInfo> applications = new ArrayList<DeviceInfo>();
        for (int i = 0; i < resultArray.length(); i++) {
            // Each entry is parsed on its own: a malformed one is logged and dropped, so five
            // entries with one bad Row give a list of four in their original order.
            try {
                JSONObject appObject = resultArray.getJSONObject(i);
                DeviceInfo app = DeviceInfo.fromJson(appObject.getJSONObject("Row"));
                applications.add(app);
            } catch (JSONException ex) {
                LogUtil.errorException(TAG, ex);
            }
        }
        return applications;
    }
}
