package app.device.model;

/**
 * Record with token, user, region and displayName strings, all initially null.
 */
public class FileRecord extends BaseRecord {

    public String token;
    public String user;
    public String region;
    public String displayName;

    public FileRecord() {
        super();
    }
}
