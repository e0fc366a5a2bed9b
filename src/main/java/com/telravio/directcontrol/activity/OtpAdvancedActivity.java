package com.telravio.directcontrol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.OtpAdvancedOptionsFragment;

/**
 * Hosts the advanced OTP options (algorithm, digits, period) with the intent's extras
 * (pref_is_editing_on_existing, is_web_app) as arguments; leaving it answers RESULT_OK so the
 * details screen reloads the options.
 */
public class OtpAdvancedActivity extends AppLockBaseActivity {

    public OtpAdvancedActivity() {
        addBehaviorId(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        setupToolbar();
        setToolbarTitle(getString(R.string.advanced_options_b));
        setResult(Activity.RESULT_OK);
        if (savedInstanceState == null) {
            OtpAdvancedOptionsFragment fragment = new OtpAdvancedOptionsFragment();
            fragment.setArguments(getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras()));
            getFragmentManager().beginTransaction()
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
