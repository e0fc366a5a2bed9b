package knoxexchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import asynctask.AbstractDialogPreference;
import exchange.ExchangeAccount;
import exchange2.KnoxExchangeManager;

import com.telravio.mdm.samsung.R;

/**
 * Shows a Knox workspace Exchange account. An account that is not configured (status other than
 * 4) can be configured again: the Knox agent removes it so the policy installs it anew.
 */
public class KnoxExchangeClickListener extends AbstractDialogPreference {
    private final ExchangeAccount account;
    private final Context context;

    public KnoxExchangeClickListener(ExchangeAccount account, Context context) {
        this.account = account;
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (dialog == null) {
            String message = account.domain + "\\" + account.userId + "\n" + account.email;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(account.payloadDisplayName)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                            AbstractDialogPreference.dialog = null;
                        }
                    });
            if (account.status != 4) {
                message = message + "\n\n" + context.getString(R.string.exchange_dialog_warning_message_safe);
                builder.setPositiveButton(R.string.reconfigure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        AbstractDialogPreference.dialog = null;
                        TaskExecutor.getInstance().submit(new Runnable() {
                            @BackgroundTask
                            @Override
                            public void run() {
                                KnoxExchangeManager.getInstance().reconfigureAccount(account.correlationId);
                            }
                        });
                    }
                });
            }
            dialog = builder.setMessage(message).create();
            dialog.show();
        }
        return false;
    }
}
