/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.CCMProfile): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

public class CCMProfile {
    public boolean whiteListAllPackages;
}
