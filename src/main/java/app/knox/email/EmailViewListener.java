/*
 * Shows a detail dialog for one email account when its preference is clicked, filling in the
 * address, the upper-cased incoming protocol and a warning text, and adding buttons according to
 * the account's status code. Only one dialog is shown at a time: the open dialog is kept in the
 * shared static AbstractDialogPreference.dialog, and each button handler sets that field back to
 * null so the next click builds a fresh dialog. Status 5 offers a reconfigure button, and status 3
 * asks for the same reconfiguration through a second confirmation dialog. In both cases a
 * background task sets the status to 0 and pushes the account and policy through KnoxEmailManager.
 */
package app.knox.email;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import app.email.EmailAccountData;
import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import asynctask.AbstractDialogPreference;

/**
 * Holds the account and Context given at construction; both are used again when buttons are
 * clicked, after onPreferenceClick has returned.
 */
public class EmailViewListener extends AbstractDialogPreference {
    private EmailAccountData account;
    private Context context;

    public EmailViewListener(EmailAccountData account, Context context) {
        this.context = context;
        this.account = account;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A click while a dialog is still tracked does nothing, so repeated taps do not stack
        // dialogs.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The button handlers are the only code here that clears the shared field, so a dialog
            // that cannot be cancelled with back or an outside tap keeps that field in step with
            // what is on screen.
            builder.setCancelable(false);

            builder.setTitle(account.displayName);
            View root = inflateDetailView(context);
            ((IdentityEditText) root.findViewById(R.id.email)).setText(account.emailAddress);
            ((IdentityEditText) root.findViewById(R.id.protocol)).setText(account.incomingProtocol.toUpperCase());
            ((TextView) root.findViewById(R.id.messageTextView)).setText(R.string.email_dialog_warning_message_knox);

            final AlertDialog.OnClickListener cancelOnclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The field is cleared after cancelling so the next preference click rebuilds
                    // the dialog instead of being ignored.
                    dialog.cancel();
                    AbstractDialogPreference.dialog = null;
                }
            };
            builder.setNegativeButton(android.R.string.cancel, cancelOnclick);
            builder.setView(root);
            // Runs after the view is set because status 6 rewrites the message text inside that
            // same root view.
            addStatusActions(builder, root, account);

            dialog = builder.create();
            dialog.show();
        }
        // Returning false reports the click as not consumed by this listener.
        return false;
    }

    private void addStatusActions(AlertDialog.Builder builder, View root, final EmailAccountData account) {
        // Only 5, 6 and 3 change the dialog; any other status leaves just the Cancel button and a
        // debug log.
        int status = account.status;
        if (status == 5) {
            builder.setPositiveButton(context.getString(R.string.reconfigure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AbstractDialogPreference.dialog = null;
                    TaskExecutor.getInstance().submit(new Runnable() {
                        @BackgroundTask
                        @Override
                        public void run() {
                            LogUtil.info("KnoxEmailViewListener", "Configre knox email account : " +account.displayName);
                            // The status is reset to 0 before updateAccountStatus so the manager
                            // stores the new state before the policy sync runs; this work runs on
                            // the TaskExecutor, not on the UI thread.
                            account.status = 0;
                            KnoxEmailManager manager = KnoxEmailManager.getInstance();
                            manager.updateAccountStatus(account);
                            manager.syncKnoxPolicy();
                        }
                    });
                }
            });
        } else if (status == 6) {
            LogUtil.debug("KnoxEmailViewListener", "checkAccountWasDuplicate");
            TextView description = root.findViewById(R.id.messageTextView);
            // A duplicate account gets no action button, only Cancel, with the warning replaced by
            // the duplicate explanation.
            description.setText(R.string.email_account_duplicate_description);
        } else if (status == 3) {
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The detail dialog is closed and untracked, while the confirmation dialog it
                    // opens is never stored in the shared field.
                    dialog.cancel();
                    showConfirmDialog();
                    AbstractDialogPreference.dialog = null;
                }
            });
        } else {
            LogUtil.debug("KnoxEmailViewListener", "checkNoUpdateForAccountStatus->" + account.status);
        }
    }

    /**
     * Continue runs the same reset-and-sync task as the status 5 button, and Cancel only
     * dismisses, leaving the account status unchanged.
     */
    private void showConfirmDialog() {
        LogUtil.info("KnoxEmailViewListener", "showConfirmDialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = context.getString(R.string.email_dialog_reconfig_warning_safe);
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.exchange_reconfigure_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TaskExecutor.getInstance().submit(new Runnable() {
                    @BackgroundTask
                    @Override
                    public void run() {
                        LogUtil.info("KnoxEmailViewListener", "Configre knox email account : " +account.displayName);
                        account.status = 0;
                        KnoxEmailManager manager = KnoxEmailManager.getInstance();
                        manager.updateAccountStatus(account);
                        manager.syncKnoxPolicy();
                    }
                });
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public View inflateDetailView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's own layout parameters are not applied; the
        // caller passes the view to AlertDialog.Builder.setView.
        return layoutInflater.inflate(R.layout.knox_email_detail, null);
    }
}
