package sdk;

/**
 * The server refused a SAML token; the code is the one handed back to the SSO caller.
 */
public class TokenException extends Exception {
    private final int errorCode;

    public TokenException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
