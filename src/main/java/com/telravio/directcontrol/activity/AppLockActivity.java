package com.telravio.directcontrol.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import activity.behavior.AppLockBaseActivity;

import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import app.log.LogUtil;

import app.nfc.NfcTagStore;

import org.apache.commons.lang3.StringUtils;

import app.prefs.PrefUtils;

import app.util.AppLockUtil;
import app.util.AppLockUtils;

public class AppLockActivity extends AppLockBaseActivity {

    public AppLockActivity() {
        addBehaviorId(1);
        addBehaviorId(10);
        addBehaviorId(4);
    }

    private static final String TAG = "AppLockActivity";
    IdentityEditText pinInput;

    TextView unlockText;
    TextView biometricLinkText;
    TextView attemptsText;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private boolean windowFocusHandled;
    private BiometricManager biometricManager;

    /**
     * The extra text appears when biometrics are ready or when an NFC lock with a registered tag
     * exists. The biometric link is shown only in the first case.
     */
    private void updateUnlockText(){
        String text = getResources().getString(R.string.app_unlock_text);
        biometricLinkText.setVisibility(View.GONE);
        boolean extraText = false;
        if (biometricManager.isBiometricReady(this)) {
            extraText = true;
            biometricLinkText.setVisibility(View.VISIBLE);
        }
        if(NfcTagStore.isNfcLockEnabled() && NfcTagStore.hasRegisteredTag()) {
            extraText = true;
        }

        if(extraText) {
            text = getResources().getString(R.string.app_unlock_extra_text);
        }
        unlockText.setText(text);
        updateAttemptsLabel();
    }

    /**
     * Clears the exit and forced-lock flags and the lock time, then returns RESULT_OK. It also
     * runs after attempts run out, once the admin lock has been applied.
     */
    private void dismissAppLock(){
        LogUtil.info(TAG, "dismissAppLock");
        PrefUtils.remove("pref_app_exit");
        PrefUtils.remove("pref_app_force_lock");
        AppLockUtils.clearAppLockTime();
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done on blank input does nothing but still consumes the action.
            if (!StringUtils.isBlank(pinInput.getText().toString())) {
                verifyPin();
            }
            return true;
        }
        return false;
    }

    private void onUnlockClick(View v){
        verifyPin();
    }

    private void onBiometricClick(View v){
        this.showBiometricPrompt();
    }

    private void showBiometricPrompt(){
        if (biometricManager.isBiometricReady(this))  {
            biometricPrompt.authenticate(promptInfo);
        }
    }

    private void verifyPin() {

        if(pinInput == null) {
            return;
        }
        final String pin = pinInput.getText().toString();
        // An empty PIN shows the error but still goes through matching, so a mismatch counts as a
        // failed attempt.
        if (StringUtils.isEmpty(pin)) {
            pinInput.setError(getResources().getString(R.string.app_pin_empty_error));
        }
        if(AppLockUtils.isPinMatching(pin)) {
            // Only PIN unlocks set this timestamp; NFC unlocks set their own in onNewIntent.
            AppLockUtil.setPinAuthTimestamp(System.currentTimeMillis());
            onUnlockSucceeded();
        }
        else {
            AppLockUtils.incrementUnlockFailureAttempts();
            updateAttemptsLabel();
            // When attempts run out, the keyboard is hidden, admin lock status 2 is applied and
            // this screen is dismissed.
            if(AppLockUtils.isUnlockAttemptsExceeded()) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                AppLockUtils.applyAdminAppLock(2);
                dismissAppLock();
            }
            else {
                pinInput.setText("");
                pinInput.setError(getResources().getString(R.string.app_wrong_pin_error));
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    private void updateAttemptsLabel() {
        final int attemptsLeft = AppLockUtils.getRemainingUnlockAttempts();
        // The warning shows only with 1 or 2 attempts left; 0 or more than 2 hides it.
        if(attemptsLeft > 0 && attemptsLeft <= 2) {
            attemptsText.setText(String.format(getResources().getString(R.string.app_unlock_attempts), attemptsLeft));
            attemptsText.setTextColor(Color.rgb(0xFF, 0, 0));
            attemptsText.setVisibility(View.VISIBLE);
        }
        else {
            attemptsText.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pinInput  = findViewById(R.id.unlock_pin);
        final Button          unlockButton    = findViewById(R.id.unlockbutton);

        if(pinInput != null) {
            pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pinInput.setOnEditorActionListener((v, actionId, event) -> {
                return onPinEditorAction(v, actionId, event);
            });
            pinInput.setImeActionLabel(getResources().getString(R.string.app_unlock_btn), EditorInfo.IME_ACTION_DONE);
            pinInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The button is enabled only for non-blank input, matching the Done handling
                    // in onPinEditorAction.
                    if (StringUtils.isBlank(pinInput.getText().toString())) {
                        unlockButton.setEnabled(false);
                    } else {
                        unlockButton.setEnabled(true);
                    }
                }
            });
        }
        if(unlockButton != null) {
            unlockButton.setOnClickListener((view) -> {
                onUnlockClick(view);
            });
        }
        final TextView        lockInfo          = findViewById(R.id.lock_info_lbl);
        final Resources res      = getResources();
        String infoText = String.format(res.getString(R.string.app_locked_info), res.getString(R.string.app_name));
        lockInfo.setText(infoText);
        unlockText = findViewById(R.id.unlock_text);
        attemptsText = findViewById(R.id.unlock_attempts);
        biometricLinkText = findViewById(R.id.use_biometric_linkTxt);

        biometricManager = BiometricManagerHolder.getInstance();
        //Creating Biometric prompt while opening AppLockActivity
        biometricPrompt = biometricManager.createPrompt(AppLockActivity.this, true,false,false);
        // The prompt is created once here and cancelled in onDestroy, and in onStart when no PIN
        // exists.
        promptInfo = biometricManager.createPromptInfo(AppLockActivity.this,
                getString(R.string.app_lock_use_app_pin));
        //onClickListener for the biometric link
        if(biometricLinkText!= null) {
            biometricLinkText.setOnClickListener((view) -> {
                onBiometricClick(view);
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        biometricPrompt.cancelAuthentication();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = null;
        if(intent != null) {
            action = intent.getAction();
        }
        LogUtil.debug(TAG, "onNewIntent called:"+ action);
        // Only tag intents from the foreground dispatch set up in onResume can unlock; other new
        // intents are just logged.
        if (StringUtils.equals(action, NfcAdapter.ACTION_TAG_DISCOVERED)) {
            Tag tag = (Tag)(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            String tagId = NfcTagStore.toTagId(tag.getId());
            if(NfcTagStore.isRegisteredTag(tagId)) {
                AppLockUtil.setNfcAuthTime(System.currentTimeMillis());
                onUnlockSucceeded();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch must be disabled before onPause returns, pairing with the enable in onResume.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter!= null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter != null && NfcTagStore.isNfcLockEnabled()) {
            int flags = 0;
            // Above Android 11 (API 30), a PendingIntent must declare its mutability, so
            // FLAG_MUTABLE is added there to let the tag action and extra be filled in.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            // SINGLE_TOP routes the tag intent into onNewIntent of this instance instead of
            // starting a new activity.
            PendingIntent myPending = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            adapter.enableForegroundDispatch(this, myPending, new IntentFilter[]{ filter }, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Do not show the lock screen if no app lock PIN
        if (!AppLockUtils.hasAppLockPin()) {
            LogUtil.debug(TAG, "App PIN empty dont show lock screen");
            biometricPrompt.cancelAuthentication();
            finish();
        } else {
            updateUnlockText();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //Show the biometric prompt the first time the window gains focus
        if(hasFocus && !windowFocusHandled) {
            showBiometricPrompt();
            // The flag stays set for the activity's lifetime, so later focus gains never prompt
            // again; the biometric link still can.
            windowFocusHandled = true;
        }

    }

    public void onUnlockSucceeded() {
        LogUtil.debug(TAG, "App unlock succeeded.");
        // The failure counter is reset before dismissing, so the next lock starts fresh.
        AppLockUtils.resetUnlockFailureAttempts();
        dismissAppLock();
    }

}
