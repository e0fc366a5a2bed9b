/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.HostAuth): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

public class HostAuth {
    public boolean acceptAllCertificates;
    public String address;
    public String domain;
    public long id;
    public String login;
    public String password;
    public int port;
    public String protocol;
    public boolean useSSL;
    public boolean useTLS;
}
