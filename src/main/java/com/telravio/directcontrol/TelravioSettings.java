/*
 * Hosts the settings screen: on first creation it places SettingsFragment in the fragment
 * container, and it can open the security options or derived-credential screen at once when the
 * intent asks for it. Further screens come from preference clicks through
 * onPreferenceStartFragment. Each one is pushed on the framework fragment back stack with a new
 * title, and back presses pop that stack before the activity itself handles back. Password prompts
 * use one tagged dialog on the support fragment manager, which is separate from the framework
 * manager used for the screens. On each resume, an enrolled device with the lock extra sets the
 * force-lock preference and returns to the main drawer.
 */
package com.telravio.directcontrol;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.fragment.app.FragmentManager;

import com.telravio.agent.samsung.log.AppLogger;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.fragment.DerivedCredentialInfoFragment;
import com.telravio.directcontrol.activity.fragment.PasswordFragment;
import com.telravio.directcontrol.activity.fragment.SecurityOptionsFragment;
import com.telravio.directcontrol.activity.fragment.SettingsFragment;
import com.telravio.directcontrol.app.base.BaseActivity;
import com.telravio.directcontrol.utilities.ClientStateUtils;
import com.telravio.mdm.samsung.R;
import com.google.android.material.snackbar.Snackbar;

import common.android.app.prefs.Prefs;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple Settings Activity.
 *
 */
public class TelravioSettings extends BaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        SettingsFragment.Callback, PasswordFragment.Callback {

    /**
     * Feature and flag setup runs in the constructor, so it is in place before any lifecycle
     * callback such as onCreate.
     */
    public TelravioSettings() {
        enableFeature(2);
        enableFeature(3);
        setRequiredFlags(7);
    }

    private void showDerivedCredential() {
        showFragment(DerivedCredentialInfoFragment.class.getName(), R.string.derived_credential_preference_title, null);
    }

    private void showSecurityOptions(){
        showFragment(SecurityOptionsFragment.class.getName(), R.string.security_options, null);
    }

    /**
     * Creates the fragment from its class name with the bundle as arguments and replaces the
     * container's content. The back stack entry is what lets onBackPressed undo this. The commit
     * is only scheduled, so the title changes before the new fragment appears.
     */
    private void showFragment(String classname, int title, Bundle bundle) {
        Fragment fragment = Fragment.instantiate(this, classname, bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_container, fragment, "Back").addToBackStack("Back").commit();
        updateTitle(getString(title));
    }

    /**
     * Called before showing the user password prompt dialog.
     * We will not show more than one PasswordFragment dialog for different alert.
     *
     * @param promptOnVisible If needed to prompt dialog if no dialog is shown at the moment.
     * @return true if a password dialog was already present or has been shown
     */
    public boolean showPasswordFragment(boolean promptOnVisible) {
        // Uses the support manager, not getFragmentManager, so the tag lookup only finds dialogs
        // shown by this method.
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String dialogFragmentTag = "passwordFragmentTag";
        androidx.fragment.app.Fragment visible = fragmentManager.findFragmentByTag(dialogFragmentTag);
        // An open dialog is refreshed rather than a second one being stacked, and both branches
        // report true; only when no dialog is open and promptOnVisible is false does the method
        // return false.
        if (visible instanceof PasswordFragment) {
            ((PasswordFragment) visible).refresh();
            return true;
        } else if (promptOnVisible) {
            PasswordFragment dialog = new PasswordFragment();
            dialog.show(fragmentManager, dialogFragmentTag);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPasswordChangeResult(boolean success, String errorMessage) {
        if (success) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.settings_layout), R.string.your_password_has_been_changed,
                    Snackbar.LENGTH_LONG);
            snackbar.show();
        } else {
            // isNoneBlank with one argument is true only for a non-null, non-whitespace message,
            // so a failure with a null or blank message shows no snackbar.
            if (StringUtils.isNoneBlank(errorMessage)) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.settings_layout), errorMessage,
                        Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    @Override
    public boolean onPasswordPromptRequested() {
        // Always passes true, so this callback always returns true.
        return showPasswordFragment(true);
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the root SettingsFragment is showing, so default back handling
        // applies.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
            updateTitle((String) getTitle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.centrifysettings_activity);

        initToolbar();
        u().C(true);
        u().w(true);

        // Show security options or derived credential if requested
        boolean showDC = false;
        boolean showSecurity = false;
        Intent intent = getIntent();
        // Starts as an empty bundle and is replaced by the intent extras, which become the
        // SettingsFragment arguments, so that fragment sees the same flags.
        Bundle bundle = new Bundle();
        if (intent != null) {
            showSecurity = intent.getBooleanExtra("SecurityOption", false);
            showDC = intent.getBooleanExtra("showDerivedCredential", false);
            bundle = intent.getExtras();
        }

        // Add the first settings fragment
        PreferenceFragment settings = new SettingsFragment();
        settings.setArguments(bundle);

        // Only on a fresh start; after recreation the fragment manager restores the fragments and
        // back stack itself, and adding them again would duplicate screens.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commit();
            // Security options win if both extras are set. Either screen goes on top of the
            // settings list, so back returns to that list.
            if (showSecurity) {
                showSecurityOptions();
            } else if (showDC) {
                showDerivedCredential();
            }
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference preference) {
        AppLogger.e("TelravioSettings", "onPreferenceStartFragment");

        // The clicked preference supplies the fragment class, title resource and extras; returning
        // true tells the framework the activity has handled the navigation.
        showFragment(preference.getFragment(), preference.getTitleRes(), preference.getExtras());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Force the app lock and return to the main screen when requested.
        if (ClientStateUtils.isEnrolled() && getIntent().getBooleanExtra("SecurityOptionWithLock", false)) {
            Prefs.putBoolean("pref_app_force_lock", true);
            Intent intent = new Intent(this, MainDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
