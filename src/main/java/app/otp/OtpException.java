/*
 * Checked exception for OTP account save, lookup and removal failures.
 */
package app.otp;

public class OtpException
        extends Exception {

    public OtpException(String message) {
        super(message);
    }
}
