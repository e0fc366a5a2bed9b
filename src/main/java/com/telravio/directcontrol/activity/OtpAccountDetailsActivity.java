package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.OtpAccountDetailsFragment;
import app.otp.OtpAccount;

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
    protected void onStart() {
        super.onStart();
        findViewById(R.id.save_account_button).setOnClickListener(v -> onSaveClicked());
    }

    /**
     * Answers the account built from the form under "account", the key the opener reads; a form
     * that fails validation keeps the screen open with its errors shown.
     */
    private void onSaveClicked() {
        OtpAccount account = ((OtpAccountDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).buildAccount();
        if (account != null) {
            setResult(RESULT_OK, new Intent().putExtra("account", account));
            finish();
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
