package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.authentication.GenericWebViewFragment;

/**
 * Shows the https page of the intent's data (terms, privacy policy, help, links of the login page)
 * in GenericWebViewFragment; back goes back in the page history first.
 */
public class GenericWebView extends AppLockBaseActivity {

    /**
     * The page history of the shown web view.
     */
    public interface WebViewBackHandler {
        boolean canGoBack();

        void goBack();
    }

    public GenericWebView() {
        removeBehaviorId(6);
        removeBehaviorId(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_activity);
        if (savedInstanceState == null) {
            String url = getIntent().getDataString();
            if (url == null) {
                url = getIntent().getStringExtra("web_url");
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, GenericWebViewFragment.newInstance(url))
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

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof WebViewBackHandler && ((WebViewBackHandler) fragment).canGoBack()) {
            ((WebViewBackHandler) fragment).goBack();
        } else {
            super.onBackPressed();
        }
    }
}
