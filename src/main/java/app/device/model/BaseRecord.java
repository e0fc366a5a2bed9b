/*
 * Shared public fields for record types; every new record starts with visible set to true.
 */
package app.device.model;

public class BaseRecord {

    public boolean visible;

    public String messageId;
    public String result;
    public String errorCodeText;
    public String suffix;

    public BaseRecord() {
        visible = true;
    }
}
