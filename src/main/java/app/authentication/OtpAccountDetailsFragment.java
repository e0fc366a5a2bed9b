/*
 * Shows the form for adding a one-time-password account or editing one passed in, and turns the
 * form into an OtpAccount on request. onCreateView inflates and binds the views; onActivityCreated
 * then clears the web digit setting and calls populateFields, which either copies the passed-in
 * account into the form or writes defaults. The advanced options (algorithm, digits, period) are
 * kept in shared preferences under the same keys the advanced options fragment uses. This class
 * writes them, and both loadAdvancedOptions and buildAccount read them back. buildAccount
 * validates first and returns null if any check fails.
 */
package app.authentication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.prefs.PrefUtils;

import com.telravio.directcontrol.activity.OtpAdvancedActivity;
import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import webapp.totp.WebAppTOTPUtils;
import app.log.LogUtil;
import app.otp.OtpAccount;
import app.otp.OtpUtil;

/**
 * Showing the form entry to allow user for credential data entry
 */
public class OtpAccountDetailsFragment extends Fragment {

    /**
     * Bound in bindViews, so they stay null until onCreateView has run.
     */
    private IdentityEditText issuerEdit;
    private IdentityEditText nameEdit;
    private IdentityEditText keyEdit;

    /**
     * Null for a new account. It is set from the "extra_account" argument when editing, or created
     * by the first successful buildAccount; later calls update that same object.
     */
    private OtpAccount account;

    private TextView nameLabel;
    private TextView issuerLabel;

    private TextView advancedTitleView;
    private TextView advancedSummaryView;

    /**
     * Taken from the "is_web_app" argument in onActivityCreated. It chooses the web digit key,
     * stored as an int, or the plain digit key, stored as a string.
     */
    private boolean isWebApp;

    /**
     * Enables the button only while issuer or name differs from the stored account, and dims it to
     * half opacity otherwise. For example, with stored issuer "A", typing "AB" enables it and
     * deleting back to "A" disables it again. The text is compared untrimmed, so a trailing space
     * counts as a change even though buildAccount trims it.
     */
    private void updateSaveButtonState(Button saveButton) {
        // when no change to the issuer and name, the save button will be disabled
        if (issuerEdit != null && nameEdit != null) {
            if (StringUtils.equals(account.getIssuer(), issuerEdit.getText().toString())
                    && StringUtils.equals(account.getAccountName(), nameEdit.getText().toString())) {
                saveButton.setEnabled(false);
                saveButton.setAlpha(0.5f);
            } else {
                saveButton.setEnabled(true);
                saveButton.setAlpha(1);
            }
        }
    }

    /**
     * The algorithm is upper-cased for display, so "Sha1" shows as "SHA1".
     */
    private String formatAdvancedSummary(String algorithm, int digits, int period) {
        return getString(R.string.otp_details_option_summary, algorithm.toUpperCase(), digits, period);
    }

    /**
     * Only exactly "Sha1", 6 digits and 30 seconds get the default title. The string check is
     * case-sensitive, so "SHA1", or "Sha1" with 8 digits, gives the custom title.
     */
    private String formatAdvancedTitle(String algorithm, int digits, int period) {
        String title;

        if (StringUtils.equals(algorithm, "Sha1") && digits == 6 && period == 30) {
            title = getString(R.string.otp_details_option_title_default);
        } else {
            title = getString(R.string.otp_details_option_title_custom);
        }

        return title;
    }

    /**
     * Request code 1 is what onActivityResult matches to refresh the labels. The extras carry the
     * keys the advanced options fragment reads to lock fields and pick the web layout.
     */
    private void openAdvancedOptions(View view) {
        Intent intent = new Intent(getActivity(), OtpAdvancedActivity.class);
        intent.putExtra("pref_is_editing_on_existing", account != null);
        intent.putExtra("is_web_app", getArguments().getBoolean("is_web_app", false));
        startActivityForResult(intent, 1);
    }

    /**
     * A non-null "extra_account" argument selects edit mode. In both modes the advanced options
     * are committed synchronously to shared preferences, so they can be read back at once.
     */
    private void populateFields() {
        SharedPreferences.Editor edit = PrefUtils.edit();

        if (getArguments() != null && getArguments().getParcelable("extra_account") != null) {
            //If there is parcelable stored in the bundle then the fragment is modifying existing parcelable

            //Set the text to each edittext
            account = getArguments().getParcelable("extra_account");
            issuerEdit.setText(account.getIssuer());
            int length = issuerEdit.getText().length();
            // Puts the cursor at the end of the issuer text.
            issuerEdit.setSelection(length, length);
            nameEdit.setText(account.getAccountName());
            keyEdit.setText(account.getBase32Secret());

            // The save button lives in the host activity's layout, so it is looked up there rather
            // than in this fragment's view.
            final Button saveButton = (Button) getActivity().findViewById(R.id.save_account_button);

            // edit page raise save button after user change the input on issuer and name
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
            // Each watcher re-runs the comparison after every edit, so the button follows the
            // current text of both fields.
            issuerEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSaveButtonState(saveButton);
                }
            });

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSaveButtonState(saveButton);
                }
            });

            // the secret key of an existing account is not editable
            ((TextView)getView().findViewById(R.id.otp_account_key_label)).setVisibility(View.GONE);
            keyEdit.setVisibility(View.GONE);

            // Set advanced options
            advancedTitleView.setText(formatAdvancedTitle(account.getAlgorithm(), account.getDigits(), account.getPeriod()));
            advancedSummaryView.setText(formatAdvancedSummary(account.getAlgorithm(), account.getDigits(), account.getPeriod()));

            // Update the options to the shared preferences
            edit.putString("prefs_otp_advanced_algorithm", account.getAlgorithm())
                    .putInt("prefs_otp_advanced_period", account.getPeriod());
            // Web digits are stored as an int under their own key, and plain digits as a string
            // under the list key; the readers parse each key the same way.
            if(isWebApp) {
                edit.putInt("web_totp_prefs_otp_advanced_digits", account.getDigits());
            } else {
                edit.putString("prefs_otp_advanced_digits", Integer.toString(account.getDigits()));
            }
            edit.commit();
        } else {
            // Set advanced options to default and update to shared preferences
            final String defaultAlgo = "Sha1";
            final int defaultPeriod = 30;

            advancedTitleView.setText(formatAdvancedTitle(defaultAlgo, 6, defaultPeriod));

            edit.putString("prefs_otp_advanced_algorithm", defaultAlgo)
                    .putInt("prefs_otp_advanced_period", defaultPeriod);

            // The web default digit count is WebAppTOTPUtils' maximum rather than 6, and the
            // summary shows that number.
            if(isWebApp) {
                // Use different default value in WebApp case.
                WebAppTOTPUtils webAppTOTPUtils = new WebAppTOTPUtils();
                int defaultDigits = webAppTOTPUtils.getDigitsMax();
                advancedSummaryView.setText(formatAdvancedSummary(defaultAlgo, defaultDigits, defaultPeriod));
                edit.putInt("web_totp_prefs_otp_advanced_digits", defaultDigits);
            } else {
                advancedSummaryView.setText(formatAdvancedSummary(defaultAlgo, 6, defaultPeriod));
                edit.putString("prefs_otp_advanced_digits", Integer.toString(6));
            }
            edit.commit();
        }
    }

    /**
     * Wires the advanced-options row to open the options screen for a result.
     */
    private void bindViews(View view) {
        issuerEdit = (IdentityEditText) view.findViewById(R.id.otp_account_issuer);
        nameEdit = (IdentityEditText) view.findViewById(R.id.otp_account_name);
        keyEdit = (IdentityEditText) view.findViewById(R.id.otp_account_key);

        nameLabel = (TextView) view.findViewById(R.id.otp_account_name_label);
        issuerLabel = (TextView) view.findViewById(R.id.otp_account_issuer_label);


        view.findViewById(R.id.advanced_option_view).setOnClickListener(v -> openAdvancedOptions(v));

        advancedTitleView = (TextView) view.findViewById(R.id.advanced_option_title_text);
        advancedSummaryView = (TextView) view.findViewById(R.id.advanced_option_summary_text);
    }

    /**
     * Rebuilds the title and summary from the stored options, falling back to "Sha1", 6 digits and
     * 30 seconds. On the web path the plain digit string is still parsed first, then replaced by
     * the web int, whose fallback is the web maximum.
     */
    private void loadAdvancedOptions() {
        String algorithm = PrefUtils.getString("prefs_otp_advanced_algorithm",
                "Sha1");
        int digits = Integer.parseInt(PrefUtils.getString("prefs_otp_advanced_digits",
                Integer.toString(6)));
        if(isWebApp) {
            WebAppTOTPUtils webAppTOTPUtils = new WebAppTOTPUtils();
            digits = PrefUtils.getInt("web_totp_prefs_otp_advanced_digits", webAppTOTPUtils.getDigitsMax());
        }
        int period = PrefUtils.getInt("prefs_otp_advanced_period",
                30);

        // Update the advanced option title and summary
        advancedTitleView.setText(formatAdvancedTitle(algorithm, digits, period));
        advancedSummaryView.setText(formatAdvancedSummary(algorithm, digits, period));
    }

    /**
     * Returns true only if every check passes. The flag starts true, and each failed check marks
     * its field and clears the flag without returning early, so all failing fields show errors
     * together. Example: in the plain flow, a blank issuer plus a blank key marks both fields and
     * returns false. In the web flow, issuer and name may be empty but are checked when present.
     */
    private boolean validateInput() {
        boolean hasError = true;
        boolean isWebApp = getArguments().getBoolean("is_web_app", false);
        if(!isWebApp) {
            // issuer and name must not be empty
            if (StringUtils.isEmpty(issuerEdit.getText().toString().trim())) {
                issuerEdit.setError(getString(R.string.otp_details_error_empty));
                hasError = false;
            }
            if (StringUtils.isEmpty(nameEdit.getText().toString().trim())) {
                nameEdit.setError(getString(R.string.otp_details_error_empty));
                hasError = false;
            }
        }
        // key must not be empty
        if (StringUtils.isEmpty(keyEdit.getText().toString().trim())) {
            keyEdit.setError(getString(R.string.otp_details_error_empty));
            hasError = false;
        } else if(!isWebApp && !OtpUtil.isValidLength(keyEdit.getText().toString().trim())) {
            keyEdit.setError(getString(R.string.otp_details_error_secret_length_limitation));
            hasError = false;
        }

        // On the web path the only earlier check is the blank key, so these checks run only for a
        // non-blank key.
        if(isWebApp && hasError) {
            WebAppTOTPUtils webAppTOTPUtils = new WebAppTOTPUtils();
            // Validate the account key
            String key = keyEdit.getText().toString().trim();
            if (!webAppTOTPUtils.isValidSecretLength(key) || !webAppTOTPUtils.isValidSecretFormat(key)) {
                keyEdit.setError(getString(R.string.webapp_totp_secret_validation, webAppTOTPUtils.getSecretMin(), webAppTOTPUtils.getSecretMax()));
                hasError = false;
            }
            // Validate the issuer
            String issuer = issuerEdit.getText().toString().trim();
            if (!StringUtils.isEmpty(issuer) && !webAppTOTPUtils.isValidIssuer(issuer)) {
                issuerEdit.setError(getString(R.string.webapp_totp_issuer_validation, webAppTOTPUtils.getIssuerMax()));
                hasError = false;
            }
            // Validate the account name
            String accountName = nameEdit.getText().toString().trim();
            if (!StringUtils.isEmpty(accountName) && !webAppTOTPUtils.isValidAccountName(accountName)) {
                nameEdit.setError(getString(R.string.webapp_totp_account_name_validation, webAppTOTPUtils.getLabelMax()));
                hasError = false;
            }
        }

        return hasError;
    }

    /**
     * Returns null when validation fails, leaving the errors on the fields. Otherwise it reads the
     * options with the same keys and fallbacks as loadAdvancedOptions and writes the trimmed form
     * text into the account. When editing, the passed-in object is updated and returned. A new
     * account gets type "Totp" on the first call and is reused afterwards.
     */
    public OtpAccount buildAccount() {
        if (!validateInput()) {
            return null;
        }

        // Get the advanced options
        String algorithm = PrefUtils.getString("prefs_otp_advanced_algorithm",
                "Sha1");
        int digits = Integer.parseInt(PrefUtils.getString("prefs_otp_advanced_digits",
                Integer.toString(6)));
        if(getArguments().getBoolean("is_web_app", false)) {
            WebAppTOTPUtils webAppTOTPUtils = new WebAppTOTPUtils();
            digits = PrefUtils.getInt("web_totp_prefs_otp_advanced_digits", webAppTOTPUtils.getDigitsMax());
        }
        int period = PrefUtils.getInt("prefs_otp_advanced_period",
                30);

        if (account == null) {
            LogUtil.info("OtpAccountDetailsFragment", "We are manually adding a new account");
            account = new OtpAccount();
            account.setType("Totp");
        }

        account.setIssuer(issuerEdit.getText().toString().trim());
        account.setAccountName(nameEdit.getText().toString().trim());
        account.setBase32Secret(keyEdit.getText().toString().trim());
        account.setAlgorithm(algorithm);
        account.setDigits(digits);
        account.setPeriod(period);

        return account;
    }

    /**
     * populateFields runs here rather than in onCreateView because it needs getView() and the
     * activity's save button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isWebApp = getArguments().getBoolean("is_web_app", false);
        // Reset the web digits to default when entering the page; on the web path populateFields
        // then stores the account's digits or the default.
        PrefUtils.remove("web_totp_prefs_otp_advanced_digits");

        populateFields();
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Only an OK result from request 1 refreshes the labels; a cancelled one leaves them as
        // they are.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Reload the advanced option
            loadAdvancedOptions();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only inflates and binds; the field values are filled in later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.opt_account_details_fragment, container, false);

        bindViews(view);

        return view;
    }
}
