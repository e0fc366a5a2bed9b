/*
 * Screen that, on each resume, checks the app lock and the MFA policy and prompts for
 * authentication when the policy requires it. It then requests the camera permission and decodes a
 * single QR code, whose text goes to QrLoginViewModel. States observed from loginResult drive a
 * loading overlay, a success dialog that closes itself after 3 seconds, or a failure dialog.
 * Success, error, a cancelled prompt and OK on the permission dialog all navigate home when the
 * host is a MainDrawerActivity. The cameraStarted flag, shared by the prompt callback and
 * onResume, decides whether resuming the fragment also resumes the barcode view.
 */
package app.qrlogin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import activity.behavior.AppLockBaseActivity;
import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;
import app.databinding.BarcodeScannerBinding;
import app.di.ApiResult;
import app.log.LogUtil;
import app.mfa.MfaNotificationUtil;
import app.permission.PermissionHelper;
import app.security.PermissionUtils;
import app.util.AppLockUtil;
import app.util.AppLockUtils;
import app.util.DialogUtils;
import app.util.ToastUtil;

import com.telravio.android.rest.data.QRCodeLoginResult;
import com.telravio.directcontrol.activity.AuthenticationDialogFragment;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;
import java.util.Set;

public class ScanLoginQrFragment extends Fragment implements BarcodeCallback {
    BarcodeScannerBinding binding;
    private QrLoginViewModel viewModel;
    /**
     * Set to true only after a successful authentication prompt. The NO_AUTH path never sets it
     * and resumes the view from the permission callback instead.
     */
    private boolean cameraStarted;

    void setCameraStarted(boolean isStarted) {
        cameraStarted = isStarted;
    }

    private void verifyAuthentication(final Activity activity) {
        // While the app should be locked, nothing is checked or started.
        if (AppLockUtils.shouldLockApp())
            return;
        MfaNotificationUtil.MfaPolicy mfaPolicy = MfaNotificationUtil.getMfaPolicy();
        if (mfaPolicy == MfaNotificationUtil.MfaPolicy.NO_AUTH) {
            checkCameraPermission();
        } else if (mfaPolicy == MfaNotificationUtil.MfaPolicy.FP_WITH_PIN_CODE) {
            // PIN-backed fingerprint policy: prompt type 3 with device credentials allowed.
            unlockAppLock(activity, 3, false);
        } else if (mfaPolicy == MfaNotificationUtil.MfaPolicy.FP_ONLY) {
            BiometricManager biometricHelper = BiometricManagerHolder.getInstance();
            // Fingerprint-only policy: prompts with device credentials disabled when biometrics
            // are ready, or when none are enrolled. Otherwise it shows a toast and never starts
            // the camera. Policies other than these three do nothing here.
            if (biometricHelper.isBiometricReady(activity) || biometricHelper.isNoneEnrolledError(activity))
                unlockAppLock(activity, 2, true);
            else {
                ToastUtil.showLongToast(activity, R.string.biometric_mfa_operation_not_supported);
            }
        }
    }

    /**
     * Success and failure are handled the same way here: hide the overlay, log the message and
     * navigate home.
     */
    private void onLoginResult(boolean success, String message) {
        setLoadingVisible(false);
        LogUtil.debug("ScanLoginQRCodeFragment", message);
        returnToMain();
    }

    private void setLoadingVisible(boolean isVisible) {
        binding.loadingInclude.rootLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private static void dismissAuthDialog(AuthenticationDialogFragment dlg) {
        // dismissAllowingStateLoss avoids an IllegalStateException when the delayed dismiss runs
        // after the activity has saved its state. The visibility check skips a dialog the user has
        // already closed.
        if(dlg != null && dlg.isVisible()) {
            dlg.dismissAllowingStateLoss();
        }
    }

    private void handleLoginState(ApiResult state) {
        switch (state.getStatus()) {
            case SUCCESS:
                // The cast holds because the view model posts SUCCESS only with a
                // QRCodeLoginResult.
                onLoginResult(((QRCodeLoginResult)state.getData()).success, ((QRCodeLoginResult)state.getData()).message);
                // The no-argument Handler uses the current thread's looper, here the main thread
                // where LiveData observers run. It dismisses the success dialog 3000 ms after it
                // is shown.
                AuthenticationDialogFragment authenticationDialogFragment = AuthenticationDialogFragment.Companion.newInstance(AuthenticationDialogFragment.Companion.getTYPE_SUCCESS());
                authenticationDialogFragment.show(getActivity().getSupportFragmentManager(), "SUCCESS");
                // Dialog will be auto dismiss in 3 seconds
                new Handler().postDelayed(() -> dismissAuthDialog(authenticationDialogFragment), 3000);
                break;
            case ERROR:
                onLoginResult(false, state.getMessage());
                // The failure dialog gets no timed dismiss and stays until the user closes it.
                AuthenticationDialogFragment failureDialogFragment = AuthenticationDialogFragment.newInstance(AuthenticationDialogFragment.getTYPE_FAILURE_RETRY());
                failureDialogFragment.show(getActivity().getSupportFragmentManager(), "FAILURE");
                break;
            case LOADING:
                // LOADING is posted by sendCodeToServer before the request starts, so the overlay
                // covers the time the request is in flight.
                setLoadingVisible(true);
                break;
        }
    }

    private void onDialogOk(DialogInterface dialog, int which) {
        returnToMain();
        dialog.dismiss();
    }

    /**
     * Only authenticated marks the camera as started and moves on to the permission check. A
     * cancelled prompt goes home without scanning.
     */
    private void unlockAppLock(final Activity activity, int authType, boolean disableDeviceCredential) {
        AppLockUtil.showAuthPrompt(activity, new AppLockUtil.AuthObserver() {
            @Override
            public void onAuthenticated() {
                setCameraStarted(true);
                checkCameraPermission();
            }

            @Override
            public void onCancelled() {
                LogUtil.debug("ScanLoginQRCodeFragment", "User didn't unlock the applock, do nothing");
                returnToMain();
            }
        }, authType, 0, disableDeviceCredential);
    }

    private void returnToMain() {
        if (getActivity() instanceof MainDrawerActivity) {
            ((MainDrawerActivity) getActivity()).navigateHome();
        }
    }

    private void checkCameraPermission() {
        PermissionHelper permissionHelper = new PermissionHelper(getActivity(),
                1, Manifest.permission.CAMERA);
        // Despite its name, rationale is true when PermissionUtils.shouldShowRationale returns
        // false, and only then is the custom camera message set.
        final boolean rationale = !PermissionUtils.shouldShowRationale(getActivity(), Manifest.permission.CAMERA);
        if (rationale) {
            permissionHelper.setRationale(getString(R.string.permission_dialog_message_camera));
        }
        permissionHelper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public boolean onResult(Set<String> approvedPermissions, boolean showAlert) {
                // If the permission is granted, the view is resumed, a single decode starts, and
                // the callback returns true.
                if (approvedPermissions.contains(Manifest.permission.CAMERA)) {
                    LogUtil.debug("ScanLoginQRCodeFragment", "onPermissionGranted:");
                    DecoratedBarcodeView tempSV = binding.barcodeView;
                    if(tempSV != null) {
                        tempSV.resume();
                    }
                    startScanning();
                } else if (showAlert) {
                    showCameraPermissionDialog();
                } else {
                    // Denied without an alert: the dialog is shown only when rationale is false,
                    // and the callback returns false.
                    if (!rationale)
                        showCameraPermissionDialog();
                    return false;
                }

                return true;
            }
        });

        // The helper goes to the activity only when it is an AppLockBaseActivity. With any other
        // host, this method starts no permission request.
        if (getActivity() instanceof AppLockBaseActivity) {
            ((AppLockBaseActivity) getActivity()).registerPermissionCallback(permissionHelper);
        }
    }

    private void showCameraPermissionDialog() {
        DialogUtils.showMessageDialog(getContext(), getResources()
                .getString(R.string.qr_code_login), getString(R.string.permission_dialog_message_camera), (dialog, i) -> onDialogOk(dialog, i), null);
    }

    void startScanning() {
        // decodeSingle delivers at most one result to barcodeResult, so scanning again needs
        // another call.
        binding.barcodeView.decodeSingle(this);
    }

    void initViewModel(Activity activity) {
        // The view model is scoped to this fragment. The AndroidViewModelFactory builds it through
        // its no-argument constructor because it does not extend AndroidViewModel.
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()))
                .get(QrLoginViewModel.class);
        viewModel.init();
        observeLoginResult();
    }

    void observeLoginResult() {
        viewModel.loginResult.observe(getViewLifecycleOwner(), result -> handleLoginState(result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The binding exists before initViewModel, so observed states can toggle the loading
        // overlay at once.
        binding = (BarcodeScannerBinding) androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.scan_qr_code_fragment, container, false);
        initViewModel(getActivity());
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.debug("ScanLoginQRCodeFragment", "onPause: ");
        // Pausing the barcode view releases the camera while the fragment is not in the
        // foreground.
        DecoratedBarcodeView tempSV = binding.barcodeView;
        if(tempSV != null) {
            tempSV.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.debug("ScanLoginQRCodeFragment", "onResume: ");
        // Authentication runs on every resume, so coming back to this screen repeats the prompt.
        verifyAuthentication(getActivity());
        DecoratedBarcodeView tempSV = binding.barcodeView;
        if(tempSV != null && cameraStarted) {
            tempSV.resume();
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // A null result sends a null code to the view model.
        String barcodeUrl = result == null ? null : result.getText();
        LogUtil.info("ScanLoginQRCodeFragment", "barcodeUrl: " + barcodeUrl);
        viewModel.sendCodeToServer(barcodeUrl);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }
}
