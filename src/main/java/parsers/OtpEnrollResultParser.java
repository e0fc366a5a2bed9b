/*
 * Turns a successful OTP enrollment response into a JSON array with one output row for each
 * Result.Results entry's Row, copying a fixed set of fields. Rows with a blank Base32 or Base64
 * secret are logged and skipped. A row missing a required field, such as Uuid, Period, Algorithm,
 * Type or Digits, aborts the whole parse with JSONException.
 */
package parsers;

import app.device.model.ListRecord;
import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpEnrollResultParser {
    private final String tag = "OTPEnrollResultParser";

    public ListRecord parse(JSONObject json) throws JSONException {
        ListRecord result = new ListRecord();
        BaseResultParser.parseBase(result, json);
        if (!result.visible) {
            return result;
        }

        JSONArray entries = json.getJSONObject("Result").getJSONArray("Results");
        JSONArray outputEntries = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject row = entries.getJSONObject(i).getJSONObject("Row");
            JSONObject outputRow = new JSONObject();
            String base32Secret = row.getString("Base32Secret");
            String base64Secret = row.getString("Base64Secret");
            // isBlank also catches secrets made only of whitespace. Skipping keeps the later rows,
            // so three entries with the second one blank yield two items.
            if (StringUtils.isBlank(base32Secret) || StringUtils.isBlank(base64Secret)) {
                LogUtil.warn(tag, "The secret is empty, return");
                continue;
            }
            outputRow.put("Base32Secret", base32Secret);
            outputRow.put("Base64Secret", base64Secret);
            outputRow.put("Uuid", row.getString("Uuid"));
            outputRow.put("Period", row.getInt("Period"));
            outputRow.put("Algorithm", row.getString("Algorithm"));
            outputRow.put("Type", row.getString("Type"));
            // IsCma is copied only when present, so output rows may lack that key.
            if (row.has("IsCma")) {
                outputRow.put("IsCma", row.getBoolean("IsCma"));
            }
            outputRow.put("Digits", row.getInt("Digits"));
            // Version, AccountName, Issuer, AuthEndPointUrl and Usage are optional and default to
            // 0 or an empty string.
            outputRow.put("Version", row.optInt("Version"));
            outputRow.put("AccountName", row.optString("AccountName"));
            outputRow.put("Issuer", row.optString("Issuer"));
            outputRow.put("AuthEndPointUrl", row.optString("AuthEndPointUrl"));
            outputRow.put("Usage", row.optString("Usage"));
            outputEntries.put(outputRow);

        }
        result.items = outputEntries;
        return result;
    }
}
