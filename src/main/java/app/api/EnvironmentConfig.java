/*
 * Implements ConfigSource from stored preferences and the app's user-certificate key store. It
 * keeps only the context and reads each value afresh on every call, so preference changes show up
 * at the next call.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import java.security.KeyStore;

import app.prefs.PrefUtils;
import app.security.KeyStoreHelper;
import keystore.KeyStoreManagerFactory;

public class EnvironmentConfig implements ConfigSource {
    private Context context;

    public EnvironmentConfig(Context context) {
        if (context != null) {
            this.context = context;
            return;
        }
        throw new RuntimeException("Context must not be null");
    }

    @Override
    public KeyStore getKeyStore() {
        // Calls loadKeyStore on every request, using the password KeyStoreHelper returns for this
        // context; nothing is cached here.
        return KeyStoreManagerFactory.getManager(this.context, KeyStoreManagerFactory.KeyStoreType.User_Cert).loadKeyStore("userCertificate.key", KeyStoreHelper.getStoredPassword(this.context));
    }

    @Override
    public String getPreferredUrl() {
        String preferredUrl = PrefUtils.getString("PREFERRED_URL", "");
        // Falls back in order: PREFERRED_URL, then POD_URL, then LOGINURL. For example, with only
        // LOGINURL stored, both URL methods return it, and with none stored both return an empty
        // string.
        return TextUtils.isEmpty(preferredUrl) ? getPodUrl() : preferredUrl;
    }

    @Override
    public String getPodUrl() {
        String podUrl = PrefUtils.getString("POD_URL", "");
        return TextUtils.isEmpty(podUrl) ? PrefUtils.getString("LOGINURL", "") : podUrl;
    }

    @Override
    public Context getContext() {
        return this.context;
    }
}
