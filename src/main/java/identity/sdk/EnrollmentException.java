/*
 * Enrollment failure whose SdkException error code is always 2.
 */
package identity.sdk;

public class EnrollmentException extends SdkException {
  public EnrollmentException(String message) {
    super(message, 2);
  }
}
