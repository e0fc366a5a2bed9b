/*
 * List record whose constructor sets sort to an empty string and sets position, sortOrder and
 * sortType to -1 rather than zero.
 */
package app.device.model;

import org.json.JSONArray;

public class ListRecord extends BaseRecord {

    public JSONArray items;
    public int position;
    public String sort;
    public int sortOrder;
    public int sortType;

    public ListRecord() {
        super();
        sort = "";
        sortType = -1;
        sortOrder = -1;
        position = -1;
    }
}
