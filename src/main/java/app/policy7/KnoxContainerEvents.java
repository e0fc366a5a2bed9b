/*
 * Keeps the "KnoxContainerOwned" and "KnoxContainerExisted" preferences in line with what the Knox
 * agent service reports, and runs follow-up work when the container changes. onContainerDeleted
 * refreshes those flags through updateContainerState. It then resets Knox status, resyncs USB
 * debugging, broadcasts a group-policy update and refreshes app and credential-storage state.
 * updateContainerState calls notifyContainerCreated only when a flag changed and both flags are
 * now true; that call starts container setup and reloads related policies. Both public methods are
 * synchronized on the class, so these updates never interleave.
 */
package app.policy7;

import android.content.Intent;
import android.os.RemoteException;

import app.appmanager.AppsManager;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy3.RestrictionSafePolicyController;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.agent.samsung.knox.Knox2IntentService;
import com.telravio.agent.samsung.knox.KnoxIntentService;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.ResetUtils;
import com.telravio.directcontrol.appstore.DownloadService;

import knox.containercert.KnoxContainerCertificateManager;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

public class KnoxContainerEvents {
    private static final String LOG_TAG = "b";

    public synchronized static void onContainerDeleted(IdentityApplication context) {
        LogUtil.info(LOG_TAG, "onContainerDeleted");
        // This call already runs under the class lock; Java monitors are reentrant, so the nested
        // synchronized call proceeds.
        updateContainerState(context);
        ResetUtils.resetKnoxStatus();

        // Resync USB debugging through the restriction policy
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions.safe");
        if ( controller instanceof RestrictionSafePolicyController ) {
            ((RestrictionSafePolicyController) controller).syncUsbDebugging();
        }

        LocalBroadcaster.getInstance(context).sendBroadcast(new Intent("ACTION_GROUP_POLICY_UPDATE").putExtra("content type", 3));
        AppsManager.getInstance(context).refreshAllStatuses();
        KnoxContainerCertificateManager.getInstance().resetCredentialStorageStatus();
    }

    public synchronized static void updateContainerState(IdentityApplication context) {
        final KnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
        // With no bound service, the saved flags are left as they are.
        if (knoxService == null) {
            LogUtil.warn(LOG_TAG, "Unable to bind knox agent service.");
            return;
        }
        try {
            boolean ownContainerSaved = PrefUtils.getBoolean("KnoxContainerOwned", false);
            boolean containerExistSaved = PrefUtils.getBoolean("KnoxContainerExisted", false);
            LogUtil.info(LOG_TAG, "ownContainerSaved " + ownContainerSaved + " containerExistSaved: " + containerExistSaved);
            boolean hasOwnContainer = knoxService.isBluetoothEnabled();
            boolean doesContainerExist = knoxService.isDeviceSecure();
            LogUtil.info(LOG_TAG, "hasOwnContainer " + hasOwnContainer + " doesContainerExist: " + doesContainerExist);
            // Setup runs only on a transition. Saved (false,false) with live (true,true) saves
            // both flags and notifies, and a later call seeing the same live values does nothing.
            // Saved (true,true) with live (true,false) only saves.
            if (ownContainerSaved != hasOwnContainer || containerExistSaved != doesContainerExist) {
                PrefUtils.setBoolean("KnoxContainerOwned", hasOwnContainer);
                PrefUtils.setBoolean("KnoxContainerExisted", doesContainerExist);
                if (hasOwnContainer && doesContainerExist)
                    notifyContainerCreated(context);
            }
        } catch (RemoteException e) {
            // Both agent calls come before any flag is written, so if either one throws, the saved
            // state stays unchanged.
            LogUtil.errorWithCause(LOG_TAG, "onContainerCreated", e);
        }
    }

    private static void notifyContainerCreated(IdentityApplication context) {
        LogUtil.debug(LOG_TAG, "onContainerCreated");
        Intent intent;
        // The same setup action goes to Knox2IntentService when the API level is at least 11, and
        // to KnoxIntentService otherwise.
        if (KnoxApiLevel.isApiLevelAtLeast11()) {
            intent = new Intent(context, Knox2IntentService.class);
            intent.setAction("enterprise.container.setup.success");
            Knox2IntentService.enqueueWork(context, intent);
        } else {
            intent = new Intent(context, KnoxIntentService.class);
            intent.setAction("enterprise.container.setup.success");
            KnoxIntentService.enqueueWork(context, intent);
        }
        DownloadService.startInstallRecommended(context);
        AppLockUtils.installVpnAppsIntoContainer();
        // As on deletion, USB debugging is resynced, but only when the restrictions controller is
        // a RestrictionSafePolicyController.
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions.safe");
        if (controller instanceof RestrictionSafePolicyController) {
            ((RestrictionSafePolicyController) controller).syncUsbDebugging();
        }

        // Reload the device certificate policy
        PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.certificate.androidforwork.devicezso.").loadPolicies();
    }
}
