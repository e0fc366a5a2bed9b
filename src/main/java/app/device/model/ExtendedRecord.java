/*
 * ClipRecord adding remark and nickname strings to the inherited note field.
 */
package app.device.model;

public class ExtendedRecord extends ClipRecord {

    public String remark;
    public String nickname;

    public ExtendedRecord() {
        super();
    }
}
