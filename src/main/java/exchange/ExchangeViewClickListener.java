package exchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import afw.AfwManager;
import app.appmanager.AppsManager;
import app.log.LogUtil;
import app.passcode.PasscodePolicyController;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.security.AfwUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.AppLockUtils;
import app.util.GenericUtil;
import asynctask.AbstractDialogPreference;
import exchange2.ExchangeManagerFactory;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

/**Shows the exchange account details in a dialog with options to configure, reconfigure or update it.
 */
public class ExchangeViewClickListener extends AbstractDialogPreference{
    private final ExchangeAccount account;
    private final Activity activity;
    private Resources resources;
    /**
     * Read once in the constructor, so a later change in the device's safe state does not affect
     * this listener.
     */
    private boolean enabled;
    /**
     * Set in showDialog before any button helper runs; the helpers add their message views to it,
     * so they must not be called before it is assigned.
     */
    private ViewGroup container;

    public ExchangeViewClickListener(ExchangeAccount account, Activity activity){
        this.account = account;
        this.activity = activity;
        this.resources = activity.getResources();
        this.enabled = SamsungAgentManager.getInstance().isSafeDevice();
    }

    /**
     * The ordinals 0 to 5 are the indices getSyncLimitTextFor accepts, so reordering or inserting
     * constants changes which text an index maps to.
     */
    public enum SyncLimit{
        NoLimit, OneDay, ThreeDays, OneWeek, TwoWeeks, OneMonth
    }

    private void showDialog(){

        AlertDialog.Builder alertDialogBuidler = new AlertDialog.Builder(activity);
        // Statuses 1 and 32 on target 3 show the AFW setup prompts instead of the details
        if (account.target == 3 &&
                (account.status == 1
                        || account.status == 32)) {
            // This path returns without assigning the dialog field, so every click can open a new
            // prompt. If none of the prompt's conditions hold, nothing is shown.
            showPlayStoreSetupDialog(alertDialogBuidler);
            return;
        }

        // With cancelling disabled, the dialog closes only through its buttons, which are also
        // where the dialog field is reset.
        alertDialogBuidler.setTitle(account.payloadDisplayName);
        alertDialogBuidler.setCancelable(false);
        View messageView = LayoutInflater.from(activity).inflate(R.layout.exchangeview, null);
        // Saved in the field so the button helpers can append their message views to this layout.
        container = (LinearLayout) messageView.findViewById(R.id.exchangeview);
        ((IdentityEditText) messageView.findViewById(R.id.userid)).setText(new StringBuilder().append(account.domain).append("\\").append(account.userId).toString());
        ((IdentityEditText) messageView.findViewById(R.id.email)).setText(account.email);
        TextView tvSync = (IdentityEditText) messageView.findViewById(R.id.sync);
        // Read once and used both to hide the sync row and to choose the button set.
        boolean afwMode = AfwUtils.isAfwMode(IdentityApplication.getInstance());
        if(!afwMode){
            // The same field is read two ways. Target 0 treats it as a day count, while target 1
            // treats it as a SyncLimit ordinal. For example, a value of 3 reads "3 days" under
            // target 0 but "1 week" (OneWeek) under target 1.
            if(account.target == 0){
                tvSync.setText(getSyncLimitText());
            }else if( 1 == account.target){
                tvSync.setText(getSyncLimitTextFor(account.mailNumberOfPastDaysToSync));
            }else{
                tvSync.setText("");
            }
        }else{
            //The sync period is not shown in AFW mode
            TextView tvSyncLbl = messageView.findViewById(R.id.synclbl);
            // Both the label and its value are removed, so no empty row is left behind.
            container.removeView(tvSyncLbl);
            container.removeView(tvSync);
        }

        // A safe device takes precedence, so the AFW branch is reached only when enabled is false.
        if (enabled) {
            addReconfigureButtons(alertDialogBuidler, messageView);
        } else if (afwMode) {
            addNegativeButtonForState(alertDialogBuidler, messageView);
        } else {
            addTouchDownButtons(alertDialogBuidler, messageView);
        }

        alertDialogBuidler.setView(messageView);
        // Assigns the inherited static field, which keeps onPreferenceClick from opening a second
        // dialog until a button clears it.
        dialog = alertDialogBuidler.create();
        LogUtil.debug("ExchangeViewClickLsntr", "Activity.isFinishing(): " + activity.isFinishing());
        dialog.show();
        LogUtil.debug("ExchangeViewClickLsntr", "after mAlertDialog.show");
    }

    private String getWarningMessage(int status) {
        // Status 18 selects the duplicate-account description; every other status gets the
        // safe-device warning.
        if (status == 18) {
            return activity.getString(R.string.email_account_duplicate_description);
        }
        return activity.getString(R.string.exchange_dialog_warning_message_safe);
    }

    private String getSyncLimitText(){
        String text;
        // 0 shows no limit, 7 and 14 show as 1 and 2 weeks, and 31 shows as one month. Any other
        // value shows as days, so 21 reads "21 days" rather than three weeks.
        switch (account.mailNumberOfPastDaysToSync){
            case 0:
                text = activity.getResources().getString(R.string.no_limit);
                break;
            case 7:
            case 14:
                int weeks = account.mailNumberOfPastDaysToSync / 7;
                text = activity.getResources().getQuantityString(R.plurals._weeks, weeks, weeks);
                break;
            case 31:
                text = activity.getResources().getQuantityString(R.plurals._month, 1, 1);
                break;
            default:
                text = activity.getResources().getQuantityString(R.plurals._days, account.mailNumberOfPastDaysToSync, account.mailNumberOfPastDaysToSync);
        }
        return text;
    }

    private String getSyncLimitTextFor(int index){

        // Any index outside 0 to 5 falls through to an empty string.
        if(SyncLimit.NoLimit.ordinal() == index){
            return activity.getString(R.string.no_limit);
        }else if(SyncLimit.OneDay.ordinal() == index){
            return activity.getResources().getQuantityString(R.plurals._days, 1, 1);
        }else if(SyncLimit.ThreeDays.ordinal() == index){
            return activity.getResources().getQuantityString(R.plurals._days, 3, 3);
        }else if(SyncLimit.OneWeek.ordinal() == index){
            return activity.getResources().getQuantityString(R.plurals._weeks, 1, 1);
        }else if(SyncLimit.TwoWeeks.ordinal() == index){
            return activity.getResources().getQuantityString(R.plurals._weeks, 2, 2);
        }else if(SyncLimit.OneMonth.ordinal() == index){
            return activity.getResources().getQuantityString(R.plurals._month, 1, 1);
        }else{
            return "";
        }

    }

    /**
     * Only the button label depends on the state. For status 1 it reads Reconfigure; for status 32
     * without a screen lock, a message is added and the label reads OK; otherwise it reads Cancel.
     * Whatever the label, the click only cancels the dialog and clears the field.
     */
    private void addNegativeButtonForState(AlertDialog.Builder alertDialogBuilder, final View view) {
        int negativeStringId;

        if (account.status == 1) {
            negativeStringId = R.string.reconfigure;
        } else if (account.status == 32 && !AppLockUtils.isDeviceScreenLockSet()) {
            TextView textView = createMessageView();
            textView.setText(R.string.set_up_screen_lock_required);
            container.addView(textView);
            negativeStringId = android.R.string.ok;
        } else {
            negativeStringId = android.R.string.cancel;
        }
        alertDialogBuilder.setNegativeButton(resources.getString(negativeStringId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AbstractDialogPreference.dialog = null;
            }
        });
    }

    private void addTouchDownButtons(AlertDialog.Builder alertDialogBuilder, final View view) {
        // The manager here is used only to look up the agent package; a null package means no
        // supported email client is installed.
        ExchangeManager manager = new ExchangeManager();
        String emailpkg = manager.getAgentPackageName();

        TextView textView = createMessageView();
        boolean canConfigure;
        if (emailpkg == null) {
            textView.setText(R.string.no_supprted_email_client);
            canConfigure = false;
        } else if (account.exchangeType == ExchangeAccount.AuthMode.CERT.ordinal()) {
            textView.setText(activity.getString(R.string.exchange_pki_profile_is_not_supported));
            canConfigure = false;
        } else {
            textView.setText(R.string.exchange_dialog_warning_message_touch_down);
            canConfigure = true;
        }

        container.addView(textView);
        LogUtil.debug("ExchangeViewClickLsntr", "checkMessageText->" + textView.getText().toString());

        int negativeStringId;
        if (canConfigure) {
            // Only status 1 gets a configure button; any other status leaves only the negative
            // button.
            if(1 == account.status){
                alertDialogBuilder.setPositiveButton(resources.getString(R.string.configure_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Status and title are set on the click thread before the task is
                        // submitted, so the background task sees the updated account.
                        account.status = 2;
                        account.title = MdmSettings.getInstance(activity).tenantName;
                        TaskExecutor.getInstance().submit(new Runnable() {
                            @Override
                            @BackgroundTask
                            public void run() {
                                // The registry's instance, which the agent's callbacks reach.
                                AbstractPolicyController touchdown = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.exchange.eas.touchdown.");
                                // If the registry returns null or a different controller type, the
                                // account is not added and nothing reports it.
                                if (touchdown instanceof ExchangeManager) {
                                    ((ExchangeManager) touchdown).addAccountProfile(account);
                                }
                            }
                        });
                        // Cleared so a later click can open the dialog again.
                        AbstractDialogPreference.dialog = null;
                    }
                });
            }

            negativeStringId = android.R.string.cancel;
        } else {
            // When configuring is impossible, the single button reads OK instead of Cancel.
            negativeStringId = android.R.string.ok;
        }

        alertDialogBuilder.setNegativeButton(resources.getString(negativeStringId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AbstractDialogPreference.dialog = null;
            }
        });
    }

    private void addReconfigureButtons(AlertDialog.Builder alertDialogBuilder, final View view) {
        TextView textView = createMessageView();
        textView.setText(getWarningMessage(account.status));
        LogUtil.debug("ExchangeViewClickLsntr", "checkMessageText->" + textView.getText().toString());

        container.addView(textView);
        alertDialogBuilder.setNegativeButton(resources.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // dismiss, unlike the cancel used in the other helpers, does not trigger an
                // OnCancelListener.
                dialog.dismiss();
                AbstractDialogPreference.dialog = null;

            }
        });
        // Status 32 reapplies the account at once, status 16 first asks for confirmation, and any
        // other status gets only the Cancel button.
        if (account.status == 32) {
            alertDialogBuilder.setPositiveButton(resources.getString(R.string.reconfigure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is closed and the field cleared before the task is queued, so the
                    // UI does not wait on the apply.
                    dialog.dismiss();
                    AbstractDialogPreference.dialog = null;
                    TaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        @BackgroundTask
                        public void run() {
                            LogUtil.info("ExchangeViewClickLsntr", "Configure exchange account : " + account.email);
                            // Unlike the configure and update paths, the status here is set inside
                            // the background task, and the title is left unchanged.
                            account.status = 2;
                            ExchangeManagerFactory.createExchangeManager().applyAccount(account);
                        }
                    });
                }
            });
        } else if(account.status == 16){
            alertDialogBuilder.setPositiveButton(resources.getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AbstractDialogPreference.dialog = null;
                    // Opened after the field is cleared; this confirmation dialog is never stored
                    // in the field.
                    showReconfigureDialog();
                }
            });
        }
    }

    private TextView createMessageView() {
        TextView textView = new TextView(activity);
        // Only top padding is set, which separates the message from the views above it.
        textView.setPadding(0, activity.getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, 0);
        return textView;
    }

    private void showPlayStoreSetupDialog(AlertDialog.Builder alertDialogBuilder) {

        // Outside AFW mode this method shows nothing.
        if (AfwUtils.isAfwMode(IdentityApplication.getInstance())) {
            // The checks run in order, and only the first unmet one shows its prompt: Play setup
            // first, then the mail client package, then a screen lock for certificate accounts.
            if (!AfwManager.getInstance().isGooglePlaySetupComplete()){

                alertDialogBuilder.setTitle(R.string.exchange_afw_playstore_setup_title);
                alertDialogBuilder.setMessage(activity.getString(R.string.exchange_afw_playstore_setup_message))
                        .setCancelable(false);
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AfwManager.getInstance().startGooglePlaySetup(activity);
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.setNegativeButton(activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.create().show();
            }
            //Check if gmail is installed
            else if (!GenericUtil.isPackageInstalled("com.google.android.gm")) {
                alertDialogBuilder.setTitle(R.string.exchange_afw_playstore_setup_title);
                alertDialogBuilder.setMessage(activity.getString(R.string.exchange_afw_exchange_client_setup_message))
                        .setCancelable(false);
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppsManager.openPlayStore(activity, "com.google.android.gm");
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.setNegativeButton(activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.create().show();
            }
            //Check if screen lock is not set for a certificate based account
            else if (account.exchangeType == ExchangeAccount.AuthMode.CERT.ordinal() &&
                    !AppLockUtils.isDeviceScreenLockSet() ) {
                alertDialogBuilder.setTitle(R.string.exchange_afw_playstore_setup_title);
                alertDialogBuilder.setMessage(activity.getString(R.string.exchange_afw_pki_exchange_client_missing_screen_lock))
                        .setCancelable(false);
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The passcode controller is looked up by key; if it is missing or
                                // of another type, the Yes button does nothing further.
                                AbstractPolicyController controller =  PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.passcode");
                                LogUtil.debug("ExchangeViewClickLsntr", "get common passcode profile controller :" + controller);
                                if(controller != null && controller instanceof PasscodePolicyController) {
                                    PasscodePolicyController passcodePolicyController = (PasscodePolicyController)controller;
                                    passcodePolicyController.enforcePasswordChange();
                                }
                            }
                        });

                alertDialogBuilder.setNegativeButton(activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.create().show();

            }
        }
    }

    /**
     * Asks for confirmation before reapplying an account. Continue sets status 2 and the tenant
     * name as title, then applies the account in the background.
     */
    private void showReconfigureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(activity.getString(R.string.exchange_profile_reconfigure_message)).setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.exchange_reconfigure_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        account.status = 2;
                        account.title = MdmSettings.getInstance(activity).tenantName;
                        TaskExecutor.getInstance().submit(new Runnable() {
                            @Override
                            @BackgroundTask
                            public void run() {
                                LogUtil.info("ExchangeViewClickLsntr", "Reconfiugre safe exchange account : " + account.email);
                                ExchangeManagerFactory.createExchangeManager().applyAccount(account);
                            }
                        });
                        // The dialog is dismissed after the task is queued; the apply runs on its
                        // own regardless.
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create().show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The null check keeps at most one main dialog open at a time.
        if (dialog == null) {
            showDialog();
        }
        // Returns false, so the click is reported as not handled.
        return false;
    }
}
