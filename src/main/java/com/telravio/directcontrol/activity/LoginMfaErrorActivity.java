package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;

/**
 * Shown when the login page could not be loaded: retry goes back to the login screen, settings
 * lets the user correct the login URL.
 */
public class LoginMfaErrorActivity extends AppLockBaseActivity {

    public LoginMfaErrorActivity() {
        removeBehaviorId(6);
        removeBehaviorId(7);
        removeBehaviorId(8);
        removeBehaviorId(10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.login_error_title_b);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.login_error_b);
        findViewById(R.id.message_primary_button).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginMfaActivity.class));
            finish();
        });
        findViewById(R.id.message_secondary_button).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.message_secondary_button).setOnClickListener(
                v -> startActivity(new Intent(this, IdentitySettings.class)));
    }
}
