package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;
import app.util.AppLockUtils;

/**
 * Sets the app PIN: the new PIN is typed twice and stored with AppLockUtils. The callback set
 * before the start is told once the PIN is stored. With extra FORCE_APP_PIN (the administrator
 * requires a PIN) the screen can't be left without setting one.
 */
public class PinOptionActivity extends AppLockBaseActivity {

    /**
     * Told when a PIN has been stored.
     */
    public interface PinCallback {
        void onComplete();
    }

    private static PinCallback callback;

    private IdentityEditText newPin;
    private IdentityEditText confirmPin;
    private TextView errorText;

    public static void setCallback(PinCallback pinCallback) {
        callback = pinCallback;
    }

    public PinOptionActivity() {
        removeBehaviorId(6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_option_activity);
        initToolbar();
        setToolbarTitle(getString(R.string.pin_option_title_b));
        if (!isForced() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        newPin = findViewById(R.id.pin_new);
        confirmPin = findViewById(R.id.pin_confirm);
        errorText = findViewById(R.id.pin_error);
        findViewById(R.id.pin_save).setOnClickListener(v -> savePin());
    }

    private boolean isForced() {
        return getIntent().getBooleanExtra("FORCE_APP_PIN", false);
    }

    private void savePin() {
        String pin = newPin.getText() == null ? "" : newPin.getText().toString();
        String confirm = confirmPin.getText() == null ? "" : confirmPin.getText().toString();
        if (TextUtils.isEmpty(pin)) {
            errorText.setText(R.string.app_pin_empty_error);
            return;
        }
        if (!pin.equals(confirm)) {
            errorText.setText(R.string.passwords_do_not_match);
            return;
        }
        AppLockUtils.setEncryptedAppLockPin(pin);
        PinCallback done = callback;
        callback = null;
        if (done != null) {
            done.onComplete();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !isForced()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isForced()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
