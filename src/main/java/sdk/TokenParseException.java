package sdk;

/**
 * A SAML token could not be parsed or its signature did not verify.
 */
public class TokenParseException extends Exception {
    public TokenParseException(String message) {
        super(message);
    }
}
