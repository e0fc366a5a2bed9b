/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.apn.ApnSettings): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public String apn;
    public int authType;
    public long id;
    public String mcc;
    public String mmsPort;
    public String mmsProxy;
    public String mmsc;
    public String mnc;
    public String name;
    public String password;
    public int port;
    public String proxy;
    public String server;
    public String type;
    public String user;
}
