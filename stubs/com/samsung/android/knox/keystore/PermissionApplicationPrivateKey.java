/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.PermissionApplicationPrivateKey): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

/** Grants an app, for a host and port, the private key under an alias. */
public class PermissionApplicationPrivateKey {
    final String packageName;
    final String host;
    final int port;
    final String alias;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias) {
        this.packageName = packageName;
        this.host = host;
        this.port = port;
        this.alias = alias;
    }
}
