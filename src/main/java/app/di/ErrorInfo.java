package app.di;

import app.util.SecureItemError;

/**
 * A failed call of the secure-item and web-app screens: which step failed, and the server's text
 * (empty when the step's own message is to be shown).
 */
public class ErrorInfo {
    private final SecureItemError error;
    private final String message;

    public ErrorInfo(SecureItemError error, String message) {
        this.error = error;
        this.message = message == null ? "" : message;
    }

    public SecureItemError getError() {
        return error;
    }

    /** The failed step, as the source of its message. */
    public SecureItemError getErrorInfo() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
