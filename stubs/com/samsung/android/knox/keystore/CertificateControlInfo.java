/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.CertificateControlInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.ControlInfo;

public class CertificateControlInfo extends ControlInfo<java.security.cert.X509Certificate> {
}
