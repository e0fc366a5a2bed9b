/*
 * BaseRecord subclass adding one note string; ConfigRecord and ExtendedRecord extend it.
 */
package app.device.model;

public class ClipRecord extends BaseRecord {

    public String note;

    public ClipRecord() {
        super();
    }
}
