/*
 * BaseRecord subclass with title and description strings, visible by default.
 */
package app.device.model;

public class AppRecord extends BaseRecord {

    public String title;
    public String description;

    public AppRecord() {
        super();
    }
}
