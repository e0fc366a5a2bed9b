package app.device.model;

/**
 * Record with pictureUri, customerName, uuid and displayName strings, all initially null.
 */
public class FileRecord extends BaseRecord {

    public String pictureUri;
    public String customerName;
    public String uuid;
    public String displayName;

    public FileRecord() {
        super();
    }
}
