/*
 * Record of six public string fields, all null until assigned, plus the inherited visible default.
 */
package app.device.model;

public class KeyRecord extends BaseRecord {

    public String key;
    public String expiry;
    public String subject;
    public String audience;
    public String issuer;
    public String secret;

    public KeyRecord() {
        super();
    }
}
