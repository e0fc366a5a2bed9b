package com.telravio.directcontrol.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.log.LogUtil;

/**
 * Asks the user to set a new device password when the passcode policy requires one, and opens the
 * system screen for it.
 */
public class ResetPasswordActivity extends AppLockBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.reset_password_title_b);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.reset_password_message_b);
        Button button = findViewById(R.id.message_primary_button);
        button.setText(R.string.set_password_b);
        button.setOnClickListener(v -> {
            try {
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
            } catch (ActivityNotFoundException e) {
                LogUtil.error("ResetPasswordActivity", "No screen to set the password: " + e);
            }
            finish();
        });
    }
}
