/*
 * BaseRecord subclass adding name and hint strings, both null until set.
 */
package app.device.model;

public class NoteRecord extends BaseRecord {

    public String name;
    public String hint;

    public NoteRecord() {
        super();
    }
}
