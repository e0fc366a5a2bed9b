/*
 * Wraps a runtime permission request for one activity. checkPermissions either reports
 * already-held permissions at once or starts a request. onPermissionsResult, given the result
 * arrays, reports which of the requested permissions were granted. Results go to the
 * PermissionCallback; if it returns false for a non-denial result and a rationale is set, a
 * non-cancelable dialog offers the app settings screen or denial. Choosing deny reports an empty
 * set with the empty flag true. Set the callback and rationale with the chained setters before
 * calling checkPermissions.
 */
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.log.LogUtil;
import app.security.PermissionUtils;

import com.telravio.mdm.samsung.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionHelper {

    String rationale;
    PermissionCallback callback;
    /**
     * Held weakly so a pending helper does not keep a destroyed activity alive. Each step checks
     * it first and is skipped once it is gone.
     */
    WeakReference<Activity> activityRef;
    int requestCode;
    String[] permissions;

    public PermissionHelper(Activity activity, int requestCode, String... permissions) {
        activityRef = new WeakReference<>(activity);
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    static void onSettingsClicked(PermissionHelper permissionHelper) {
        permissionHelper.openAppSettings();
    }

    static void onDenyClicked(PermissionHelper permissionHelper) {
        permissionHelper.notifyDenied();
    }

    private Activity getActivity() {
        Activity activity =  activityRef.get();
        // A finishing activity counts as gone, so no dialog or intent is started on it.
        return (activity == null || activity.isFinishing()) ? null : activity;
    }

    private void notifyResult(Set<String> permissions, boolean isEmpty) {
        if (getActivity() != null) {
            // A missing callback counts as unhandled. The dialog opens only for non-denial results
            // the callback leaves unhandled, so a denial never reopens it. For example, a callback
            // returning false for a fully granted set still triggers the dialog if a rationale
            // exists.
            boolean handle = callback != null ? callback.onResult(permissions, isEmpty) : false;
            if (!isEmpty && !handle) {
                showRationaleDialog();
            }
        }
    }

    private void openAppSettings() {
        Activity activity = getActivity();
        if (activity != null) {
            // Opens this app's details page in a new task that stays out of recents and history.
            Intent intent =
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + activity.getApplicationContext().getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
        }
    }

    private void requestPermissions() {
        Activity activity = getActivity();
        if (activity != null) {
            PermissionUtils.requestPermissions(activity, requestCode, permissions);
        }
    }

    private void showRationaleDialog() {
        Activity activity = getActivity();
        // Without a rationale nothing is shown, so an unhandled result is simply dropped.
        if (rationale != null && activity != null) {

            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(
                            R.string.permission_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionHelper.onSettingsClicked(PermissionHelper.this);
                                }
                            })
                    .setNegativeButton(
                            R.string.permission_dialog_deny,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is not cancelable, so its two buttons are the
                                    // only way out. Deny closes it, then reports an empty set
                                    // flagged as a denial.
                                    dialog.cancel();
                                    PermissionHelper.onDenyClicked(PermissionHelper.this);
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    private void notifyDenied() {
        notifyResult(new HashSet<String>(), true);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void onPermissionsResult(String[] permissions, int[] grantResults) {
        // A null permissions array skips reporting entirely, so the callback is never invoked.
        if (this.permissions != null) {
            Set<String> result = new HashSet<>();
            // Only permissions this helper requested are checked; extra entries in the result
            // arrays are ignored. For example, asking for A and B with A granted and B denied
            // reports {A}. A result where nothing is granted is reported as an empty set with the
            // empty flag false, not as a denial.
            for (String permission : this.permissions) {
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, permission)) {
                    result.add(permission);
                }
            }
            notifyResult(result, false);
        }
    }

    public boolean checkPermissions() {
        boolean hasPermission = false;
        Activity activity = getActivity();
        if (activity != null) {
            hasPermission = PermissionUtils.hasAllPermissions(activity, permissions);
            LogUtil.debug("PermissionHelper", "HasPermission " + hasPermission + " requestCode " + requestCode);
            // When all permissions are held, the callback runs synchronously with the full
            // requested set. Otherwise the answer arrives later through onPermissionsResult.
            if (!hasPermission) {
                requestPermissions();
            } else {
                notifyResult(new HashSet<>(Arrays.asList(permissions)), false);
            }
        }
        // Also false when the activity is gone, in which case nothing is requested or reported.
        return hasPermission;
    }

    public PermissionHelper setCallback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionHelper setRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public interface PermissionCallback {
        boolean onResult(Set<String> grantedPermissions, boolean empty);
    }

}
