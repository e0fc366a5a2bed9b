/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.billing.EnterpriseApn): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.billing;

public class EnterpriseApn {
    final String apn;
    final String mcc;
    final String mnc;

    public EnterpriseApn(String apn, String mcc, String mnc) {
        this.apn = apn;
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
