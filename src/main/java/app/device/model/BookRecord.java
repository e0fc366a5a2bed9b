/*
 * BaseRecord subclass adding one summary string; its constructor only runs the base defaults.
 */
package app.device.model;

public class BookRecord extends BaseRecord {

    public String summary;

    public BookRecord() {
        super();
    }
}
