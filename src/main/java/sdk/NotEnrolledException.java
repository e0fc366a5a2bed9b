package sdk;

/**
 * The device is not enrolled (or the enrollment was cancelled), so no SSO call can be served.
 */
public class NotEnrolledException extends Exception {
    public NotEnrolledException() {
        super("Device is not enrolled");
    }
}
