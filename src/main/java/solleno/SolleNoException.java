package solleno;

import java.security.cert.CertificateException;

/**
 * The server's certificate is not among the pinned ones (SolleNoManager). IdentityHttpClient turns
 * it into SolleNoRetryException, so the call is retried once after the pins are refreshed.
 */
public class SolleNoException extends CertificateException {

    public SolleNoException(String message) {
        super(message);
    }
}
