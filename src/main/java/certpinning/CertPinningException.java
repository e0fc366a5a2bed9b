package certpinning;

import java.security.cert.CertificateException;

/**
 * The server's certificate is not among the pinned ones (CertPinningManager). IdentityHttpClient turns
 * it into CertPinningRetryException, so the call is retried once after the pins are refreshed.
 */
public class CertPinningException extends CertificateException {

    public CertPinningException(String message) {
        super(message);
    }
}
