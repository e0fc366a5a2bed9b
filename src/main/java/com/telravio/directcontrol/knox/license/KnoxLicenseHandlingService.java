/*
 * Queued background work for Knox license actions. onHandleWork drops the work unless the Knox
 * agent is ready, then dispatches on the action string to the KLMS or ELM result handlers or to
 * activate/deactivate requests on KnoxLicenseHandlingModule. A successful KLMS result chains into
 * ELM activation. A successful ELM result marks Knox mode active, starts attestation, reloads
 * policies, broadcasts a group policy update, deactivates a replaced license and saves the
 * checksum. Each result intent is rebroadcast locally under a new action before its error code is
 * checked.
 */
package com.telravio.directcontrol.knox.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import app.database.MemoryAdapter;
import app.knox.aidl.KnoxAgentService;
import app.knox.license.KnoxLicenseHandlingModule;
import app.log.LogUtil;
import policy2.PolicyManagerHolder;
import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;

import app.broadcast.LocalBroadcaster;

import identity.sdk.ServiceIdRegistry;

import knox.certificate.KnoxCertificateManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class KnoxLicenseHandlingService extends JobIntentService {
    private static final String TAG = KnoxLicenseHandlingService.class.getSimpleName();

    /**
     * Recreated on every onHandleWork call; handleKlmsActivation and deactivateOldLicense use it
     * and rely on that assignment having run first.
     */
    private KnoxLicenseHandlingModule licenseHandler;

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        licenseHandler = new KnoxLicenseHandlingModule();
        String action = intent.getAction();
        if (action != null) {
            LogUtil.info(TAG, "KnoxLicenseHandlingService action:" + action);
            SamsungAgentManager manager = SamsungAgentManager.getInstance();
            if (!manager.isKnoxAgentReady()) {
                LogUtil.info(TAG, "Not a knox device, skip processing");
                return;
            }
            // An action matching none of these cases does nothing.
            switch (action) {
                case "com.telravio.directcontrol.knoxlicense.activationresult":
                    handleKlmsActivation(intent);
                    break;
                case "com.telravio.directcontrol.elm.knoxlicense.activationresult":
                    handleElmActivation(intent);
                    break;
                case "com.telravio.directcontrol.activate.knoxlicense":
                    licenseHandler.activateKnoxLicense();
                    break;
                case "com.telravio.directcontrol.deactivate.knoxlicense":
                    licenseHandler.deactivateStoredLicenses();
                    break;
                case "com.telravio.directcontrol.activate.elm.knoxlicense":
                    licenseHandler.activateElmKnoxLicense();
                    break;
            }
        }
    }

    /**
     * Hands applyKnoxPolicies to a new single-thread executor so the ELM result handling continues
     * without waiting for policy loading.
     */
    private void applyKnoxPoliciesAsync() {
        LogUtil.debug(TAG, "applyKnoxPolicies-end");

        final KnoxLicenseHandlingService service = this;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                service.applyKnoxPolicies();

            }
        });
    }

    private void applyKnoxPolicies() {
        try {
            LogUtil.info(TAG, "applyKnoxPolicies");
            SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
            // A null service skips the status call but still loads the certificate policies. A
            // RemoteException from getStatus is logged and skips them.
            KnoxAgentService service = samsungAgentManager.getKnoxAgentService();
            if (service != null) {
                service.getStatus();
            }
            applyNonContainerKnoxPolicies();

        } catch (RemoteException e) {
            LogUtil.warnException(TAG, e);
        }
    }

    private void applyNonContainerKnoxPolicies() {
        LogUtil.debug(TAG, "applyNonContainerKnoxPolicies-->Begin");
        KnoxCertificateManager mgr = KnoxCertificateManager.getInstance();
        mgr.loadAllPolicies();
        LogUtil.debug(TAG, "applyNonContainerKnoxPolicies-->End");
    }

    /**
     * Enqueues the intent for onHandleWork under the job id registered for this class's simple
     * name.
     */
    public static void startService(Context context, Intent intent) {
        LogUtil.debug(TAG, "starting service");
        // The Integer from the map is unboxed, so a missing registry entry throws
        // NullPointerException.
        int sessionId = ServiceIdRegistry.serviceIds.get(TAG);
        enqueueWork(context, KnoxLicenseHandlingService.class, sessionId, intent);
    }

    /**
     * Deactivates the old key only if it is present, non-null and different from KLMSLicenseKey
     * ignoring case. For example, an old key of "abc" with a current key of "ABC" is kept active.
     */
    private void deactivateOldLicense(ContentValues content) {
        if (content != null && content.size() != 0) {
            if (content.containsKey("OldLicenseKey")) {
                String oldKey = content.getAsString("OldLicenseKey");
                String currentKey = content.getAsString("KLMSLicenseKey");
                if (oldKey != null && !StringUtils.equalsIgnoreCase(oldKey, currentKey)) {
                    this.licenseHandler.deactivateKnoxLicense(oldKey);
                }
            }
        }
    }

    private void handleElmActivation(Intent intent) {
        LogUtil.debug(TAG, "handleELMKnoxLinceseActivation");
        // Rewrites the action on the received intent itself, so local listeners get the same
        // extras, including the error code, under the MDM action.
        intent.setAction("com.telravio.mdm.samsung.elmknoxactivation");
        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
        localBroadcaster.sendBroadcast(intent);
        // A missing error code reads as -1 and is treated as failure, so only the rebroadcast
        // happens.
        int elmKnoxActivationErrorCode = intent.getIntExtra("Elm_ErrorCode", -1);
        if (elmKnoxActivationErrorCode == 0) {
            // The activation flags are set before startAttestation because its background task
            // checks KlmsActivator.isKnoxModeActivated and would otherwise do nothing.
            KlmsActivator.setKnoxModeActivated(true);
            KlmsActivator.setWasKnoxModeActivatedBefore(true);
            AttestationUtil.startAttestation();

            applyKnoxPoliciesAsync();

            PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.certificate.androidforwork.devicezso.").loadPolicies();

            Intent intent_klmsNonContainer = new Intent("ACTION_GROUP_POLICY_UPDATE");
            intent_klmsNonContainer.putExtra("content type", 3);
            LocalBroadcaster.getInstance(this).sendBroadcast(intent_klmsNonContainer);

            // Uses the license data cached under "KnoxLicenseHandlingModule"; without it, no old
            // license is deactivated and no checksum is saved.
            ContentValues contentvalues = MemoryAdapter.getInstance().getData("KnoxLicenseHandlingModule");
            if (contentvalues != null) {
                deactivateOldLicense(contentvalues);
                String klmLicenseChecksum = contentvalues.getAsString("KLMSLicenseChecksum");
                PrefUtils.setString("pref_klms_checksum", klmLicenseChecksum);
            }
        }
    }

    private void handleKlmsActivation(Intent intent) {
        intent.setAction("com.telravio.mdm.samsung.klmsactivation");
        LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
        localBroadcaster.sendBroadcast(intent);
        int klmsKnoxActivationErrorCode = intent.getIntExtra("Klms_ErrorCode", -1);
        // Only a successful KLMS result moves on to ELM activation; any other code stops after the
        // rebroadcast.
        if (klmsKnoxActivationErrorCode == 0) {
            LogUtil.debug(TAG, "handleKLMSActivation-initiate elm knox activation");
            this.licenseHandler.activateElmKnoxLicense();
        }
    }
}
