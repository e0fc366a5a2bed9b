package vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import app.policy6.SamsungAgentManager;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.vpn.VpnConfiguration;
import app.vpn.VpnProfileManager;
import asynctask.AbstractDialogPreference;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.mdm.samsung.R;

/**
 * Shows a VPN profile's server and user, and why it is not in use when it is not idle. On a
 * supported device such a profile can be configured again.
 */
public class VpnClickListener extends AbstractDialogPreference {
    private final VpnConfiguration profile;
    private final Context context;

    public VpnClickListener(VpnConfiguration profile, Context context) {
        this.profile = profile;
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (dialog == null) {
            StringBuilder message = new StringBuilder();
            message.append(profile.serverAddress != null ? profile.serverAddress : "");
            if (profile.userName != null && profile.userName.length() > 0) {
                message.append("\n").append(profile.userName);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(profile.displayName)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                            AbstractDialogPreference.dialog = null;
                        }
                    });
            // Same icon rules as the list: unsupported devices, then any state but idle.
            if (!SamsungAgentManager.getInstance().isSafeDevice()) {
                message.append("\n\n").append(context.getString(R.string.policy_not_supported_prompt));
            } else if (profile.vpnStatus != VpnConfiguration.VpnState.STATE_IDLE) {
                message.append("\n\n").append(context.getString(R.string.policy_device_fail_prompt));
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
                                        .getPolicy("com.telravio.profile.vpn.");
                                if (controller instanceof VpnProfileManager) {
                                    ((VpnProfileManager) controller).startConfigureAgent(profile);
                                }
                            }
                        });
                    }
                });
            }
            dialog = builder.setMessage(message.toString()).create();
            dialog.show();
        }
        return false;
    }
}
