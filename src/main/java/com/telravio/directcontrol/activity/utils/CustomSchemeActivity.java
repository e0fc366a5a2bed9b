/*
 * Forwards an incoming link to CustomSchemeService and then sends the task to the back and
 * finishes. onCreate only shows a loading layout, and onResume does all the routing. onResume
 * first checks a preference flag and the app lock, then reads the launching intent. It forwards
 * the URI string and extras only when NetworkUtils.isHostValid accepts the URI.
 */
package com.telravio.directcontrol.activity.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import activity.behavior.AdminLockBehaviorActivity;

import app.prefs.PrefUtils;

import app.util.AppLockUtils;
import app.util.DialogUtils;
import app.util.NetworkUtils;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.customscheme.CustomSchemeService;
import com.telravio.mdm.samsung.R;

import app.log.LogUtil;

import identity.sdk.ServiceIdRegistry;

/**
 * This activity will handle the custom scheme request.
 */
public final class CustomSchemeActivity extends AdminLockBehaviorActivity {
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.sso_loading);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
        // The flag defaults to true, so the activity closes without forwarding only when the flag
        // has been stored as false.
        if (!PrefUtils.getBoolean("is_Android_SSO_Enabled", true)) {
            moveTaskToBack(true);
            finish();
            return;
        }
        // Returning here skips finish(), so the activity stays open and handles its intent again
        // on a later onResume.
        if (AppLockUtils.shouldLockApp()) {
            return;
        }
		Intent intent = getIntent();
		Uri data = intent != null ? intent.getData() : null;
		Bundle extras = intent != null ? intent.getExtras(): null;

        if (NetworkUtils.isHostValid(this, data)) {
			LogUtil.debug("CustomSchemeActivity", "Custom scheme being invoked: " + data.toString() + ":" + extras);
            Intent svc = new Intent(this, CustomSchemeService.class);
            // The service gets the URI as a string under "uri_data" and the launching extras,
            // possibly null, under "extra_bundle".
            svc.putExtra("uri_data", data.toString());
            svc.putExtra("extra_bundle", extras);
            // A sign-in link authenticates a web session as the user, so it is forwarded only once
            // the user approves; either answer leaves the screen.
            if (data.getPathSegments().indexOf("appsso") == 0) {
                DialogUtils.showAlertDialog(this, null, getString(R.string.approve_sign_in_b), (dialog, which) -> {
                    // The job id is looked up in ServiceIdRegistry by the service's simple class
                    // name.
                    BaseJobService.startService(this, CustomSchemeService.class, ServiceIdRegistry.serviceIds.get(CustomSchemeService.class.getSimpleName()), svc);
                    moveTaskToBack(true);
                    finish();
                }, (dialog, which) -> {
                    moveTaskToBack(true);
                    finish();
                }, getString(R.string.approve), getString(R.string.deny));
                return;
            }
            BaseJobService.startService(this, CustomSchemeService.class, ServiceIdRegistry.serviceIds.get(CustomSchemeService.class.getSimpleName()), svc);
		}
		// Otherwise the activity leaves the screen, whether or not anything was forwarded.
		moveTaskToBack(true);
		finish();
	}
}
