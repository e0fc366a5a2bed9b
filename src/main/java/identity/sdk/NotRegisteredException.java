package identity.sdk;

/** Thrown by IdentityClient.unregister when no user certificate is enrolled. */
public class NotRegisteredException extends SdkException {
  public NotRegisteredException(String message) {
    super(message);
  }
}
