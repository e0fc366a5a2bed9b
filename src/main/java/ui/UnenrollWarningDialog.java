/*
 * Shows a non-cancelable warning at most once at a time across the process, guarded by a static
 * flag; confirming it starts unenrollment and clears the flag so the warning can appear again.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telravio.directcontrol.ClientController;
import com.telravio.mdm.samsung.R;

public final class UnenrollWarningDialog {

    private static boolean warningShown = false;

    private static void onUnenrollConfirmed(Activity activity, DialogInterface dialog, int whichButton) {
        ClientController.startUnenroll(activity);
        // Reset only here, after startUnenroll; since the dialog cannot be cancelled, OK is the
        // one path that clears it.
        warningShown = false;
    }

    public static void showWarning(Activity activity) {
        if (!warningShown) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.dialog_unenroll_for_mdm_changed)
                    .setPositiveButton(android.R.string.ok, (dialog1, whichButton) -> onUnenrollConfirmed(activity, dialog1, whichButton))
                    .setCancelable(false)
                    .create();
            dialog.show();
            warningShown = true;
        }
    }
}
