package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import activity.behavior.AdminLockBehaviorActivity;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.mdm.samsung.R;

import app.log.LogUtil;

import app.util.AppLockUtils;

/**
 * onNewIntent()/onResume() check if the lock has been unlocked and finish automatically
 */
public class AdminAppLockActivity extends AdminLockBehaviorActivity implements View.OnClickListener {
	
	private static final String TAG = "AdminAppLockActivity";

    public AdminAppLockActivity() {
        addBehaviorId(1);
        addBehaviorId(9);
        addBehaviorId(4);
        removeBehaviorId(6);
    }

    /**
     * Check if the managed lock has been unlocked
     */
    private void finishIfUnlocked() {
        // Resets the failure counter on unlock so earlier failed PIN attempts do not carry over.
        if(!AppLockUtils.isAppLocked()) {
            AppLockUtils.resetUnlockFailureAttempts();
            this.finish();
            LogUtil.info(TAG, "the admin lock has been unlocked");
        }
    }

    private void updateLockInfo() {
        String lockInfo;
        // Status 2 is what AppLockActivity applies after too many wrong PINs, and it selects the
        // attempts-exceeded text.
        if(AppLockUtils.getAdminAppLockStatus() == 2)  {
            lockInfo = String.format(getString(R.string.app_locked_info_exceeds_max_attempts), getString(R.string.app_name));
        }
        else {
            lockInfo = String.format(getString(R.string.app_locked_info), getString(R.string.app_name));
        }
        TextView  textView  = findViewById(R.id.lock_info_lbl);
        textView.setText(lockInfo);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, IdentitySettings.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_app_lock_activity);
        findViewById(R.id.settings_button).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The label is refreshed before the unlock check, so a still-locked screen shows the
        // current status.
        updateLockInfo();
        finishIfUnlocked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLockInfo();
        finishIfUnlocked();

        //Post the device information if app is locked
        if (AppLockUtils.isUserLocked()) {
            LogUtil.debug(TAG, "Call report device info");
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ONSTART);
        }

    }
}
