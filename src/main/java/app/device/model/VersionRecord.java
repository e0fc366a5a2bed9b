/*
 * Record with a revision number that starts at -1 rather than zero.
 */
package app.device.model;

public class VersionRecord extends BaseRecord {

    public int revision;

    public VersionRecord() {
        super();
        revision = -1;
    }
}
