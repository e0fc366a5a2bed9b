/*
 * Exception with a null message and the default error code 1.
 */
package identity.sdk;

public class RegistrationRequiredException extends SdkException {
  protected RegistrationRequiredException() {
    super(null);
  }
}
