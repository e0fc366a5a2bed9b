/*
 * BaseRecord subclass adding a code string; visible is inherited as true.
 */
package app.device.model;

public class RangeRecord extends BaseRecord {

    public String code;

    public RangeRecord() {
        super();
    }
}
