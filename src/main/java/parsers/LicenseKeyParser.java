/*
 * Copies license keys and checksums from a successful response's Result object into a KeyRecord,
 * in two independent optional groups.
 */
package parsers;

import app.device.model.KeyRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseKeyParser {
    public KeyRecord parse(JSONObject json) throws JSONException {
        KeyRecord info = new KeyRecord();
        BaseResultParser.parseBase(info, json);
        if (!info.visible) {
            return info;
        }

        JSONObject resultJson = json.getJSONObject("Result");

        // The presence of KLMSLicenseKey commits the reply to all four keys; if any of the others
        // is missing, getString throws and the whole parse fails.
        if (resultJson.has("KLMSLicenseKey")) {
            info.audience = resultJson.getString("KLMSLicenseChecksum");
            info.issuer = resultJson.getString("KLMSLicenseKey");
            info.secret = resultJson.getString("ELMLicenseChecksum");
            info.key = resultJson.getString("ELMLicenseKey");
        }

        // Likewise, OldLicenseKey requires OldLicenseKeyChecksum to be present.
        if (resultJson.has("OldLicenseKey")) {
            info.expiry = resultJson.getString("OldLicenseKeyChecksum");
            info.subject = resultJson.getString("OldLicenseKey");
        }
        return info;
    }
}
