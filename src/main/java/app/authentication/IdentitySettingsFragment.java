/*
 * Builds the app's settings screen from the R.xml.settings preference resource and keeps which
 * entries are visible in line with login status, app lock, kiosk mode, device-owner status and
 * admin restrictions. onCreate runs setupUI to inflate the tree, wire click listeners and drop
 * entries that never apply, then onResume calls refreshMenus each time the screen returns to
 * re-add or remove categories kept in fields. Between onStart and onStop the fragment listens for
 * shared-preference changes and reacts to keys such as the login URL, logging and lock status.
 * Confirmations go through showDialog, which builds a dialog by integer id in createDialog, fills
 * its message in prepareDialog and then shows it; the confirm buttons lead to unenroll, device
 * reset, container removal, browser data clearing or an update.
 */
package app.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.appmanager.AppsManager;
import app.browser.BrowserHandler;
import app.cert.DerivedCredentialManager;
import app.kiosk.DeviceKioskManager;
import app.log.LogUtil;
import app.permission.PermissionHelper;
import app.policy3.RestrictionPolicyProvider;
import app.policy3.RestrictionSettings;
import app.policy6.BuildInfo;
import app.policy6.KeyValueStore;
import app.policy6.MobileManagerUpgrade;
import app.policy6.SamsungAgentManager;
import app.policy6.SendLogHandler;
import app.policy7.KnoxContainerRemover;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.AppUtils;
import app.security.PermissionUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.AppLockUtils;
import app.util.PolicyLinks;
import certpinning.CertPinningManager;
import identity.sdk.IdentityClientProvider;
import identity.sdk.SdkReleaseManager;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.ClientController;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.ResetUtils;
import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.command.payload.ClientRestriction.AdminLocationTracking;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.umc.UmcUtils;
import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class IdentitySettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOGTAG = "IdentitySettingsFragment";
    /**
     * Source of checkMMNewVersion(), whose result decides in setupUI whether the update category
     * stays and in buildUpdateDialog which update texts are shown.
     */
    private MobileManagerUpgrade settingsStore = new MobileManagerUpgrade();
    /**
     * Cached by setupUI and read by later handlers, so it stays null until setupUI has run once.
     */
    private Resources resources;
    /**
     * Held by reference because removePreference detaches an entry, after which findPreference no
     * longer finds it; updateKioskMenu needs this field to add the logout entry back.
     */
    private PreferenceScreen logoutScreen;
    private PreferenceScreen loginUrlScreen;
    private PreferenceScreen sendLogPref;
    /**
     * Holds the task created by the most recent sendLogByEmail call; each send replaces it.
     */
    private SendLogHandler logSendTask;
    /**
     * Categories are kept by reference so refreshMenus and its helpers can re-attach them with
     * addPreference after an earlier pass removed them; setupUI reassigns every one of them
     * whenever the tree is inflated again.
     */
    private PreferenceCategory unenrollCategory;
    private PreferenceCategory loginCategory;
    private PreferenceCategory debugCategory;
    private PreferenceCategory knoxCategory;
    private PreferenceCategory afwCategory;
    private PreferenceCategory webAppCategory;
    /**
     * Added to or removed from unenrollCategory by updateAfwDeviceOwnerPref, so the reference has
     * to outlive its removal from the tree.
     */
    private PreferenceScreen resetScreen;
    private String loginUrl;
    /**
     * Set in onAttach only when the host implements the interface; while null, change-password
     * clicks are simply reported as handled.
     */
    private PasswordChangeListener listener;

    /**
     * Implemented by the host activity; the value canChangePassword returns becomes the click
     * result of the change-password entry, where true consumes the click and false lets the
     * preference's own click handling run.
     */
    public interface PasswordChangeListener {

        boolean canChangePassword();
    }

    /**
     * Reached from the logout confirmation of dialog 3; it starts unenrollment with the host
     * activity as context and then finishes that activity.
     */
    private void unenroll() {
        LogUtil.debug(LOGTAG, "IdentitySettings::unenroll-Begin");
        ClientController.startUnenroll(getActivity());
        getActivity().finish();
        LogUtil.debug(LOGTAG, "IdentitySettings::unenroll-End");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(LOGTAG, "onCreate fragment");
        super.onCreate(savedInstanceState);
        setupUI();

        Bundle data = getArguments();
        if (null != data) {
            boolean passwordChange = data.getBoolean("showChangePassword");
            if (passwordChange && listener != null) {
                listener.canChangePassword();
            }
            if (data.containsKey("allowAdminLocationTracking")) {
                boolean adminLocationTrackingOptIn = data.getBoolean("allowAdminLocationTracking");
                AppLockUtils.setAdminLocationOptIn(adminLocationTrackingOptIn);
                // Looked up from the root screen and null-checked because updateAboutAndLocation,
                // run inside setupUI, may already have removed this checkbox from the tree.
                CheckBoxPreference pref =
                        (CheckBoxPreference) getPreferenceScreen().findPreference("pref_admin_location_user_opt_in");
                if (null != pref) {
                    pref.setChecked(adminLocationTrackingOptIn);
                }
            }
        }
    }

    /**
     * Preference, package and background work uses the application context from the app singleton,
     * so those calls do not depend on the fragment's attachment.
     */
    private Context appContext() {
        return IdentityApplication.getInstance().getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PasswordChangeListener) {
            listener = (PasswordChangeListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PasswordChangeListener) {
            listener = (PasswordChangeListener) context;
        }
    }

    /**
     * Selects the last row of the list; with 20 rows that is position 19.
     */
    private static void scrollToBottom(final ListView lv) {
        lv.setSelection(lv.getCount() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //Scroll to the bottom of the list when the arguments ask for it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle arguments = getArguments();
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        // The scroll is posted 250 ms later instead of run now because the list returned by
        // super.onCreateView is not yet filled or laid out at this point. A missing
        // scrollToSettingsBottom key counts as false.
        if (lv != null && null != arguments && arguments.getBoolean("scrollToSettingsBottom", false)) {
            lv.postDelayed(() -> scrollToBottom(lv), 250);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void hideDebugSettings() {
        // The debug category is kept only when BuildInfo.isSecureDevice() is true; otherwise it is
        // detached from the parent screen while the debugCategory field still points to it.
        if (debugCategory != null && !BuildInfo.isSecureDevice()) {
            PreferenceScreen parent = (PreferenceScreen) findPreference(
                    getResources().getString(R.string.preference_parent));
            if (parent != null) {
                parent.removePreference(debugCategory);
            }
        }
    }

    /**
     * Can run more than once, from onCreate and from updateWebAppsMenu, so it clears the current
     * tree first; without removeAll, addPreferencesFromResource would append a second copy of
     * every entry.
     */
    private void setupUI() {
        LogUtil.debug(LOGTAG, "setupUI ");

        PreferenceGroup rootPrefs = getPreferenceScreen();
        if (rootPrefs != null) {
            rootPrefs.removeAll();
        }

        addPreferencesFromResource(R.xml.settings);
        resources = getResources();
        // Logout, login URL, terms, notices, change password, container removal and reset are
        // dereferenced without null checks, so the settings resource must define all of these
        // keys.
        logoutScreen = (PreferenceScreen) findPreference(
                getResources().getString(R.string.logout_key));
        logoutScreen.setOnPreferenceClickListener(this::onLogoutClicked);

        Preference loginPage = findPreference("LOGINURL");
        loginPage.setOnPreferenceClickListener(this::onPreferenceKeyClicked);

        Preference termsofuse = findPreference(resources.getString(R.string.terms_of_use));
        termsofuse.setOnPreferenceClickListener(this::onTermsOfUseClicked);

        //for 3rdparty notices
        Preference thirdPartyNotices = findPreference(resources.getString(R.string.thirdPartyNotices));
        thirdPartyNotices.setOnPreferenceClickListener(this::onThirdPartyNoticesClicked);

        //check update if logged in
        if (AppLockUtils.isLoggedIn()) {
            // Both update sources end up as one int where 0 means nothing to offer: when
            // UmcUtils.shouldLaunchApp() is true an available self-update gives 1 and none gives
            // 0, otherwise checkMMNewVersion() supplies the value, whose 1 and 2 buildUpdateDialog
            // later tells apart.
            int result = UmcUtils.shouldLaunchApp() ? SelfUpdateService.isUpdateAvailable(appContext()) ? 1 : 0 :
                    settingsStore.checkMMNewVersion();
            if (result == 0) {
                hideCheckoutCategory();
            } else {
                // Any nonzero result keeps the update category and wires it to dialog 6.
                Preference checkforUpdate = findPreference(
                        getResources().getString(R.string.update_is_available));
                checkforUpdate.setOnPreferenceClickListener(this::onUpdateClicked);
            }
        } else {
            hideCheckoutCategory();
        }

        hideServerAuth();

        Preference privacyPolicy = findPreference(resources.getString(R.string.privacy_policy));
        if (privacyPolicy != null) {
            privacyPolicy.setOnPreferenceClickListener(this::onPrivacyPolicyClicked);
        }

        Preference helpLink = findPreference(resources.getString(R.string.help));
        if (helpLink != null) {
            helpLink.setOnPreferenceClickListener(this::onHelpClicked);
        }

        Preference changePassword = findPreference(
                resources.getString(R.string.change_password_key));
        changePassword.setOnPreferenceClickListener(this::onChangePasswordClicked);

        PreferenceScreen removeContainer = (PreferenceScreen) findPreference(getString(R.string.knox_remove_cotainer_title));
        removeContainer.setOnPreferenceClickListener(this::onRemoveContainerClicked);

        Preference chooseKeyChain = (PreferenceScreen) findPreference("KEYCHAIN");
        // The key chain entry is optional in the resource, hence the null check before wiring it.
        if (chooseKeyChain != null) {
            chooseKeyChain.setOnPreferenceClickListener(this::onKeychainClicked);
        }

        //set version name in Preference 'version'
        String pkg = appContext().getPackageName();
        // The displayed version is versionName plus build suffixes added in a fixed order; with
        // versionName 5.2 on a build that is secure, test and debug the summary reads
        // 5.2-Brave999-Internal, and on a build that is none of these it stays 5.2.
        PackageManager pkgmgr = appContext().getPackageManager();
        try {
            PackageInfo pkginfo = pkgmgr.getPackageInfo(pkg, 0);
            String version = pkginfo.versionName;
            if (BuildInfo.isSecureDevice()) {
                version += "-Brave";
            }
            if (BuildInfo.isTestBuild()) {
                version += "999";
            }
            if (BuildInfo.isDebugBuild()) {
                version += "-Internal";
            }
            Preference version_pref = getPreferenceScreen().findPreference("version");
            version_pref.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; if it does, only the
            // version summary is left unset.
            LogUtil.errorException(LOGTAG, e);
        }

        setupSendLogPref();

        // These lookups run while every category is still attached, the only point at which
        // findPreference can find them; later passes remove and re-add them through these fields.
        unenrollCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.unenrollment));
        loginCategory = (PreferenceCategory) findPreference(
                getResources().getString(R.string.login_settings));
        loginUrlScreen = (PreferenceScreen) findPreference("LOGINURL");
        loginUrlScreen.setOnPreferenceClickListener(this::onLoginUrlClicked);
        debugCategory = (PreferenceCategory) findPreference(
                getResources().getString(R.string.debug_settings));
        knoxCategory = (PreferenceCategory) findPreference(getString(R.string.knox_container_management));
        afwCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.afw_settings_category));
        webAppCategory = (PreferenceCategory) findPreference("WEBAPP_CATEGORY_KEY");

        //reset device
        resetScreen = (PreferenceScreen) findPreference("RESET_DEVICE");
        resetScreen.setOnPreferenceClickListener(this::onResetDeviceClicked);


        // Order matters: hideDebugSettings reads debugCategory, which is assigned only a few lines
        // above, so calling it earlier would leave the debug category on screen.
        hideDebugSettings();
        setupLoggingPref();
        updateAboutAndLocation();
        setupScreenCapturePref();
    }

    /**
     * Shows the owner entry and the admin location opt-in entry when they apply,
     * otherwise removes them.
     */
    private void updateAboutAndLocation() {
        PreferenceCategory about_category = (PreferenceCategory) findPreference("About");
        Preference owener_pref = getPreferenceScreen().findPreference("owner");

        if (AppUtils.isSupportedVersion16_9()) {
            owener_pref.setSummary(AppLockUtils.getOwnerTypeLabel());
        } else {
            about_category.removePreference(owener_pref);
        }

        // Advanced Settings
        PreferenceCategory advanced_settings_category = (PreferenceCategory) findPreference("ADVANCED_SETTINGS");
        CheckBoxPreference loc = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_admin_location_user_opt_in");
        // With nothing stored, the admin setting defaults to the name of the disable constant, so
        // the checkbox is removed below.
        String location_opt = PrefUtils.getString("AdminLocationTrackingEnabled", AdminLocationTracking.disable.name());
        // Location tracking is shown only when supported, not disabled by the admin and the app is not locked
        if (AppUtils.isSupportedVersion16_9()
                && !TextUtils.equals(location_opt, AdminLocationTracking.disable.name())
                && !AppLockUtils.isAppLocked()) {
            final String summary = getString(R.string.allow_admin_to_locate_device_summary);
            //The user is allowed to opt in/opt out
            if (TextUtils.equals(location_opt, AdminLocationTracking.opt_in.name())) {
                loc.setEnabled(true);
                loc.setSelectable(true);
                loc.setSummary(summary);
            } else {
                loc.setEnabled(false);
                loc.setSelectable(false);
                loc.setSummary(summary + getString(R.string.allow_admin_to_locate_device_enforced));
            }
        } else {
            advanced_settings_category.removePreference(loc);
        }

    }

    /**
     * Shows or hides the authentication menu items for the current login state.
     */
    private void updateAuthenticatorMenu() {
        // Kiosk mode is read once up front because it decides below whether the always-show
        // checkbox is offered at all.
        boolean isKioskModeEnabled = isKioskModeEnabled();
        LogUtil.debug(LOGTAG, " hideOrShowAuthenticatorMenu Kiosk mode enabled:" + isKioskModeEnabled);

        PreferenceCategory authenticator_category = (PreferenceCategory) findPreference("prefs_authentication");
        // Returns early when the category is gone, because the else branch below detaches it from
        // the screen and only a full setupUI rebuild brings it back.
        if (authenticator_category == null) {
            return;
        }

        final String status = PrefUtils.getString("STATUS", "");
        // Logged in means STATUS equals exactly LOGGED IN SETTINGS; an empty or different status,
        // or a locked app, removes the whole authentication category.
        if (status.equals("LOGGED IN SETTINGS") && !AppLockUtils.isAppLocked()) {
            //Enable change password
            Preference changePasswordPref = authenticator_category.findPreference(resources.getString(R.string.change_password_key));
            if (changePasswordPref != null) {
                // This branch runs again when pref_not_allowed_to_change_password changes, through
                // onSharedPreferenceChanged.
                if (AppLockUtils.isNotAllowedToChangePasswordFlag()) {
                    authenticator_category.removePreference(changePasswordPref);
                } else {
                    authenticator_category.addPreference(changePasswordPref);
                }
            }

            //Enable authenticator menu
            CheckBoxPreference alwayShowInItem = (CheckBoxPreference) authenticator_category.findPreference("prefs_authentication_always_show");
            if (alwayShowInItem != null) {
                // The always-show box is removed when the work-profile policy applies or kiosk
                // mode is on.
                if (AfwUtils.shouldApplyAfwPolicy(appContext()) || isKioskModeEnabled) {
                    authenticator_category.removePreference(alwayShowInItem);
                } else {
                    authenticator_category.addPreference(alwayShowInItem);
                    // When the admin has turned the authenticator on, the box is forced checked
                    // and locked; otherwise it shows the user's last choice from
                    // PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER, false if never set, and records
                    // later clicks there.
                    if (PrefUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", false)) {
                        alwayShowInItem.setEnabled(false);
                        alwayShowInItem.setChecked(true);
                    } else {
                        boolean prevUserSetting = PrefUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false);
                        alwayShowInItem.setEnabled(true);
                        alwayShowInItem.setChecked(prevUserSetting);
                        alwayShowInItem.setOnPreferenceClickListener(preference -> onAuthAlwaysShowClicked(preference));
                    }
                }
            }

            //update Derived Credentials
            updateDerivedCredentials(authenticator_category);
        } else {
            getPreferenceScreen().removePreference(authenticator_category);
        }

    }

    /**
     * Copies the stored value of prefs_authentication_always_show, false by default, into
     * PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER, which updateAuthenticatorMenu reads to restore
     * the box; returning true marks the click as handled.
     */
    private static boolean onAuthAlwaysShowClicked(Preference preference) {
        boolean value = PrefUtils.getBoolean("prefs_authentication_always_show", false);
        PrefUtils.setBoolean(
                "PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", value);

        return true;
    }

    /**
     * Detaches the update category from the parent screen; both lookups are used unchecked, so the
     * resource must define both keys.
     */
    private void hideCheckoutCategory() {
        LogUtil.debug(LOGTAG, "hideCheckoutCategory-begin");
        PreferenceScreen parameter = (PreferenceScreen) findPreference(
                getResources().getString(R.string.preference_parent));
        PreferenceCategory findPre = (PreferenceCategory) findPreference(
                getResources().getString(R.string.update_category));
        parameter.removePreference(findPre);
        LogUtil.debug(LOGTAG, "hideCheckoutCategory-end");
    }

    private void updateDerivedCredentials(PreferenceCategory authenticator_category) {
        boolean enable = DerivedCredentialManager.getInstance().isEnabled();
        LogUtil.debug(LOGTAG, "DC Setting display:" + enable);
        boolean knoxConOwn = PrefUtils.getBoolean("KnoxContainerOwned", false);
        boolean knoxConExisted = PrefUtils.getBoolean("KnoxContainerExisted", false);
        // The container case needs three things at once: the agent is ready, KnoxContainerOwned is
        // true and KnoxContainerExisted is true.
        boolean knox = SamsungAgentManager.getInstance().isKnoxAgentReady() && knoxConOwn && knoxConExisted;

        // The derived credentials entry stays only when the feature is enabled and the container
        // case does not hold; for example, enabled with an owned container that never existed
        // keeps it.
        if (!enable || knox) {
            //Remove Derived Credentials prefs
            if (authenticator_category != null) {
                Preference derivedCer = authenticator_category.findPreference("DERIVED_CREDENTIALS");
                if (derivedCer != null) {
                    authenticator_category.removePreference(derivedCer);
                }
            }
        }
    }

    /**
     * Opens the system picker for a private key alias with no key type, issuer, host or
     * preselected alias (port -1); the chosen alias, or null when the user cancels, is only
     * logged.
     */
    private boolean onKeychainClicked(Preference preference) {
        KeyChainAliasCallback callback = IdentitySettingsFragment::logAliasSelected;
        KeyChain.choosePrivateKeyAlias(getActivity(), callback, null, null, null, -1, null);
        return true;
    }

    private static void logAliasSelected(String alias) {
        LogUtil.info(LOGTAG, "Selected Alias" + alias);
    }

    private boolean onLogoutClicked(Preference preference) {
        // A device owner gets dialog 7, which explains that logout is not offered and has only OK;
        // everyone else gets dialog 3, whose confirm button unenrolls.
        if (AfwUtils.isDeviceOwner(getActivity())) {
            showDialog(7);
        } else {
            showDialog(3);
        }
        return true;
    }

    private boolean onLoginUrlClicked(Preference preference) {
        // An empty STATUS, the not-logged-in case, first shows warning dialog 8, whose Yes opens
        // the URL dialog as editable; any non-empty status shows the current URL read-only.
        final String status = PrefUtils.getString("STATUS", "");
        //Show the warning dialog first if not logged in,
        //otherwise show the dialog with login url displayed
        if (status.equals("")) {
            showDialog(8);
        } else {
            showLoginUrlDialog(false);
        }
        return true;
    }

    private boolean onResetDeviceClicked(Preference preference) {
        showDialog(9);
        return true;
    }

    private boolean onPreferenceKeyClicked(Preference preference) {
        String key = preference.getKey();
        LogUtil.debug(LOGTAG, "key is: " + key);
        loginUrl = PrefUtils.getString(key, getResources().getString(R.string.loginpage_url));
        return true;

    }

    /**
     * Terms of use, third-party notices, privacy policy and help all open GenericWebView with the
     * target URL as the intent data; the first three take their URL from PolicyLinks, help from a
     * string resource.
     */
    private boolean onTermsOfUseClicked(Preference preference) {
        LogUtil.debug(LOGTAG, "key is: " + preference.getKey() + " packagename=" + appContext().getPackageName());
        String termsUrl = PolicyLinks.getTermsOfUseUrl(appContext());
        LogUtil.debug(LOGTAG, "terms of use Url is " + termsUrl);

        Intent intent = new Intent(getActivity(), GenericWebView.class);
        intent.setData(Uri.parse(termsUrl));
        startActivity(intent);
        return true;
    }

    private boolean onThirdPartyNoticesClicked(Preference preference) {
        LogUtil.debug(LOGTAG, "key is: " + preference.getKey() + " packagename=" + appContext().getPackageName());
        String termsUrl = PolicyLinks.getThirdPartyNotices(appContext());
        LogUtil.debug(LOGTAG, "termsUrl is " + termsUrl);

        Intent intent = new Intent(getActivity(), GenericWebView.class);
        intent.setData(Uri.parse(termsUrl));
        startActivity(intent);
        return true;
    }

    private boolean onUpdateClicked(Preference preference) {
        // Dialog 6 checks kiosk mode when it is created, so this click gives either the update
        // prompt or a not-allowed notice.
        showDialog(6);
        return true;
    }

    private boolean onPrivacyPolicyClicked(Preference preference) {
        //show privacy policy url
        String privacyPolicy = PolicyLinks.getPrivacyPolicyUrl(appContext());
        LogUtil.debug(LOGTAG, "privacy is " + privacyPolicy);

        Intent intent = new Intent(getActivity(), GenericWebView.class);
        intent.setData(Uri.parse(privacyPolicy));
        startActivity(intent);

        return true;
    }

    private boolean onHelpClicked(Preference preference) {
        String helpUrl = resources.getString(R.string.help_url);
        LogUtil.debug(LOGTAG, "help url is " + helpUrl);
        Intent intent = new Intent(getActivity(), GenericWebView.class);
        intent.setData(Uri.parse(helpUrl));
        startActivity(intent);
        return true;
    }

    /**
     * With no listener the click counts as handled and nothing else happens; with a host listener
     * its answer decides, and false lets the preference's default click handling run.
     */
    private boolean onChangePasswordClicked(Preference preference) {
        //Callback to parent activity to proceed changing password
        return (listener == null || listener.canChangePassword());
    }

    private boolean onRemoveContainerClicked(Preference preference) {
        showDialog(5);
        return true;
    }

    private void updateKnoxContainerMenu(PreferenceScreen settingsPage) {
        // The container category is shown only when all five hold: logged in, agent ready,
        // container existed and owned, secure build and app unlocked; any one failing removes it.
        // Nothing happens if the category was never found.
        LogUtil.debug(LOGTAG, "hideOrShowKnoxContainerManagementMenu " + SamsungAgentManager.getInstance().isKnoxAgentReady());
        boolean knoxConOwn = PrefUtils.getBoolean("KnoxContainerOwned", false);
        boolean knoxConExisted = PrefUtils.getBoolean("KnoxContainerExisted", false);
        String status = PrefUtils.getString("STATUS", "");

        if (knoxCategory != null) {
            if (status.equals("LOGGED IN SETTINGS") &&
                    SamsungAgentManager.getInstance().isKnoxAgentReady() && knoxConExisted && knoxConOwn
                    && BuildInfo.isSecureDevice()
                    && !AppLockUtils.isAppLocked()) {
                settingsPage.addPreference(knoxCategory);
            } else {
                settingsPage.removePreference(knoxCategory);
            }
        }
    }

    private void updateAfwMenu(PreferenceScreen settingsPage) {
        String status = PrefUtils.getString("STATUS", "");
        // The provisioning category needs both the logged-in status and
        // pref_allow_afw_provisioning, which is false when unset.
        boolean allowProvision = PrefUtils.getBoolean("pref_allow_afw_provisioning", false);
        LogUtil.info(LOGTAG, "Allow Afw provisioning:" + allowProvision + "is NFC operation supported:true");

        if (afwCategory != null) {
            if (status.equals("LOGGED IN SETTINGS") && allowProvision) {
                settingsPage.addPreference(afwCategory);
            } else {
                settingsPage.removePreference(afwCategory);
            }
        }
    }

    /**
     * If the device is kiosk mode, "logout" disabled. Present the reset device menu, if
     * the app is the Android for work device owner.
     */
    private void updateUnenrollMenu(PreferenceScreen settingsPage) {
        String status = PrefUtils.getString("STATUS", "");
        if (status.equals("LOGGED IN SETTINGS")) {
            // The two helpers run first because they add or remove the logout and reset entries
            // inside unenrollCategory; the count check below then judges the result, so a category
            // left with no entries is hidden rather than shown empty.
            updateKioskMenu();
            updateAfwDeviceOwnerPref();

            if (unenrollCategory.getPreferenceCount() > 0) {
                settingsPage.addPreference(unenrollCategory);
            } else {
                settingsPage.removePreference(unenrollCategory);
            }
        } else {
            settingsPage.removePreference(unenrollCategory);
        }
    }

    /**
     * Kiosk mode means the registered kiosk policy exists, is a DeviceKioskManager and has its
     * launcher enabled; a missing or differently typed policy counts as not kiosk. The instanceof
     * test on its own already rejects null.
     */
    private boolean isKioskModeEnabled() {
        //Check if kiosk mode enabled
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        if (controller != null && controller instanceof DeviceKioskManager) {
            return ((DeviceKioskManager) controller).isMdmLauncherEnabled();
        }

        return false;
    }

    /**
     * If the device is kiosk mode, "logout" disabled
     */
    private void updateKioskMenu() {
        if (unenrollCategory != null) {
            boolean isKioskModeEnabled = isKioskModeEnabled();
            LogUtil.debug(LOGTAG, "Kiosk mode enabled:" + isKioskModeEnabled);
            // Logout needs both conditions: kiosk mode off and the restriction policy allowing
            // logout.
            boolean canLogout = !isKioskModeEnabled && RestrictionPolicyProvider.getSettings().isLogoutAllowed();
            if (canLogout) {
                unenrollCategory.addPreference(logoutScreen);
            } else {
                unenrollCategory.removePreference(logoutScreen);
            }
        }
    }

    private void updateAfwDeviceOwnerPref() {
        if (unenrollCategory != null) {
            boolean isDO = AfwUtils.isDeviceOwner(getActivity());
            LogUtil.debug(LOGTAG, "Afw device owner:" + isDO);
            RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
            // Reset is offered only to the device owner, and only while restrictions allow factory
            // reset; the entry then opens confirmation dialog 9.
            boolean allowUnenroll = isDO && settings.isFactoryResetAllowed();

            if (allowUnenroll) {
                unenrollCategory.addPreference(resetScreen);
            } else {
                unenrollCategory.removePreference(resetScreen);
            }
        }
    }

    /**
     * Shows the web apps category only when logged in and no Knox container is in use,
     * otherwise removes it.
     */
    private void updateWebAppsMenu() {
        // A locked app or an applying work-profile policy removes the web apps category. Otherwise
        // it stays only when logged in and either the device lacks container support or no
        // container was recorded, meaning KnoxContainerCreate is 0 and KnoxContainerExisted is
        // false.
        if (!AppLockUtils.isAppLocked() && !AfwUtils.shouldApplyAfwPolicy(appContext())) {
            //whether knoxcontainer had been created
            int knoxContainerValue = PrefUtils.getInt("KnoxContainerCreate", 0);
            boolean knoxContainerExisted = PrefUtils.getBoolean("KnoxContainerExisted", false);
            LogUtil.debug(LOGTAG, "containerExisted=" + knoxContainerExisted);

            PreferenceCategory webApps = (PreferenceCategory) findPreference("WEBAPP_CATEGORY_KEY");
            String status = PrefUtils.getString("STATUS", "");
            LogUtil.debug(LOGTAG, "status : " + status);
            if (status.equals("LOGGED IN SETTINGS")
                    && (!SamsungAgentManager.getInstance().isKnoxSupported() ||
                    (knoxContainerValue == 0 && !knoxContainerExisted))) {
                // A null category means an earlier pass removed it, and a removed entry cannot be
                // found again, so the whole tree is rebuilt through setupUI to restore it; the
                // checkbox lookup below relies on that rebuild.
                if (webApps == null) {
                    setupUI();
                }
                CheckBoxPreference pref = (CheckBoxPreference) findPreference("PREF_SHOW_ALL_WEBAPP");
                // PREF_SHOW_ALL_WEBAPP defaults to true, so the box starts checked when nothing
                // was saved.
                pref.setChecked(PrefUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true));
            } else {
                LogUtil.debug(LOGTAG, "updateApplicationState--->Remove appication pref");
                if (webApps != null) {
                    getPreferenceScreen().removePreference(webApps);
                }
            }
        } else {
            PreferenceCategory webApps = (PreferenceCategory) findPreference("WEBAPP_CATEGORY_KEY");
            if (webApps != null) {
                getPreferenceScreen().removePreference(webApps);
            }
        }
    }

    /**
     * Refresh logging menu
     */
    private void refreshLoggingPref() {
        // Read again on every resume because the change listener is unregistered while stopped, so
        // a change to ENABLE_LOGGING made meanwhile would otherwise not show.
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("ENABLE_LOGGING");
        if (pref != null) {
            pref.setChecked(PrefUtils.getBoolean("ENABLE_LOGGING", false));
        }
    }

    /**
     * Refresh menu to respect restriction
     */
    private void refreshMenus() {
        // Runs on each resume and whenever admin_lock_status changes, and does nothing if the
        // parent screen is missing. updateWebAppsMenu goes first because it may rebuild the tree
        // with setupUI; the later helpers then work on the fresh tree and its newly assigned
        // fields, whereas a rebuild at the end would undo their removals.
        PreferenceScreen parent = (PreferenceScreen) findPreference(
                getResources().getString(R.string.preference_parent));

        if (parent == null) {
            return;
        }

        updateWebAppsMenu();
        updateAuthenticatorMenu();
        updateDefaultBrowserSection();
        updateUnenrollMenu(parent);
        updateAfwMenu(parent);
        updateRemoteLoginPref();
        updateKnoxContainerMenu(parent);
    }

    private void updateRemoteLoginPref() {
        // Does nothing once the authentication category has been removed; otherwise the box is
        // synced from SHOW_REMOTE_LOGIN_AT_APP_START, false by default, and given its click
        // handler.
        PreferenceCategory key = (PreferenceCategory) findPreference("prefs_authentication");
        if (key == null) {
            return;
        }
        CheckBoxPreference pref = (CheckBoxPreference) key.findPreference("SHOW_REMOTE_LOGIN_AT_APP_START");
        if (pref != null) {
            pref.setChecked(PrefUtils.getBoolean("SHOW_REMOTE_LOGIN_AT_APP_START", false));
            pref.setOnPreferenceClickListener(preference -> onRemoteLoginClicked(preference));
        }
    }

    private static boolean onRemoteLoginClicked(Preference preference) {
        boolean remoteLoginEnabled =
                PrefUtils.getBoolean("SHOW_REMOTE_LOGIN_AT_APP_START", false);
        PrefUtils.setBoolean("SHOW_REMOTE_LOGIN_AT_APP_START", remoteLoginEnabled);

        return true;
    }

    private static boolean onLoggingClicked(Preference preference) {
        // Marks logging as controlled by the user, and only while logged in; the verbose switch
        // itself happens in onSharedPreferenceChanged for ENABLE_LOGGING.
        if (AppLockUtils.isLoggedIn()) {
            PrefUtils.setBoolean("DEBUG_CONTROL_BY_USER", true);
        }
        return true;
    }

    private boolean onScreenCaptureChanged(Preference preference, Object screenCaptureSettingValue) {
        // Stores the new value and then applies the screen-capture flag to the host activity;
        // returning true lets the checkbox take the new value.
        PrefUtils.setBoolean("pref_enable_screen_capture", (Boolean) screenCaptureSettingValue);
        AppLockUtils.applyScreenCaptureFlag(getActivity());
        return true;
    }

    private boolean onSendLogClicked(Preference preference) {
        showSendLogDialog();
        // Returns false, so the click is not reported as handled even though the dialog is already
        // up.
        return false;
    }

    private void showSendLogDialog() {
        final AlertDialog.Builder emailInputDialog = new AlertDialog.Builder(getActivity());
        emailInputDialog.setTitle(resources.getString(R.string.send_log_file));
        emailInputDialog.setMessage(resources.getString(R.string.send_log_file_dialog_message));
        LinearLayout inputLayout = new LinearLayout(getActivity());
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inputLayout.setPadding(20, 10, 20, 0);
        final IdentityEditText emailAddress = new IdentityEditText(getActivity());
        emailAddress.setInputType(InputType.TYPE_CLASS_TEXT);
        inputLayout.addView(emailAddress);
        emailInputDialog.setView(inputLayout);
        emailInputDialog.setPositiveButton(resources.getString(R.string.send_log),
                (dialog, whichButton) -> onLogEmailEntered(emailAddress, dialog, whichButton));
        emailInputDialog.setNegativeButton(getString(android.R.string.cancel), null);
        // Back and outside touches do not close this dialog; only Send or Cancel do.
        emailInputDialog.setCancelable(false);
        AlertDialog dialog = emailInputDialog.create();
        // Keeps the soft keyboard visible so the address can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        //report stays disabled until an e-mail address is entered
        if (emailAddress.getText().toString().isEmpty()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        emailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled once the trimmed text is non-empty and contains @: a@b enables
                // it, while ab or spaces alone do not. No other address check is made, and
                // onLogEmailEntered stores the untrimmed text.
                String email = emailAddress.getText().toString().trim();
                //if the user has entered an email
                if (!email.isEmpty() && email.contains("@")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Stores the entered e-mail address and sends the log, asking for the storage
     * permission first when not logged in.
     */
    private void onLogEmailEntered(final IdentityEditText emailAddress,
            DialogInterface dialog, int whichButton) {
        // The address is saved first because sendLogByEmail reads it back from EMAIL_ADDRESS
        // instead of receiving it; logged-in users send at once, others go through the storage
        // permission request.
        PrefUtils.setString("EMAIL_ADDRESS", emailAddress.getText().toString());
        if (AppLockUtils.isLoggedIn()) {
            sendLogByEmail();
        } else {
            requestStoragePermission();
        }
    }

    private boolean onStoragePermissionResult(Set<String> granted, boolean restartRequired) {
        // Sends only when WRITE_EXTERNAL_STORAGE is in the granted set, and returns true exactly
        // when it sent.
        if (granted.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            sendLogByEmail();
            return true;
        }
        return false;
    }

    private void requestStoragePermission() {
        // Request code 1 identifies this request. The helper reaches the host through
        // registerPermissionCallback only when the host is IdentitySettings; with another host
        // nothing is registered and no log is sent from this path.
        final PermissionHelper helper = new PermissionHelper(getActivity(),
                1,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!PermissionUtils.shouldShowRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            helper.setRationale(getString(R.string.permission_dialog_message_storage_enable));
        }
        helper.setCallback((granted, restartRequired) -> onStoragePermissionResult(granted,
                restartRequired));
        if (getActivity() instanceof IdentitySettings) {
            ((IdentitySettings) getActivity()).registerPermissionCallback(helper);
        }
    }

    private void sendLogByEmail() {
        // Built with the host activity and the stored address, an empty string if none was saved,
        // and started at once.
        logSendTask = new SendLogHandler(getActivity(), PrefUtils.getString("EMAIL_ADDRESS", ""));
        logSendTask.execute();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes arriving while detached are ignored because the handlers below need the activity
        // and resources; the listener is registered only from onStart to onStop.
        if (getActivity() == null) {
            return;
        }
        if (key.equals("LOGINURL")) {//login URL
            PreferenceScreen loginUrlScreen = (PreferenceScreen) findPreference(key);
            if (loginUrlScreen != null) {
                String urlValue = PrefUtils.getString("LOGINURL", resources.getString(R.string.loginpage_url));

                //setResult while the login url is changed
                Intent resultIntent = new Intent();
                // Marks the activity result with EXTRA_URL_MODIFIED so whoever started the
                // settings screen learns that the login URL changed.
                resultIntent.putExtra("EXTRA_URL_MODIFIED", true);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);

                // A URL containing kibble turns PIN_PROD_SERVER off; any other URL leaves that
                // flag as it was.
                if (StringUtils.contains(urlValue, "kibble")) {
                    PrefUtils.setBoolean("PIN_PROD_SERVER", false);
                }

                // The client refresh and pin reload run on the background executor, and pins
                // reload only while ENABLE_CERT_PINNING is true, which is also its default.
                TaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    @BackgroundTask
                    public void run() {
                        IdentityClientProvider.getInstance(IdentitySettingsFragment.this.appContext()).refresh();
                        if (PrefUtils.getBoolean("ENABLE_CERT_PINNING", true)) {
                            CertPinningManager.getInstance().reloadPins(IdentitySettingsFragment.this.appContext());
                        }
                    }
                });
            }
        } else if (key.equals("ENABLE_LOGGING")) {
            // Applies the new flag to the log level and to the agent's debug mode, then mirrors it
            // on the checkbox so a change made elsewhere shows here too.
            boolean logingEnabled = sharedPreferences.getBoolean(key, false);
            LogUtil.setVerbose(logingEnabled);
            SamsungAgentManager.getInstance().syncAgentDebugMode();
            ((CheckBoxPreference) findPreference(key)).setChecked(logingEnabled);
        } else if (key.equals("PREF_SHOW_ALL_WEBAPP")) {
            LogUtil.debug(LOGTAG, "showAllApps value changed to " + sharedPreferences.getBoolean(key, false));
        } else if (key.equals("prefs_default_browser_key")) {
            updateDefaultBrowserSection();
        } else if (key.equals("admin_lock_status")) {
            // A lock status change can hide or restore most categories, so every menu is
            // recomputed.
            refreshMenus();
        } else if (key.equals("pref_not_allowed_to_change_password")) {
            updateAuthenticatorMenu();
        } else if (key.equals("pref_admin_location_user_opt_in")) {
            //1.Ignore irrelevant call back when unenroll triggered to clear the preference
            //2.Make sure report user agent event with status.
            if (!AppLockUtils.isLoggedIn()) {
                LogUtil.warn(LOGTAG, "Unenroll triggered preference reset, we need not report this... ");
                return;
            }
            LogUtil.info(LOGTAG, "Perform cloud reporting to update user admin location opt" +
                    " in selection:" + sharedPreferences.getBoolean(key, false));

            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.ADMIN_LOCATION_TRACKING_STATUS_ONLY);
        } else {
            LogUtil.debug(LOGTAG, "Unhandled key: " + key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every return because login, lock and policy state can change while the
        // screen is not visible.
        refreshMenus();
        refreshLoggingPref();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so change callbacks arrive only while the fragment is started.
        PrefUtils.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PrefUtils.unregisterListener(this);
    }

    private void setupClearCookies(PreferenceCategory category) {
        // The clear-cookies entry is used unchecked, so the given category must contain it; its
        // click opens dialog 4.
        PreferenceScreen clearCookiesScreen = (PreferenceScreen) category.findPreference("CLEAR_COOKIES");
        clearCookiesScreen.setOnPreferenceClickListener(this::onClearCookiesClicked);
    }

    /**
     * The whole section goes when isDefaultBrowserHidden() is true; otherwise the default browser
     * entry is kept only outside kiosk mode and clear cookies is always wired. It also runs when
     * prefs_default_browser_key changes, so the summary picks up the new browser name.
     */
    private void updateDefaultBrowserSection() {
        PreferenceCategory browserCategory = (PreferenceCategory) findPreference("prefs_default_browser");
        if (browserCategory == null) {
            return;
        }
        if (isDefaultBrowserHidden()) {
            getPreferenceScreen().removePreference(browserCategory);
        } else {
            boolean allowChangeBrowser = !isKioskModeEnabled();
            setupDefaultBrowserPref(browserCategory, allowChangeBrowser);
            setupClearCookies(browserCategory);
        }
    }

    private void setupDefaultBrowserPref(PreferenceCategory browserCategory,
            boolean allowChangeBrowser) {
        PreferenceScreen defaultBrowser = (PreferenceScreen) browserCategory.findPreference("prefs_default_browser_key");
        if (allowChangeBrowser) {
            // A new BrowserHandler is made on each update; its current default browser name
            // becomes the summary, and the same handler shows the chooser on click.
            BrowserHandler handler = new BrowserHandler(getActivity());
            defaultBrowser.setSummary(handler.getDefaultBrowserName());
            defaultBrowser.setOnPreferenceClickListener(preference -> launchDefaultBrowser(handler, preference));
        } else {
            if (defaultBrowser != null) {
                browserCategory.removePreference(defaultBrowser);
            }
        }
    }

    private static boolean launchDefaultBrowser(BrowserHandler handler,
            Preference preference) {
        handler.showDefaultBrowserDialog();
        return true;
    }

    private boolean onClearCookiesClicked(Preference preference) {
        showDialog(4);
        return true;
    }

    private boolean isDefaultBrowserHidden() {
        // Hidden when any one holds: not logged in, app locked, or work-profile policy applies.
        // For example, logged in and unlocked without that policy gives false, so the section is
        // shown.
        String status = PrefUtils.getString("STATUS", "");
        boolean isDefaultBrowserSettingGroupHidden = !status.equals("LOGGED IN SETTINGS")
                || AppLockUtils.isAppLocked()
                || AfwUtils.shouldApplyAfwPolicy(appContext());
        LogUtil.debug(LOGTAG, "isHideDefaultBrowserSettingGroup: " + isDefaultBrowserSettingGroupHidden);
        return isDefaultBrowserSettingGroupHidden;
    }

    private void setupSendLogPref() {
        sendLogPref = (PreferenceScreen) findPreference("SEND_LOG");
        sendLogPref.setOnPreferenceClickListener(this::onSendLogClicked);
    }

    private void hideServerAuth() {
        LogUtil.debug(LOGTAG, "hideServerAuth-begin");
        // The server auth entry is kept only on internal SDK builds and removed from advanced
        // settings on all others; since this runs inside setupUI, every rebuild repeats it on the
        // fresh tree.
        if (!SdkReleaseManager.isInternalBuild(getActivity())) {
            LogUtil.debug(LOGTAG, "hideServerAuth-begin with debug mode");
            PreferenceCategory advancedsettings = (PreferenceCategory) findPreference(
                    "ADVANCED_SETTINGS");
            PreferenceScreen parent = getPreferenceScreen();
            PreferenceScreen findPre = (PreferenceScreen) parent.findPreference("SERVER_AUTH");
            advancedsettings.removePreference(findPre);
        }

        LogUtil.debug(LOGTAG, "hideServerAuth-end");
    }

    private void setupLoggingPref() {
        CheckBoxPreference enableLoggingPref = (CheckBoxPreference) findPreference("ENABLE_LOGGING");
        if (enableLoggingPref != null) {
            enableLoggingPref.setOnPreferenceClickListener(IdentitySettingsFragment::onLoggingClicked);
        }
    }

    private void setupScreenCapturePref() {
        CheckBoxPreference enableLoggingPref = (CheckBoxPreference) findPreference("pref_enable_screen_capture");
        if (enableLoggingPref != null) {
            // A change listener rather than a click listener, so the proposed value arrives as an
            // argument and the checkbox takes it only when the handler returns true.
            enableLoggingPref.setOnPreferenceChangeListener(this::onScreenCaptureChanged);
        }
    }

    private void onLoginUrlEntered(final IdentityEditText loginUrlText,
            DialogInterface dialog, int whichButton) {
        String urlValue = loginUrlText.getText().toString();
        boolean isUrlValid = false;

        //The url is accepted if it matches the web url pattern or passes URLUtil validation.
        Matcher patternMatcher = Patterns.WEB_URL.matcher(urlValue);
        if (!patternMatcher.matches()) {
            isUrlValid = URLUtil.isValidUrl(urlValue);
        } else {
            isUrlValid = true;
        }

        // Valid input is stored normalized under LOGINURL, the key onSharedPreferenceChanged
        // handles; invalid input leaves the stored URL unchanged and only shows a long toast.
        if (isUrlValid) {
            PrefUtils.setString("LOGINURL", AppLockUtils.normalizeUrl(urlValue));
        } else {
            String invalidUrlMessage = getResources().getString(R.string.invalid_url_format);
            Toast.makeText(appContext(), invalidUrlMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * enable false shows the current URL in a read-only field, as used when logged in; true,
     * reached through dialog 8, makes it editable.
     */
    private void showLoginUrlDialog(boolean enable) {
        final AlertDialog.Builder urlInputDialog = new AlertDialog.Builder(getActivity());
        urlInputDialog.setTitle(resources.getString(R.string.login_url));
        LinearLayout inputLayout = new LinearLayout(getActivity());
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inputLayout.setPadding(20, 10, 20, 0);
        final IdentityEditText urlText = new IdentityEditText(getActivity());
        urlText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled from LOGINURL, or from the default resource URL when nothing is stored.
        String loginUrl = PrefUtils.getString("LOGINURL", resources.getString(R.string.loginpage_url));
        urlText.setText(loginUrl);
        urlText.setEnabled(enable);
        inputLayout.addView(urlText);
        urlInputDialog.setView(inputLayout);
        urlInputDialog.setPositiveButton(resources.getString(android.R.string.ok),
                (dialog, whichButton) -> onLoginUrlEntered(urlText, dialog, whichButton));
        urlInputDialog.setNegativeButton(getString(android.R.string.cancel), null);
        urlInputDialog.setCancelable(false);
        AlertDialog dialog = urlInputDialog.create();
        Window window = dialog.getWindow();
        if (null != window) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        //OK stays disabled while the url is empty
        if (urlText.getText().toString().isEmpty()) {
            // Checked once after show(), when the buttons exist: OK starts disabled only if the
            // prefilled text is empty.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private static void cancelLogout(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private static void cancelErrorDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private static void cancelClearData(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private void clearBrowserData(DialogInterface dialog, int whichButton) {
        // Clears cookies, then starts BrowserActivity with the ClearAll extra, excluded from
        // recents and opened as a new document.
        ResetUtils.clearCookies(appContext());
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("ClearAll", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);

        PreferenceCategory browserCategory = (PreferenceCategory) findPreference("prefs_default_browser");
        if (browserCategory != null) {
            PreferenceScreen clearcookiesPreference = (PreferenceScreen) browserCategory.findPreference("CLEAR_COOKIES");
            // The entry stays disabled until the tree is inflated again, since
            // updateDefaultBrowserSection does not re-enable it.
            clearcookiesPreference.setEnabled(false);
        }
    }

    private static void cancelRemoveContainer(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private void removeContainer(DialogInterface dialog, int whichButton) {
        // The container category is detached right after removal, so the menu updates without
        // waiting for the next refresh.
        KnoxContainerRemover.removeContainer();
        PreferenceGroup parent = (PreferenceScreen) findPreference(
                getResources().getString(R.string.preference_parent));
        if (parent != null) {
            parent.removePreference(knoxCategory);
        }
    }

    private static void dismissPasswordAlert(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private void confirmDeviceReset(DialogInterface dialog, int whichButton) {
        // Resets through the client controller and then finishes the host activity.
        ClientController.resetDevice(getActivity());
        //close the current activity after clear app settings
        getActivity().finish();
    }

    private void confirmLogout(DialogInterface dialog, int whichButton) {
        // Confirm button of dialog 3; unenroll also finishes the host activity.
        unenroll();
    }

    private void confirmDialog(DialogInterface dialog, int whichButton) {
        // Yes on warning dialog 8 opens the URL dialog in editable form and then closes the
        // warning.
        showLoginUrlDialog(true);
        dialog.cancel();
    }

    private void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        // Cancel on dialog 8 also closes the LOGINURL screen's own dialog if that nested screen
        // has one open, so the user is back at the main list.
        if (loginUrlScreen != null && loginUrlScreen.getDialog() != null) {
            loginUrlScreen.getDialog().cancel();
        }
    }

    private void showDialog(int id) {
        // Always create, then prepare, then show: prepareDialog fills in the messages that
        // createDialog leaves empty for ids 3, 7, 8 and 9. An unknown id gives null, and nothing
        // is shown.
        Dialog dialog = createDialog(id);
        if (null != dialog) {
            prepareDialog(id, dialog);
            dialog.show();
        }
    }

    protected Dialog createDialog(int id) {
        // Every dialog built here is non-cancelable, so only its buttons close it. Ids map as
        // follows: 1 reset progress, 2 error, 3 logout, 4 clear browser data, 5 remove container,
        // 6 update, 7 device-owner logout notice, 8 login URL warning, 9 device reset.
        switch (id) {
            case 1:
                ProgressDialog settingdialog = new ProgressDialog(getActivity());
                settingdialog.setMessage(
                        getResources().getString(R.string.resetting_to_original_settings));
                settingdialog.setIndeterminate(true);
                settingdialog.setCancelable(false);
                return settingdialog;

            case 2:
                //Error dialog for enroll server.
                AlertDialog.Builder errormsg = new AlertDialog.Builder(getActivity());
                errormsg.setTitle(getResources().getString(R.string.logout_error_title));
                // The error text comes from KeyValueStore under ESERRORMESSAGE, and the default
                // error string is used when nothing is stored.
                String errstr = (String) KeyValueStore.get("ESERRORMESSAGE");
                if (errstr == null) {
                    errstr = getResources().getString(R.string.defaulterrormessage);
                }
                errormsg.setMessage(errstr);
                errormsg.setCancelable(false);
                errormsg.setPositiveButton(getString(android.R.string.ok),
                        IdentitySettingsFragment::cancelErrorDialog);
                return errormsg.create();
            case 3:
                //logout
                AlertDialog.Builder logoutAction = new AlertDialog.Builder(getActivity());
                logoutAction.setTitle(R.string.logout);
                // Left empty here; prepareDialog sets the real message before the dialog is shown.
                logoutAction.setMessage("");
                logoutAction.setCancelable(false);
                logoutAction.setNegativeButton(getString(android.R.string.cancel),
                        IdentitySettingsFragment::cancelLogout);
                logoutAction.setPositiveButton(
                        getString(R.string.webapps_saving_auth_confirm_title_msg),
                        this::confirmLogout);
                return logoutAction.create();
            case 4:
                //clear browser data
                AlertDialog.Builder clearBrowserDialog = new AlertDialog.Builder(getActivity());
                clearBrowserDialog.setTitle(R.string.clear_browser_data_title);
                clearBrowserDialog.setMessage(R.string.clear_browser_data_message);
                clearBrowserDialog.setCancelable(false);
                clearBrowserDialog.setNegativeButton(android.R.string.cancel,
                        IdentitySettingsFragment::cancelClearData);
                clearBrowserDialog.setPositiveButton(R.string.clear_browser_data_clear,
                        this::clearBrowserData);
                return clearBrowserDialog.create();

            case 5:
                //remove container
                AlertDialog.Builder removeContainerBuilder = new AlertDialog.Builder(getActivity());
                removeContainerBuilder.setTitle(R.string.title_warning)
                        .setMessage(R.string.warning_remove_container).setCancelable(false)
                        .setNegativeButton(getString(android.R.string.cancel),
                                IdentitySettingsFragment::cancelRemoveContainer)
                        .setPositiveButton(android.R.string.ok, this::removeContainer);
                return removeContainerBuilder.create();

            case 6:
                // Kiosk mode is checked at creation and gives a notice with only Cancel in place
                // of the update prompt.
                return isKioskModeEnabled() ? buildKioskUpdateDialog() : buildUpdateDialog();

            case 7:
                //Logout is not offered to the Android for work device owner;
                //guide the user to unenroll the device.
                AlertDialog.Builder kioskLogoutAction = new AlertDialog.Builder(getActivity());
                kioskLogoutAction.setTitle(R.string.logout);
                kioskLogoutAction.setMessage("");
                kioskLogoutAction.setCancelable(false);
                kioskLogoutAction.setPositiveButton(getString(android.R.string.ok),
                        IdentitySettingsFragment::dismissPasswordAlert);
                return kioskLogoutAction.create();
            case 8:
                AlertDialog.Builder confirmLoginUrlDialog = new AlertDialog.Builder(getActivity());
                confirmLoginUrlDialog.setMessage("");
                confirmLoginUrlDialog.setCancelable(false);
                confirmLoginUrlDialog.setNegativeButton(getString(android.R.string.cancel),
                        this::cancelDialog);
                confirmLoginUrlDialog.setPositiveButton(getString(android.R.string.yes),
                        this::confirmDialog);
                return confirmLoginUrlDialog.create();
            case 9:
                AlertDialog.Builder confirmResetDialog = new AlertDialog.Builder(getActivity());
                confirmResetDialog.setTitle(R.string.device_reset_settings);
                confirmResetDialog.setMessage("");
                confirmResetDialog.setCancelable(false);
                confirmResetDialog.setNegativeButton(getString(android.R.string.cancel),
                        IdentitySettingsFragment::dismissDialog);
                confirmResetDialog.setPositiveButton(
                        getString(R.string.webapps_saving_auth_confirm_title_msg), this::confirmDeviceReset);
                return confirmResetDialog.create();
            default:
                LogUtil.info(LOGTAG, id + " is not handled");
                return null;
        }
    }

    protected void prepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 3:
                // Read when the dialog is shown, so the container variant of the logout message
                // appears only while KnoxContainerOwned is true.
                boolean knoxConOwn = PrefUtils.getBoolean("KnoxContainerOwned", false);
                ((AlertDialog) dialog).setMessage(
                        knoxConOwn ? getString(R.string.logout_confirm_with_container) : getString(
                                R.string.logout_confirm));
                break;
            case 9:
                ((AlertDialog) dialog).setMessage(getString(R.string.device_reset_confirm));
                break;
            case 8:
                ((AlertDialog) dialog).setMessage(getString(R.string.login_url_change_warning));
                break;
            case 7:
                ((AlertDialog) dialog).setMessage(getString(R.string.afw_do_unenrollment_message));
                break;
            default:
                break;
        }
    }

    private static void onKioskUpdateCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onUpdateConfirmed(boolean updateWorkforce, DialogInterface dialog, int which) {
        // When UmcUtils.shouldLaunchApp() was true as the dialog was built, the self-update starts
        // on the background executor; otherwise the app store page for this package opens.
        if (updateWorkforce) {
            TaskExecutor.getInstance().submit(new Runnable() {
                @Override
                @BackgroundTask
                public void run() {
                    SelfUpdateService.startUpdate(appContext());
                }
            });
        } else {
            AppsManager.openPlayStore(appContext(), appContext().getPackageName());
        }
    }

    private static void dismissAlert(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private Dialog buildUpdateDialog() {
        // Captured once so the OK action follows the same path that chose the texts. In that case
        // the negative button reads later; otherwise checkMMNewVersion() is queried again, where 1
        // selects the minimum-version texts and 2 the latest-version texts.
        final boolean bUpdateWorkforce = UmcUtils.shouldLaunchApp();

        int resTitle = 0;
        int resMessage = 0;
        int resNegativeButton = android.R.string.cancel;
        if (bUpdateWorkforce) {
            resTitle = R.string.umc_update_title;
            resMessage = R.string.umc_update_message;
            resNegativeButton = R.string.later_text;
        } else {
            final int result = settingsStore.checkMMNewVersion();
            if (1 == result) {
                resTitle = R.string.emm_update_older_than_minimum_version_title;
                resMessage = R.string.emm_update_older_than_minimum_version_message;
            } else if (2 == result) {
                resTitle = R.string.emm_update_older_than_latest_version_title;
                resMessage = R.string.emm_update_older_than_latest_version_message;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(resTitle).setMessage(resMessage).setCancelable(false)
                .setNegativeButton(resNegativeButton, IdentitySettingsFragment::dismissAlert)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> onUpdateConfirmed(bUpdateWorkforce, dialog, which));
        return builder.create();

    }

    private Dialog buildKioskUpdateDialog() {
        // A notice with only Cancel, so no update can be started from it while kiosk mode is on.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.kiosk_modeupdate_not_allowed_title)
                .setMessage(R.string.kiosk_mode_update_not_allowed_message).setCancelable(false)
                .setNegativeButton(getString(android.R.string.cancel),
                        IdentitySettingsFragment::onKioskUpdateCancelled);
        return builder.create();
    }
}
