package sdk;

/**
 * The SSO caller could not be authenticated.
 */
public class AuthException extends RuntimeException {
    public AuthException(String message) {
        super(message);
    }
}
