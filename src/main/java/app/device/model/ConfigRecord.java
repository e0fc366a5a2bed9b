/*
 * ClipRecord extended with a JSON object, so it also carries the inherited note.
 */
package app.device.model;

import org.json.JSONObject;

public class ConfigRecord extends ClipRecord {

    public JSONObject data;

    public ConfigRecord() {
        super();
    }
}
