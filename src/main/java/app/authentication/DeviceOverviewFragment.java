/*
 * Shows the details of one device whose id comes in through the fragment arguments set by
 * newInstance. onCreate builds a DeviceLookup that reports back to this fragment as its
 * DeviceCallback. onCreateView inflates the views and opens a blocking progress dialog, and
 * onViewCreated starts the lookup, so every view exists before a result can arrive. onDeviceLoaded
 * closes the progress dialog and then either fills the fields or, when the result is null, shows
 * an error dialog. errorDialog is the single error dialog this fragment tracks, and onDetach
 * closes it.
 */
package app.authentication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.devices.DeviceCallback;
import app.devices.DeviceLookup;
import app.device.model.DeviceInfo;
import app.security.DeviceUtils;

import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

public class DeviceOverviewFragment extends Fragment implements DeviceCallback {
    private WebImageView deviceIcon;
    private TextView deviceName;
    private TextView deviceSerial;
    private TextView phoneNumber;
    private TextView lastSeen;
    private TextView statusView;

    private InfoText modelInfo;
    private InfoText osVersionInfo;
    private InfoText storageInfo;

    private ProgressDialog progressDialog;
    private AlertDialog errorDialog;
    private DeviceLookup lookup;

    /**
     * Picks the status text colour. The checks run in order, so a device reporting both enrolled
     * and unenrolled gets the enrolled colour, and one reporting neither gets the not-enrolled
     * colour.
     */
    private int getStatusColor(DeviceInfo deviceInfo){
        if (deviceInfo.isEnrolled()) {
            return ContextCompat.getColor(getContext(), R.color.device_status_enrolled);
        } else if (deviceInfo.isUnenrolled()) {
            return ContextCompat.getColor(getContext(), R.color.device_status_un_enrolled);
        } else {
            return ContextCompat.getColor(getContext(), R.color.device_status_not_enroll);
        }
    }

    /**
     * Acts only if a dialog was created and is still on screen, so a second call, or a call before
     * showProgress, does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The id is stored under "extra_device_id", the same key onCreate reads back, so both must
     * change together.
     */
    public static Fragment newInstance(String deviceId) {
        Fragment fragment = new DeviceOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Each call replaces the field with a new dialog. The user cannot cancel it, so it stays up
     * until dismissProgress runs in onDeviceLoaded.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Any error dialog still showing is closed first, so at most one is on screen. When
     * isDetached() reports true, the method stops after that step and builds no new dialog.
     */
    private void showErrorDialog(final String message) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (isDetached()) {
            // No need to show it in detached fragment
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.device_lapm_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        // The reference is kept so that a later call and onDetach can close this dialog.
        errorDialog = builder.create();
        errorDialog.show();
    }

    @Override
    public void onDeviceLoaded(DeviceInfo deviceInfo) {
        // The progress dialog is closed on both the success path and the null path.
        dismissProgress();
        if (deviceInfo != null) {
            statusView.setTextColor(getStatusColor(deviceInfo));

            statusView.setText(deviceInfo.getState());

            lastSeen.setText(getString(R.string.device_last_seen_format, deviceInfo.formatLastSeen()));

            // A blank simple name falls back to the full name. For example, a simple name of "  "
            // shows getName() instead.
            deviceName.setText(StringUtils.isBlank(deviceInfo.getSimpleName()) ? deviceInfo.getName() :
                    deviceInfo.getSimpleName());

            // Show phone number if it is active device and phone number is not empty
            if (deviceInfo.isActiveType() && !StringUtils.isBlank(deviceInfo.getPhoneNumber())) {
                phoneNumber.setText(DeviceUtils.formatPhoneNumber(deviceInfo.getPhoneNumber()));
                phoneNumber.setVisibility(View.VISIBLE);
            } else {
                phoneNumber.setVisibility(View.GONE);
            }

            // The serial row is shown only when the serial is not blank. Otherwise it is set to
            // GONE, so the empty row takes no space.
            if(!StringUtils.isBlank(deviceInfo.getSerial())) {
                deviceSerial.setVisibility(View.VISIBLE);
                deviceSerial.setText(deviceInfo.getSerial());
            } else {
                deviceSerial.setVisibility(View.GONE);
            }

            // A blank model name shows the unknown string, and the text is cut to one line with an
            // ellipsis at the end.
            modelInfo.setContentText(StringUtils.isBlank(deviceInfo.getModelName()) ?
                    getString(R.string.unknown) :
                    deviceInfo.getModelName());
            modelInfo.setContentEllipsis(TextUtils.TruncateAt.END, 1);

            osVersionInfo.setContentText(deviceInfo.getOsVersion());
            // The storage text needs both values. The format receives the available amount first
            // and the total second. If either value is blank, the not-available string is shown.
            if(!StringUtils.isBlank(deviceInfo.getCapacityDisplay()) && !StringUtils.isBlank(deviceInfo.getAvailableCapacityDisplay())) {
                storageInfo.setContentText(getString(R.string.device_storage_used_format,
                        deviceInfo.getAvailableCapacityDisplay(),
                        deviceInfo.getCapacityDisplay()));
            } else {
                storageInfo.setContentText(getString(R.string.not_available));
            }

            // An empty image path leaves the icon as it was rather than clearing it.
            if(StringUtils.isNotEmpty(deviceInfo.getImagePath())){
                deviceIcon.setData(deviceInfo.getImagePath());
            }
        } else {
            // A null DeviceInfo is the failure result of the lookup.
            showErrorDialog(getString(R.string.device_get_device_error));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must already be set, as newInstance does, before onCreate reads the id.
        String deviceId = getArguments().getString("extra_device_id");
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread. Results delivered through it can therefore update views.
        lookup = new DeviceLookup(new Handler(), this, deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.device_overview_fragment, container, false);

        deviceIcon = (WebImageView) root.findViewById(R.id.device_icon);
        deviceName = (TextView) root.findViewById(R.id.device_name);
        deviceSerial = (TextView) root.findViewById(R.id.device_serial);
        phoneNumber = (TextView) root.findViewById(R.id.device_phone_number);
        lastSeen = (TextView) root.findViewById(R.id.device_last_seen);
        statusView = (TextView) root.findViewById(R.id.device_status);

        modelInfo = (InfoText) root.findViewById(R.id.device_model_name);
        osVersionInfo = (InfoText) root.findViewById(R.id.device_os_version);
        storageInfo = (InfoText) root.findViewById(R.id.device_storage_used);

        showProgress();

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The dialog is closed and the reference dropped, so it is not kept once the fragment
        // leaves its activity.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts only here, after onCreateView has assigned every view field that
        // onDeviceLoaded writes to.
        lookup.loadAndDeliver();
    }
}
