package com.telravio.agent.samsung.knox;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.knox.SeLinuxManagerHolder;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import identity.sdk.ServiceIdRegistry;

/**
 * Container work of the Knox 1 agent: once the container is set up (KnoxContainerEvents), after a
 * boot (OnBootReceiver) or when the SSO service is installed (PackageReceiver), the pending
 * container policies are applied through the current container controller.
 */
public class KnoxIntentService extends JobIntentService {
    private static final String TAG = "KnoxIntentService";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, KnoxIntentService.class, ServiceIdRegistry.serviceIds.get(TAG), intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        LogUtil.debug(getClass().getSimpleName(), "onHandleWork action: " + action);
        if ("com.telravio.directcontrol.knox2.SSO_SERVICE_INSTALLED".equals(action)) {
            // The command handlers read this flag before they set up SSO in the container.
            PrefUtils.setBoolean("pref_sso_service_setup", true);
        } else if (!"enterprise.container.setup.success".equals(action)
                && !"com.telravio.directcontrol.actions.ACTION_APPLY_PENDING_POLICIES".equals(action)) {
            LogUtil.warn(getClass().getSimpleName(), "unhandled action " + action);
            return;
        }
        int result = SeLinuxManagerHolder.getInstance().applyPendingPolicies();
        LogUtil.info(getClass().getSimpleName(), "pending policies applied: " + result);
    }
}
