package app.identity.http;

import java.io.IOException;

/**
 * Thrown in place of an IOException whose cause is a CertPinningException, so callers can catch it
 * separately.
 */
public class CertPinningRetryException extends IOException {
}
