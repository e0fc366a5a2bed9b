package com.telravio.directcontrol;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.authentication.IdentitySettingsFragment;
import app.authentication.PasswordDialogFragment;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;

import activity.behavior.AppLockBaseActivity;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.fragment.DerivedCredentialInfoFragment;
import com.telravio.directcontrol.activity.fragment.SecurityOptionsFragment;
import com.telravio.mdm.samsung.R;
import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings screen. Preference sub-screens are pushed on the framework back stack, while the
 * password dialog lives in the support fragment manager.
 */
public class IdentitySettings extends AppLockBaseActivity implements
        android.preference.PreferenceFragment.OnPreferenceStartFragmentCallback, IdentitySettingsFragment.PasswordChangeListener, PasswordDialogFragment.PasswordChangeListener {

    public IdentitySettings() {
        addBehaviorId(2);
        addBehaviorId(3);
        removeBehaviorId(7);
    }

    private void showDerivedCredentialInfo() {
        String fragmentName = DerivedCredentialInfoFragment.class.getName();
        int titleId = R.string.derived_credential_preference_title;
        Bundle extras = null;
        showFragment(fragmentName, titleId, extras);
    }

    private void showSecurityOptions() {
        showFragment(SecurityOptionsFragment.class.getName(), R.string.security_options, null);
    }

    // Show the given fragment in the fragment container and add it to the back stack.
    private void showFragment(String fragmentName, int titleId, Bundle extras) {
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        android.app.FragmentManager fragmentManager = getFragmentManager();
        // fragmentName must name a framework Fragment class with a public no-arg constructor,
        // otherwise instantiate throws. extras may be null.
        Fragment newFragment = Fragment.instantiate(this, fragmentName, extras);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Every sub-screen uses the tag and back stack name "Back". Each call adds exactly one
        // entry, which onBackPressed pops.
        transaction.replace(R.id.fragment_container, newFragment, "Back");
        transaction.addToBackStack("Back");
        // Commit the transaction
        transaction.commit();
        // Change the title of the screen
        setToolbarTitle(getString(titleId));
    }

    @Override
    public void onPasswordChanged(boolean success, String message) {
        if (success) {
            Snackbar.make(findViewById(R.id.settings_layout), R.string.your_password_has_been_changed,
                    Snackbar.LENGTH_LONG).show();
        } else if (StringUtils.isNoneBlank(message)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.settings_layout), message, Snackbar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            // Raises the line limit to 10 so long failure messages are not cut short.
            textView.setMaxLines(10);
            snackbar.show();
        }

    }

    @Override
    public boolean canChangePassword() {
        // Passes true, so this always returns true: it either refreshes an existing dialog or
        // shows a new one.
        return showPasswordFragment(true);
    }

    @Override
    public void onBackPressed() {
        // With no pushed sub-screen, back leaves the activity. Otherwise one screen is popped and
        // the toolbar returns to the activity title.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
            setToolbarTitle((String) getTitle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identitysettings_activity);

        //fill the navigation bar's background color with the color_light_background to make it harmonic
        int iMode = AppLockUtils.getNavBarInteractionMode(getBaseContext());
        // Only a positive interaction mode recolors the bar. Zero or below keeps the system color.
        if(iMode > 0){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.color_light_background));
        }
        /* Toolbar Bar */
        initToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // "SecurityOption" opens the security options screen,
        // "showDerivedCredential" opens the derived credential info screen
        Intent intent = getIntent();
        // Replaced by getExtras() when an intent exists. getExtras() returns null when the intent
        // carries no extras, and the root fragment then gets null arguments.
        Bundle extras = new Bundle();
        boolean isSecuritySection = false, showDerivedCredential = false;
        if (intent != null) {
            isSecuritySection = intent.getBooleanExtra("SecurityOption", false);
            showDerivedCredential = intent.getBooleanExtra("showDerivedCredential", false);
            extras = intent.getExtras();
        }
        Fragment newFragment = new IdentitySettingsFragment();
        newFragment.setArguments(extras);
        // The root fragment is not put on the back stack, so back from it leaves the activity.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).commit();

        // Security options win when both flags are set. The sub-screen is pushed above the root,
        // so back returns to the main list.
        if (isSecuritySection) {
            showSecurityOptions();
        }else if(showDerivedCredential){
            showDerivedCredentialInfo();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        LogUtil.debug("IdentitySettings", "onPreferenceStartFragment");
        showFragment(pref.getFragment(), pref.getTitleRes(), pref.getExtras());
        // True tells the framework the fragment switch was handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If this activity is paused when pop up the app lock activity and we didn't finish it, so when we
        // go back from app lock activity we need to check if need to show app lock.
        if (AppLockUtils.hasAppLockPin() && getIntent().getBooleanExtra("SecurityOptionWithLock", false)) {
            // Make force lock flag true manually because we don't want to unlock app lock right now
            PrefUtils.setBoolean("pref_app_force_lock", true);

            Intent pinIntent = new Intent(this, MainDrawerActivity.class);
            // CLEAR_TOP finishes any activities above an existing MainDrawerActivity in the task
            // before bringing it forward.
            pinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(pinIntent);

        }
    }

    // Update the shown password dialog, or show a new one when isShow is set
    public boolean showPasswordFragment(boolean isShow) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        androidx.fragment.app.Fragment fragment =
                supportFragmentManager.findFragmentByTag("passwordFragmentTag");
        // An open dialog is refreshed rather than duplicated. With isShow false and no dialog,
        // nothing is shown and false is returned.
        if (fragment instanceof PasswordDialogFragment) {
            ((PasswordDialogFragment) fragment).updateExpiryText();
            return true;
        } else if (isShow) {
            PasswordDialogFragment dialogFragment = new PasswordDialogFragment();
            dialogFragment.show(supportFragmentManager, "passwordFragmentTag");
            return true;
        }
        return false;
    }
}
