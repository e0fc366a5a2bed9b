package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.appmanager.WebApp;
import app.authentication.WebAppDetailsFragment;

/**
 * Hosts WebAppDetailsFragment for the web app of extra "extra_webapp".
 */
public class WebAppDetailsActivity extends AppLockBaseActivity {

    public WebAppDetailsActivity() {
        addBehaviorId(1);
        addBehaviorId(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        setupToolbar();
        WebApp webApp = getIntent().getParcelableExtra("extra_webapp");
        if (webApp == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, WebAppDetailsFragment.newInstance(webApp))
                    .commit();
        }
    }

    /** UserPasswordAuth starts the MFA challenge from this activity; its result belongs to the details fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment details = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (details != null) {
            details.onActivityResult(requestCode, resultCode, data);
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
