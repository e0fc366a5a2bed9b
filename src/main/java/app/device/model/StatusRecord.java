/*
 * Standalone holder of status strings, an active flag and a count; not a BaseRecord.
 */
package app.device.model;

public class StatusRecord {

    public String source;
    public String target;
    public String message;
    public String reason;
    public boolean active;
    public int count;

    public StatusRecord() {
    }
}
