/*
 * Shows a preference screen for the app's PIN, biometric and NFC options and puts a PIN check in
 * front of each option's screen. onCreate loads the preferences, caches the fingerprint and NFC
 * entries and their category, binds click listeners and hides entries the device cannot support.
 * onResume refreshes the summaries each time the screen comes back. With no app-lock PIN, the PIN
 * entry opens directly, while the fingerprint and NFC entries first ask the user to create one.
 * With a PIN, a correct entry in confirmPasswordDialog opens the option through routeOptionKey.
 */
package com.telravio.directcontrol.activity.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.NfcInfoActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;

import app.nfc.NfcTagStore;

import app.log.LogUtil;

/**
 * App security options: PIN, fingerprint and NFC.
 */
public class SecurityOptionsFragment extends PreferenceFragment {
	/**
	 * Shared biometric helper from BiometricManagerHolder. It is used by the listeners and
	 * summaries, so onCreate must assign it before bindPreferenceListeners runs.
	 */
	private BiometricManager authManager;
	/**
	 * Looked up once in onCreate and kept so they can be removed from appAuthCategory when the
	 * device cannot support them.
	 */
	private PreferenceScreen fingerprintScreen, nfcScreen;
	private PreferenceCategory appAuthCategory;
	/**
	 * Cleared at the start of each confirmPasswordDialog call and set true only by that dialog's
	 * OK handler after a matching PIN.
	 */
	private boolean pinVerified;
	
	/**
	 * Check fingerprint access
	 */
	private void checkFingerprintAccess(final Preference pref) {
		// Without a PIN there is nothing to confirm, so the user is asked to create one first; the
		// callback that opens the biometric settings is handed on with the prompt.
		if(!AppLockUtils.hasAppLockPin())
			showPinPrompt(new PinOptionActivity.PinCallback() {
				
				@Override
				public void onComplete() {
					authManager.openSecuritySettings(getActivity());
				}
			}, pref.getTitle().toString());
		else {
			if(confirmPasswordDialog(R.string.security_option_fp_key))
				authManager.openSecuritySettings(getActivity());
		}
	}
	
	/**
	 * Check the NFC access
	 */
	private void checkNfcAccess(final Preference pref) {
		// Same flow as the fingerprint check, but it ends at the NFC info screen instead of the
		// system security settings.
		if(!AppLockUtils.hasAppLockPin())
			showPinPrompt(new PinOptionActivity.PinCallback() {
				
				@Override
				public void onComplete() {
					openNfcInfo();
				}
			}, pref.getTitle().toString());
		else
			if(confirmPasswordDialog(R.string.security_option_nfc_key))
				openNfcInfo();
	}
	
	/**
	 * Check PIN access
	 */
	private void checkPinAccess() {
		// The or short-circuits: with no PIN set, the dialog is never shown and the PIN screen
		// opens at once, which is where a first PIN gets defined.
		if(!AppLockUtils.hasAppLockPin() || confirmPasswordDialog(R.string.security_option_pin_key))
			openPinOption();
	}
	
	/**
	 * Open the screen belonging to the given option.
	 * @param optionKey The string resource id of the option's key
	 */
	private void routeOptionKey( int optionKey ) {
		// Maps the key id given to confirmPasswordDialog to the same screen the matching check
		// method would open; an unknown id only logs and opens nothing.
		switch(optionKey) {
			case R.string.security_option_pin_key:
				openPinOption();
				break;
			case R.string.security_option_nfc_key:
				openNfcInfo();
				break;
			case R.string.security_option_fp_key:
				authManager.openSecuritySettings(getActivity());
				break;
			default:
				LogUtil.info("SecurityOptionsFragment", optionKey + " is not handled");
				break;
		}
	}
	
	/**
	 * Bind click listeners to transition to other parts
	 * of the app.
	 */
	private void bindPreferenceListeners() {
		// The PIN entry is not cached in a field, so it is looked up here; if it is missing it
		// simply gets no listener.
		PreferenceScreen pinScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_pin_key));
		if(pinScreen!=null)
			pinScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					checkPinAccess();
					// Returning true marks the click as handled.
					return true;
				}
			});
		
		if(fingerprintScreen!=null)
			fingerprintScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					checkFingerprintAccess(preference);
					return true;
				}
			});
		
		if(nfcScreen!=null)
			nfcScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					checkNfcAccess(preference);
					return true;
				}
			});
		
		// The fingerprint entry stays when biometrics are ready, or when the only problem is that
		// nothing is enrolled, since the settings it opens allow enrolling; any other state
		// removes it.
		if(!authManager.isBiometricReady(getActivity()) && !authManager.isNoneEnrolledError(getActivity()))
			if(fingerprintScreen!=null)
				appAuthCategory.removePreference(fingerprintScreen);
		
		// Devices without the NFC system feature lose the NFC entry.
		if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
			if(nfcScreen!=null)
				appAuthCategory.removePreference(nfcScreen);
	}
	
	/**
	 * Launch the NFC info screen
	 */
	private void openNfcInfo() {
		Intent nfcActivity = new Intent(getActivity(), NfcInfoActivity.class);
		startActivity(nfcActivity);
	}
	
	/**
	 * Launch the PIN Preferences screen.
	 */
	private void openPinOption() {
		Intent pinActivity = new Intent(getActivity(), PinOptionActivity.class);
		startActivity(pinActivity);
	}
	
	/**
	 * Show a prompt for defining the PIN.
	 */
	private void showPinPrompt(final PinOptionActivity.PinCallback callback, final String pkgName) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The argument is the clicked preference's title, so the message names the option, such as
		// the fingerprint entry's title.
		builder.setMessage(String.format("Choose a backup app PIN to use with %s ", pkgName));
		// Not cancelable, so only the two buttons close the prompt.
		builder.setCancelable(false);

		builder.setPositiveButton(getResources().getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The callback is handed to PinOptionActivity before checkPinAccess runs,
					// which with no PIN yet opens that activity directly.
					PinOptionActivity.setCallback(callback);
					checkPinAccess();
				}
			});
		
		builder.setNegativeButton(getResources().getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		builder.create().show();
	}
	
	/**
	 * Set the summaries for the elements in this
	 * preference screen.
	 */
	private void updateSummaries() {
		// Runs on every resume, so the summaries reflect a PIN, enrollment or NFC tag set on the
		// screens this fragment opens.
		PreferenceScreen pinScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_pin_key));
		if(pinScreen!=null) {
			if(!AppLockUtils.hasAppLockPin())
				pinScreen.setSummary(getResources().getString(R.string.security_option_pin_summary_before));
			else
				pinScreen.setSummary(getResources().getString(R.string.security_option_pin_summary_after));
		}
		
		PreferenceScreen fpScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_fp_key));
		if(fpScreen!=null) {
			// The "after" text shows for every biometric state except none enrolled.
			if(!authManager.isNoneEnrolledError(getActivity()))
				fpScreen.setSummary(getResources().getString(R.string.security_option_biometric_summary_after));
			else
				fpScreen.setSummary(getResources().getString(R.string.security_option_biometric_summary_before));
		}
		
		// This local shadows the field of the same name and is looked up fresh each time.
		PreferenceScreen nfcScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_nfc_key));
		if(nfcScreen!=null){
			if(NfcTagStore.hasRegisteredTag())
				nfcScreen.setSummary(getResources().getString(R.string.security_option_nfc_summary_after));
			else
				nfcScreen.setSummary(getResources().getString(R.string.security_option_nfc_summary_before));
		}
	}

	/**
	 * Show the confirmation dialog to enter the PIN.
	 * The dialog does not block; on a correct PIN the option
	 * is opened through {@link #routeOptionKey(int)}.
	 * @param optionKey The string resource id of the option's key
	 * @return Whether the PIN had been verified when the method returned
	 */
	@SuppressLint("StringFormatMatches")
	private boolean confirmPasswordDialog( final int optionKey ) {
		// Cleared first so a result from an earlier dialog never carries over.
		pinVerified = false;
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.app_lock_confirm_password_tile));
		builder.setCancelable(false);

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.app_lockpin_confirm, null);
		final IdentityEditText pinText= dialogView.findViewById(R.id.applock_confirm_pwd);
		final TextView warningText = dialogView.findViewById(R.id.warning_text);
		builder.setView(dialogView);

		// A null listener here, replaced by a View listener after show, keeps the dialog open when
		// OK is pressed, so a wrong PIN can be retried in the same dialog. getButton returns null
		// until the dialog is shown.
		builder.setPositiveButton(getResources().getString(android.R.string.ok),
			(DialogInterface.OnClickListener)null);

		builder.setNegativeButton(getResources().getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		final android.app.AlertDialog dialog = builder.create();
		dialog.show();

		// Forces the soft keyboard open whenever the PIN field gains focus.
		pinText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredPin = pinText.getText().toString();
				Resources res = getResources();

				// An empty entry shows an error without counting a failed attempt.
				if (StringUtils.isEmpty(enteredPin)) {
					pinText.setError(res.getString(R.string.app_pin_empty_error));
					return;
				}

				// A match clears the failure count, closes the dialog and opens the option through
				// routeOptionKey with the key this call was given.
				if (AppLockUtils.isPinMatching(enteredPin)) {
					AppLockUtils.resetUnlockFailureAttempts();
					dialog.cancel();
					pinVerified = true;
					routeOptionKey(optionKey);
				} else {
					// Each wrong PIN clears the field and counts one failure. Once AppLockUtils
					// reports the limit is exceeded, the dialog is dismissed, the admin app lock
					// is applied and the warning update is skipped.
					pinText.setText("");
					AppLockUtils.incrementUnlockFailureAttempts();
					if (AppLockUtils.isUnlockAttemptsExceeded()) {
						dialog.dismiss();
						AppLockUtils.applyAdminAppLock(2);
						return;
					}
					// Display number of unlock attempts left only if 2 or less
					if (AppLockUtils.getRemainingUnlockAttempts() <= 2) {
						// The remaining count is read after the increment above, so it already
						// includes this failure. For example, 2 left shows the count and 3 left
						// hides it.
						warningText.setText(res.getString(R.string.app_unlock_attempts,
								AppLockUtils.getRemainingUnlockAttempts()));
						warningText.setVisibility(View.VISIBLE);
					} else {
						warningText.setVisibility(View.GONE);
					}

					pinText.setError(res.getString(R.string.app_wrong_pin_error));
				}
			}
		});

		// Display number of unlock attempts left only if 2 or less
		if (AppLockUtils.getRemainingUnlockAttempts() <= 2) {
			// The same check runs once when the dialog opens, so a user already near the limit
			// sees the count before typing.
			warningText.setText(getActivity().getString(R.string.app_unlock_attempts,
					AppLockUtils.getRemainingUnlockAttempts()));
			warningText.setVisibility(View.VISIBLE);
		} else {
			warningText.setVisibility(View.GONE);
		}
		return pinVerified;
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference call below can find them.
		addPreferencesFromResource(R.xml.security_options);
		authManager = BiometricManagerHolder.getInstance();
		fingerprintScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_fp_key));
		nfcScreen = (PreferenceScreen) findPreference(getString(R.string.security_option_nfc_key));
		// The category is found by a literal key rather than a string resource.
		appAuthCategory = (PreferenceCategory) findPreference("APP_AUTHENTICATION");
		bindPreferenceListeners();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateSummaries();
	}
}
