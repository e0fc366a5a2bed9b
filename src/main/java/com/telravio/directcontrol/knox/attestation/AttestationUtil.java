/*
 * Drives Knox attestation and keeps its outcome as an AttestationResult ordinal in the
 * "ATTESTATION_RESULT" preference. startAttestation fetches a nonce from the cloud on a background
 * task and asks SamsungAgentManager to attest. The outcome comes back later through
 * AttestationReceiver, which calls verifyBlob or setAttestationNotSupported. verifyBlob checks the
 * blob's nonce against the saved one, sends the blob to the cloud and stores the verdict.
 * getDeviceAttestationState and isAttestationCheckRequired only read preferences.
 */
package com.telravio.directcontrol.knox.attestation;

import android.util.Base64;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.BookRecord;
import app.device.model.EventRecord;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import blob.AttestationBlob;

import com.telravio.directcontrol.IdentityApplication;

import identity.sdk.ValidationException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public final class AttestationUtil {
    private static final String TAG = "AttestationUtil";
    /**
     * Ordinals are persisted, so the order of constants matters. verifyBlob also matches the
     * cloud's summary text against these constant names exactly.
     */
    public enum AttestationResult{
        Unknown,
        Passed,
        NotSupported,
        FailedAttestationServer,
        FailedSeverConnection
    }

    static String getNonce(){
        return getCloudNonce();
    }

    //Get a nonce from cloud
    private static String getCloudNonce(){
        // Makes a blocking network call, so it must run off the main thread; startAttestation
        // calls it from a background task.
        LogUtil.debug(TAG, "getCloudNonce begin");
        IdentityApi api = ApiProvider.getInstance(IdentityApplication.getInstance());
        String nonce = "";
        try {
            EventRecord rec = api.createCloudNonce(ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
            // A record that is not visible, or any caught exception, leaves the nonce as "", which
            // callers treat as failure.
            if (rec.visible) {
                nonce = rec.detail;
            }
        } catch (ValidationException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.error(TAG, e.getMessage());
        } catch (JSONException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "getCloudNonce end");
        return nonce;
    }

    /**
     * Returns the stored ordinal, or Unknown's ordinal (0) if no attestation outcome was ever
     * written.
     */
    public static int getDeviceAttestationState(){
        LogUtil.debug(TAG, "getDeviceAttestationState begin");
        int result = PrefUtils.getInt("ATTESTATION_RESULT",AttestationUtil.AttestationResult.Unknown.ordinal());
        LogUtil.debug(TAG, "getDeviceAttestationState "+ result);
        return result;
    }

    public static boolean isAttestationCheckRequired(){
        LogUtil.debug(TAG, "isAttestationCheckRequired begin");
        // Defaults to false when the flag has never been set.
        boolean result = PrefUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP",false);
        LogUtil.debug(TAG, "isAttestationCheckRequired "+ result);
        return result;
    }

    //sends that attestation is not supported in this device to cloud
    static void setAttestationNotSupported(){
        LogUtil.debug(TAG, "setAttestationNotSupported begin");
        // Returns at once, because the cloud update runs later on the executor. Failures there are
        // only logged and never change "ATTESTATION_RESULT", which the receiver has already set to
        // NotSupported.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                LogUtil.debug(TAG,"setAttestationNotSupported execution begin");
                LogUtil.debug(TAG,"Send blob to cloud");
                IdentityApi api = ApiProvider.getInstance(IdentityApplication.getInstance());
                try {
                    if(api.setDisabledAttestationState(ComponentHolder.getComponent().getDeviceInfo().getDeviceId())) {
                        LogUtil.info(TAG, "cloud has been updated with attestation not supported result");
                    }
                } catch (ValidationException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (IOException e) {
                    LogUtil.error(TAG, e.getMessage());
                } catch (JSONException e) {
                    LogUtil.error(TAG, e.getMessage());
                }
                LogUtil.debug(TAG,"setAttestationNotSupported execution end");
            }
        });
        LogUtil.debug(TAG, "setAttestationNotSupported end");
    }

    //start attestation
    public static void startAttestation(){
        LogUtil.info(TAG,"startAttestation begin");
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                SamsungAgentManager manager = SamsungAgentManager.getInstance();
                boolean isActivatedAsKnoxDevice = KlmsActivator.isKnoxModeActivated();
                // Attestation starts only when Knox is supported and KLMS activation has been
                // recorded; otherwise nothing is written and the previous state stays.
                if(manager.isKnoxSupported() && isActivatedAsKnoxDevice) {
                    String nonce = getNonce();
                    if(StringUtils.isEmpty(nonce)){
                        LogUtil.info(TAG, "no nonce obtained from cloud cannot continue attestation");
                        // An empty nonce means the cloud could not be reached, so the failure is
                        // recorded and no attestation is requested.
                        PrefUtils.setInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
                        return;
                    }
                    // The platform reports the outcome asynchronously through the
                    // KNOX_ATTESTATION_RESULT broadcast handled by AttestationReceiver.
                    manager.initiateAttestation(nonce);
                }
            }
        });
    }

    //verifies attestation blob with cloud
    static void verifyBlob(final byte blob[], final String nonce){
        LogUtil.info(TAG,"verifyBlob begin");
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                AttestationBlob result = new AttestationBlob(blob);
                //If the blob's nonce differs from the saved nonce, discard it
                String nonceHex = result.getNonce();
                // The comparison ignores case, so the hex strings "AB12" and "ab12" match. A
                // mismatch returns without touching the preference, which leaves the earlier state
                // in place.
                if(!StringUtils.equalsIgnoreCase(nonceHex, nonce)){
                    LogUtil.warn(TAG, "nonce in Blob Data is not same as nonce saved skip");
                    return;
                }

                LogUtil.info(TAG,"Send blob to cloud");
                IdentityApi api = ApiProvider.getInstance(IdentityApplication.getInstance());
                try {
                    // Sends the device id, the nonce and the Base64 blob. Base64.DEFAULT inserts
                    // line breaks into the encoded text.
                    BookRecord rec = api.fetchAuthToken(ComponentHolder.getComponent().getDeviceInfo().getDeviceId(),
                            nonce, new String(Base64.encode(blob, Base64.DEFAULT)));
                    LogUtil.info(TAG, "verifyBlob status "+ rec.visible);
                    if(rec.visible){
                        // rec.summary must equal a constant name such as "Passed" for the verdict
                        // to be stored as that ordinal.
                        AttestationUtil.AttestationResult verdict = AttestationUtil.AttestationResult.valueOf(rec.summary);
                        if (verdict != null) {
                            PrefUtils.setInt("ATTESTATION_RESULT", verdict.ordinal());
                        }
                    }else{
                        PrefUtils.setInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
                    }

                } catch (ValidationException e) {
                    // Every failure path maps to FailedSeverConnection; only this branch skips
                    // logging the message.
                    PrefUtils.setInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
                }
                catch (IOException e) {
                    LogUtil.error(TAG, e.getMessage());
                    PrefUtils.setInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
                } catch (JSONException e) {
                    LogUtil.error(TAG, e.getMessage());
                    PrefUtils.setInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
                }
                LogUtil.info(TAG,"Updating preference with verdict obtained");
            }
        });
    }
}
