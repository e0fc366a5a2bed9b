/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.AppIdentity): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() { return packageName; }
    public String getSignature() { return signature; }
}
