/*
 * BaseRecord subclass adding a detail string; new instances start visible.
 */
package app.device.model;

public class EventRecord extends BaseRecord {

    public String detail;

    public EventRecord() {
        super();
    }
}
