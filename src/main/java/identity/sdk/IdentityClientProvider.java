/*
 * Lazily creates one shared IdentityClientImpl, built from the context of the first call; contexts
 * passed in later calls are ignored.
 */
package identity.sdk;

import android.content.Context;

public final class IdentityClientProvider {

  private static IdentityClientImpl instance;

  /**
   * Synchronized, so concurrent first calls create only one instance. A null context throws and
   * leaves instance unset.
   */
  public static synchronized IdentityClient getInstance(Context context) {
    if (instance == null) {
      instance = new IdentityClientImpl(context);
    }
    return instance;
  }
}
