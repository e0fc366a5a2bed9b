package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.OtpAccountDetailsFragment;

/**
 * Hosts OtpAccountDetailsFragment (manual entry or details of an authenticator account) with the
 * intent's extras (extra_account, is_web_app) as its arguments.
 */
public class OtpAccountDetailsActivity extends AppLockBaseActivity {

    public OtpAccountDetailsActivity() {
        addBehaviorId(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        setupToolbar();
        if (savedInstanceState == null) {
            OtpAccountDetailsFragment fragment = new OtpAccountDetailsFragment();
            fragment.setArguments(getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras()));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
