/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.AuthConfig): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net;

/** A user name and password for a Wi-Fi proxy. */
public class AuthConfig {
    private final String username;
    private final String password;

    public AuthConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
