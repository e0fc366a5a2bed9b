/*
 * Shows one web app passed in as a Parcelable: its icon, name and description, a password section,
 * and a child fragment for one-time-password accounts. onCreate works out from the app's fields
 * whether it is editable, and that flag controls both the password section and the Save menu item.
 * The TOTP child fragment is removed unless the app has a pending update and the TOTP feature
 * preference is on. With legacy TOTP off, the child is removed and an update dialog appears
 * instead. onComplete opens a bottom sheet offering QR scanning (request code 5) or manual key
 * entry (request code 7). onActivityResult sends those results to the TOTP fragment and every
 * other request code to the password controller.
 */
package app.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.appmanager.AppsManager;
import app.appmanager.UserPasswordAuth;
import app.appmanager.WebApp;
import app.appmanager.WebAppRepository;
import app.appmanager.WebAppStatusUpdater;
import app.log.LogUtil;
import app.otp.OtpAccount;
import app.policy3.RestrictionPolicyProvider;
import app.policy6.IdentityLruCache;
import app.prefs.PrefUtils;
import app.util.DialogUtils;

import callback.Callback;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.OtpAccountDetailsActivity;
import com.telravio.directcontrol.activity.ScanQRCodeActivity;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.webapps.fragments.WebAppTOTPViewFragment;
import com.telravio.mdm.samsung.R;
import com.flipboard.bottomsheet.BottomSheetLayout;

public class WebAppDetailsFragment extends Fragment implements Callback {

    private WebApp webApp;
    private boolean editable;

    private WebImageView appIcon;
    private TextView appName;
    private TextView appDesc;
    private View passwordLayout;
    private UserPasswordAuth passwordController;
    private WebAppTOTPViewFragment totpFragment;
    private BottomSheetLayout bottomSheet;

    /**
     * Does nothing unless the app is editable and visible, which is the same test that shows the
     * Save item. UserPasswordAuth does the saving, and its listener then updates the cache and
     * finishes the activity.
     */
    private void savePassword() {
        if (!editable || !webApp.visible) {
            return;
        }
        if (passwordController != null) {
            passwordController.save();
        }
    }

    /**
     * The camera is first checked against the restriction policy. When it is disabled, a dialog
     * explains this instead of launching the scanner. A scan result returns under request code 5.
     */
    private void scanQrCode() {
        if (isCameraEnabled()) {
            Intent scanQrCode = new Intent(getActivity(), ScanQRCodeActivity.class);
            startActivityForResult(scanQrCode, 5);
        } else {
            showCameraDisabledDialog(getString(R.string.otp_scan_camera_disabled_title), getString(R.string.otp_scan_camera_disabled));
        }
    }

    /**
     * Passing null sends no existing account to the details screen. This path is used for manual
     * key entry.
     */
    private void openEnterAuthKey() {
        openAccountDetails(null);
    }

    /**
     * The OK button has no listener, so tapping it only closes the dialog.
     */
    private void showCameraDisabledDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.create().show();
    }

    /**
     * The app is stored under "app", the key onCreate reads with getParcelable.
     */
    public static WebAppDetailsFragment newInstance(WebApp webApp) {
        WebAppDetailsFragment fragment = new WebAppDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("app", webApp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Save item is visible only for an app that is both editable and visible. A null menu is
     * ignored.
     */
    private void updateSaveMenuItem(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.save_menuitem);
            item.setVisible(editable && webApp.visible);
        }
    }

    private boolean isCameraEnabled() {
        boolean isCameraEnabled = RestrictionPolicyProvider.getSettings().isCameraEnabled(false);
        LogUtil.info("WebAppDetailsFragment", "is camera enabled before scanning: " + isCameraEnabled);
        return isCameraEnabled;
    }

    /**
     * Pushes the changed app into the WebAppRepository held in IdentityLruCache under
     * WEB_APPS_KEY. If no repository is cached, nothing is updated.
     */
    private void notifyWebAppChanged() {
        Object cache = IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY);
        if (cache != null && cache instanceof WebAppRepository) {
            ((WebAppRepository) cache).updateStatus(webApp);
        }
    }

    /**
     * Builds the sheet view on every call and shows it in the bottomSheet found by onCreateView.
     * The enterAuthKey view gets both the manual-entry label and the click handler.
     */
    @Override
    public void onComplete() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.authentication_add, bottomSheet, false);
        TextView title = view.findViewById(R.id.addAccount);
        title.setText(R.string.webapp_add_authentication_key);
        TextView scanQR = view.findViewById(R.id.enterAuthKey);
        scanQR.setText(R.string.webapp_enter_key_manually);
        view.findViewById(R.id.scanQRButton).setOnClickListener(v -> onScanQrClicked(v));
        view.findViewById(R.id.enterAuthKey).setOnClickListener(v -> onEnterKeyClicked(v));
        bottomSheet.showWithSheetView(view);
    }

    /**
     * The account and the "is_web_app" flag go as extras, and the result returns under request
     * code 7.
     */
    private void openAccountDetails(OtpAccount account) {
        Intent intent = new Intent(getActivity(), OtpAccountDetailsActivity.class);
        intent.putExtra("extra_account", account);
        intent.putExtra("is_web_app", true);
        startActivityForResult(intent, 7);
    }

    private void onScanQrClicked(View view) {
        LogUtil.debug("WebAppDetailsFragment", "Scan QR Code");
        scanQrCode();
    }

    private void onEnterKeyClicked(View view) {
        LogUtil.debug("WebAppDetailsFragment", "selectEnterAuthKey");
        openEnterAuthKey();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result is passed on only when it is RESULT_OK, so a cancelled scan leaves the
        // sheet open. On success the sheet is closed before the URI goes to the TOTP fragment.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                totpFragment.onUriResult(resultCode, data);
            }
        } else if (requestCode == 7) {
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                bottomSheet.dismissSheet();
            }
            totpFragment.onAccountResult(resultCode, data);
        } else {
            // Every other request code goes to passwordController, which onCreateView creates only
            // for an editable app.
            passwordController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is required for onCreateOptionsMenu and onPrepareOptionsMenu to
        // be called.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            webApp = getArguments().getParcelable("app");
            if (webApp != null) {
                // Example: displayMode 2, enabled, not a system app, installState 1 gives editable
                // true. The same app with installState 2, or with displayMode 1, gives false. With
                // no app in the arguments, the flag stays false.
                editable = (webApp.displayMode == 0 || webApp.displayMode == 2)
                        && webApp.enabled
                        && !webApp.system
                        && webApp.installState != 2;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.webapp_details_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webapp_details_fragment, container, false);

        appIcon = rootView.findViewById(R.id.app_icon_image);
        appName = rootView.findViewById(R.id.app_name_text);
        appDesc = rootView.findViewById(R.id.app_desc_text);
        passwordLayout = rootView.findViewById(R.id.user_pwd_layout);

        // The TOTP child comes from the layout and is looked up before any branch below removes it
        // or hands it an account.
        totpFragment = (WebAppTOTPViewFragment) getChildFragmentManager().findFragmentById(R.id.totp_details);

        WebApp app = webApp;
        // Without an app, the view is returned as inflated, and the TOTP branches and the
        // bottomSheet lookup are skipped.
        if (app == null) {
            LogUtil.warn("WebAppDetailsFragment", "Web app is null");
            return rootView;
        }
        // Update status for web app
        WebAppStatusUpdater updater = new WebAppStatusUpdater(app);
        // The status update runs before the icon, name and description are read for display.
        updater.commitUpdateAndRefresh();

        appIcon.setData(app.icon);
        appName.setText(app.displayName);
        appDesc.setText(app.description);

        if (editable) {
            passwordLayout.setVisibility(View.VISIBLE);
            // passwordController is created only here, so it stays null for an app that is not
            // editable.
            passwordController = new UserPasswordAuth(getActivity());
            passwordController.viewInitIfNeeded(passwordLayout, app);
            passwordController.setSaveListener(new UserPasswordAuth.OnSaveListener() {
                @Override
                public void onSaved() {
                    // After a save, the cached repository is updated before the activity finishes.
                    notifyWebAppChanged();
                    getActivity().finish();
                }
            });
        } else {
            passwordLayout.setVisibility(View.GONE);
        }

        // The feature preference defaults to false, so when no value is stored the TOTP child is
        // removed in the else branch. The legacy preference below defaults to true.
        boolean featureOn = PrefUtils.getBoolean("ISWebAppTOTPEnabled", false);

        if (app.pendingUpdate && featureOn) {
            boolean legacyOn = PrefUtils.getBoolean("ISTOTPLEGACYENABLED", true);
            // Without legacy TOTP support the TOTP view is removed and an app update is offered.
            if (!legacyOn) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(totpFragment);
                transaction.commit();
                // Tapping the Update button opens the store listing for this application's own
                // package name through AppsManager.
                DialogUtils.showAlertDialog(getActivity(), "", getString(R.string.update_app_webapp_totp), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppsManager.openPlayStore(IdentityApplication.getInstance(), IdentityApplication.getInstance().getPackageName());
                            }
                        },
                        null,
                        getString(R.string.update),
                        getString(R.string.cancel));
            } else {
                // Adding an account is offered only for a visible app with displayMode 0. For
                // example, displayMode 2 leads to updateAccount(rowKey, false).
                boolean shouldShowAdd = false;
                if (app.displayMode == 0 && app.visible) {
                    shouldShowAdd = true;
                }
                totpFragment.updateAccount(app.rowKey, shouldShowAdd);
            }
        } else {
            // With no pending update, or with the feature off, the TOTP view is removed.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(totpFragment);
            transaction.commit();
        }
        // bottomSheet is found last. onComplete and onActivityResult both rely on it.
        bottomSheet = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet_layout);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Save item is handled here, and every other item goes to super.
        if (item.getItemId() == R.id.save_menuitem) {
            savePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the Save item's visibility always follows
        // editable and visible.
        updateSaveMenuItem(menu);
        super.onPrepareOptionsMenu(menu);
    }
}
