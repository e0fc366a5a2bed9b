/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.license.KnoxEnterpriseLicenseManager): a plain device model for builds and tests, not the maker's code.
   It stands for the Knox licence server, which is not to be had: every activation and deactivation ends refused (error 201,
   licence key not valid), told to the app with the KNOX_LICENSE_STATUS broadcast as a device would. */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    static final int RESULT_ACTIVATION = 800, RESULT_DEACTIVATION = 802;
    static final int ERROR_INVALID_LICENSE = 201;

    private static KnoxEnterpriseLicenseManager instance;
    private Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized KnoxEnterpriseLicenseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null) {
            instance = new KnoxEnterpriseLicenseManager(app != null ? app : context);
        }
        // the device answers the application that asks now
        instance.context = app != null ? app : context;
        return instance;
    }

    public void activateLicense(String licenseKey) {
        refuse(RESULT_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        refuse(RESULT_DEACTIVATION);
    }

    private void refuse(int resultType) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", resultType);
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }
}
