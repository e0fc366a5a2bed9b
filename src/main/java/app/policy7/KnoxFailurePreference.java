/*
 * Shows a blocking failure dialog when the preference is clicked, with a default title and message
 * unless the three-argument constructor supplies other resource ids. The dialog is kept in the
 * static AbstractDialogPreference.dialog field, so a click while one is open shows nothing new.
 * The cancel button closes it and clears that field, which allows the next click to show it again.
 * onPreferenceClick returns false in every case.
 */
package app.policy7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.mdm.samsung.R;

import asynctask.AbstractDialogPreference;

public class KnoxFailurePreference extends AbstractDialogPreference {
    private int titleResId = R.string.policy_knox_failed_title;
    private int messageResId = R.string.policy_knox_failed_msg;
    private Context context;

    public KnoxFailurePreference(Context context) {
        this.context = context;
    }

    public KnoxFailurePreference(Context context, int titleResId, int messageResId) {
        this.context = context;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (AbstractDialogPreference.dialog == null) {
            AbstractDialogPreference.dialog = new AlertDialog.Builder(context)
                    .setTitle(context.getText(titleResId))
                    .setMessage(context.getText(messageResId))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            AbstractDialogPreference.dialog = null;
                        }
                    }).create();
            AbstractDialogPreference.dialog.show();
        }

        return false;
    }
}
