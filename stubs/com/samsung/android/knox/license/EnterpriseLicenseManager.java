/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.license.EnterpriseLicenseManager): a plain device model for builds and tests, not the maker's code.
   It stands for the enterprise licence server, which is not to be had: every activation ends refused (error 201, licence
   key not valid), told to the app with the LICENSE_STATUS broadcast as a device would. */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

public class EnterpriseLicenseManager {
    private static EnterpriseLicenseManager instance;
    private Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseLicenseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null) {
            instance = new EnterpriseLicenseManager(app != null ? app : context);
        }
        // the device answers the application that asks now
        instance.context = app != null ? app : context;
        return instance;
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", KnoxEnterpriseLicenseManager.RESULT_ACTIVATION);
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", KnoxEnterpriseLicenseManager.ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }

    /** The licensed API calls an administrator made: none, since no licence is ever granted. */
    public JSONArray getApiCallDataByAdmin(String adminPackage) {
        return new JSONArray();
    }
}
