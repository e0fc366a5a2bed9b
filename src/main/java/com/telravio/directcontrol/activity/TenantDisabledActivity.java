package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import activity.behavior.AdminLockBehaviorActivity;
import app.util.AppLockUtils;

/**
 * Shown while the tenant (the organization's account) is disabled; it closes itself once the
 * tenant is enabled again, and back leaves the app.
 */
public class TenantDisabledActivity extends AdminLockBehaviorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.tenant_disabled_title_b);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.tenant_disabled_message_b);
        findViewById(R.id.message_primary_button).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppLockUtils.isTenantEnabled()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
