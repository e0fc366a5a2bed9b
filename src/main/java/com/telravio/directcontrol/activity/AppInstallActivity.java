package com.telravio.directcontrol.activity;

import android.os.Bundle;

import app.appmanager.AppsManager;

import activity.behavior.AdminLockBehaviorActivity;

import app.log.LogUtil;

/**
 * Activity to install a marketplace or in-house application by its type
 */

public class AppInstallActivity extends AdminLockBehaviorActivity {


    public AppInstallActivity() {
        addBehaviorId(5);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String packageId = getIntent().getStringExtra("extra_package_id");
        // The type is -1 when the extra is missing. 0 opens the Play Store, 1 is only logged, and
        // other values do nothing. The activity finishes in every case.
        final int appType = getIntent().getIntExtra("extra_app_type", -1);
        if (appType == 0) {
            AppsManager.openPlayStore(this, packageId);
        } else if (appType == 1) {
            LogUtil.info("AppInstallActivity", "Perform download for inhouse app");

        }
        finish();
    }
}
