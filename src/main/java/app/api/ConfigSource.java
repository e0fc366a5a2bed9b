/*
 * Supplies a context, a key store and two server URLs to API clients.
 */
package app.api;

import android.content.Context;

import java.security.KeyStore;

public interface ConfigSource {
    Context getContext();

    KeyStore getKeyStore();

    String getPodUrl();

    String getPreferredUrl();
}
