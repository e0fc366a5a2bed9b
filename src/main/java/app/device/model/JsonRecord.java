/*
 * Record with two JSON arrays, a tag and selection state; its constructor sets the inherited
 * visible flag to false.
 */
package app.device.model;

import org.json.JSONArray;

public class JsonRecord extends BaseRecord {

    public JSONArray payload;
    public JSONArray info;
    public String tag;
    public boolean selected;
    public String selector;

    public JsonRecord() {
        super();
        visible = false;
    }
}
