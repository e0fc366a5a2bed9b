package email;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import asynctask.AbstractDialogPreference;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

/**
 * Shows a managed e-mail account's address and protocol. An account that is not configured
 * (status other than 1), and is no duplicate of one on the device (6), can be configured again.
 */
public class EmailAccountClickListener extends AbstractDialogPreference {
    private final Context context;
    private final EmailAccount account;

    public EmailAccountClickListener(Context context, EmailAccount account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (dialog == null) {
            View root = LayoutInflater.from(context).inflate(R.layout.knox_email_detail, null);
            ((IdentityEditText) root.findViewById(R.id.email)).setText(account.emailAddress);
            ((IdentityEditText) root.findViewById(R.id.protocol)).setText(
                    account.inComingProtocol != null ? account.inComingProtocol.toUpperCase() : "");
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(account.name)
                    .setView(root)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                            AbstractDialogPreference.dialog = null;
                        }
                    });
            TextView messageView = root.findViewById(R.id.messageTextView);
            if (account.status == 6) {
                // A duplicate of an account the user added must be removed by the user first.
                messageView.setText(R.string.email_account_duplicate_description);
            } else if (account.status != 1) {
                messageView.setText(R.string.policy_device_fail_prompt);
                builder.setPositiveButton(R.string.reconfigure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        AbstractDialogPreference.dialog = null;
                        TaskExecutor.getInstance().submit(new Runnable() {
                            @BackgroundTask
                            @Override
                            public void run() {
                                AbstractPolicyController controller = PolicyManagerHolder.getManager()
                                        .getPolicy("com.telravio.mobile.email.imap.safe.");
                                if (controller instanceof EmailAccountManager) {
                                    ((EmailAccountManager) controller).configureEmailAccount(account);
                                }
                            }
                        });
                    }
                });
            }
            dialog = builder.create();
            dialog.show();
        }
        return false;
    }
}
