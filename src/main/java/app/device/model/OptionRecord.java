/*
 * BaseRecord subclass adding a text string; visible is true after construction.
 */
package app.device.model;

public class OptionRecord extends BaseRecord {

    public String text;

    public OptionRecord() {
        super();
    }
}
