/*
 * Fetches this device's Knox license keys from the identity API and caches them in the in-memory
 * adapter under this class's tag. It then activates or deactivates those keys through the Samsung
 * agent service. activateKnoxLicense and deactivateStoredLicenses each call fetchKlmsLicense first
 * and then read the cached ContentValues back. activateElmKnoxLicense only reads that cache, so it
 * relies on one of the other two having run before it. Failures are not thrown to callers; they go
 * out as local broadcasts on the klmsactivation action, carrying an error-message extra.
 */
package app.knox.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.api.IdentityApi;
import app.api.ApiProvider;

import app.device.model.KeyRecord;

import app.database.MemoryAdapter;

import app.knoxlicense.KnoxLicenseChecker;

import app.policy6.SamsungAgentManager;

import app.knox5.KnoxApiLevel;

import app.knox.aidl.AgentService;

import app.policy7.KlmsActivator;

import app.prefs.PrefUtils;

import app.di2.ComponentHolder;

import app.log.LogUtil;

import app.broadcast.LocalBroadcaster;

import identity.sdk.ValidationException;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;

public class KnoxLicenseHandlingModule
{
    /**
     * Application context taken at construction; used for the ELM activation call and its failure
     * string.
     */
    private Context context;

    public KnoxLicenseHandlingModule()
    {
        context = IdentityApplication.getInstance();
    }

    /**
     * Returns true only when an agent service is bound and its activateKnoxLicense call reports
     * success. A missing service gives false, and so does a RemoteException, which is also logged
     * as a warning.
     */
    private boolean activateKnoxLicenseInternal(String licenseKey)
    {
        boolean result = false;
        AgentService agentService = SamsungAgentManager.getInstance().getAgentService();

        if(agentService != null)
        {
            try
            {
                result = agentService.activateKnoxLicense(licenseKey);
            }
            catch(RemoteException e)
            {
                LogUtil.warnException(TAG, e);
            }
        }
        LogUtil.debug(TAG, "activateKnoxLicenseInternal result:" + result);
        return result;
    }

    /**
     * Downloads the device's license record and stores its key fields in the memory cache, or
     * broadcasts an error. It returns nothing, so callers learn the outcome only by reading the
     * cache afterwards.
     */
    private void fetchKlmsLicense()
    {
        IdentityApi api;
        LogUtil.info(TAG,"Getting klms key");
        boolean isNetworkError = false;
        String klmsKey = null;
        String oldLicenseKey = null;
        String errorMessage = null;
        Context context = IdentityApplication.getInstance();
        api = ApiProvider.getInstance(context);
        // Starts from the generic error so that any path that finds no KLMS key ends in a
        // broadcast; only a non-empty KLMS key below clears it.
        errorMessage = context.getString(R.string.klms_activation_generic_error_msg);
        try
        {

            // The device id from the current session is sent as the request's nonce.
            String nonce = ComponentHolder.getComponent().getSession().getDeviceId();

            KeyRecord klms = api.getLicenseKey(nonce, "KLMSLicenseKey");
            // When the record is not visible, nothing is stored and its suffix field becomes the
            // error text.
            if (klms.visible)
            {
                ContentValues licenseKey = new ContentValues();

                // Fields map to cache keys as follows: issuer is the KLMS key, audience its
                // checksum, key the ELM key and secret the ELM checksum. All four are stored only
                // when issuer is non-empty.
                if(!TextUtils.isEmpty(klms.issuer))
                {
                    licenseKey.put("KLMSLicenseChecksum", klms.audience);
                    LogUtil.debug(TAG, "klms checksum:" + klms.audience);
                    klmsKey = klms.issuer;
                    licenseKey.put("KLMSLicenseKey", klmsKey);
                    String elmKeyChecksum = klms.secret;
                    licenseKey.put("ELMLicenseChecksum", elmKeyChecksum);
                    LogUtil.debug(TAG, "elm checksum:" + elmKeyChecksum);
                    licenseKey.put("ELMLicenseKey", klms.key);
                }

                // subject and expiry hold a previous license and its checksum. They are stored
                // independently of the current KLMS key, so a later call can deactivate the old
                // one.
                if(!TextUtils.isEmpty(klms.subject))
                {
                    //old license available
                    oldLicenseKey =  klms.subject;
                    licenseKey.put("OldLicenseKeyChecksum", klms.expiry);
                    LogUtil.debug(TAG, "old klms checksum:" + klms.expiry);
                    licenseKey.put("OldLicenseKey", oldLicenseKey);
                }
                // If only an old license came back, the generic error is still broadcast even
                // though the old key gets cached.
                if(StringUtils.isNotEmpty(klmsKey))
                    errorMessage = null;
                // Nothing is written when neither block added a value.
                if(licenseKey.size()>0) {
                    MemoryAdapter.getInstance().insertData(TAG, licenseKey);
                }
            }
            else
            {
                LogUtil.debug(TAG, "errorMessage: " + klms.suffix);
                errorMessage =  klms.suffix;
            }
        }
        catch (ValidationException ve)
        {
            // Validation, unknown-host and SSL failures all map to the same network error string
            // and set the network flag.
            errorMessage = context.getResources().getString(R.string.network_error_get_konx_license_failed);
            isNetworkError = true;
            LogUtil.error(TAG, "IdentityHttpException: " + ve);
        }
        catch (UnknownHostException e)
        {
            errorMessage = context.getResources().getString(R.string.network_error_get_konx_license_failed);
            isNetworkError = true;
            LogUtil.error(TAG, "UnknownHostException: " + e);
        }
        catch (SSLException e)
        {
            errorMessage = context.getResources().getString(R.string.network_error_get_konx_license_failed);
            isNetworkError = true;
            LogUtil.error(TAG, "SSLException: " + e);
        }
        catch (Exception e)
        {
            // Any other exception supplies its own message; if that message is null, errorMessage
            // stays null and no broadcast is sent.
            errorMessage = e.getMessage();
            LogUtil.errorException(TAG, e);
        }

        // One broadcast covers every failure. KLMS_NETWORK_ERROR is added only for the three
        // network-type exceptions, so receivers can tell them apart.
        if(errorMessage != null)
        {
            LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
            Intent intent = new Intent("com.telravio.mdm.samsung.klmsactivation");
            intent.putExtra("Klms_ErrorMessage", errorMessage);
            if(isNetworkError)
            {
                intent.putExtra("KLMS_NETWORK_ERROR", true);
            }
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Activates the cached ELM key through KnoxLicenseChecker without fetching anything itself.
     * With an empty cache or no ELMLicenseKey entry, it goes straight to the failure broadcast.
     */
    public void activateElmKnoxLicense()
    {
        LogUtil.debug(TAG, "activateELMKnoxLicense called:");
        MemoryAdapter adapter = MemoryAdapter.getInstance();
        ContentValues licenseKey = adapter.getData(TAG);
        String elmLicenseKey = null;
        boolean elmActivated = false;
        if(licenseKey != null && licenseKey.containsKey("ELMLicenseKey"))
        {
            elmLicenseKey = licenseKey.getAsString("ELMLicenseKey");
            elmActivated = KnoxLicenseChecker.activateElmLicense(context, elmLicenseKey);
        }

        // Failure is reported under Elm_ErrorMessage on the same action the KLMS path uses, so one
        // receiver sees both.
        if(!elmActivated) {
            Intent intent = new Intent("com.telravio.mdm.samsung.klmsactivation");
            intent.putExtra("Elm_ErrorMessage", context.getResources().getString(R.string.elm_activation_failed));
            LocalBroadcaster.getInstance(IdentityApplication.getInstance()).sendBroadcast(intent);
        }
    }
    /**
     * Fetches fresh keys, then activates the KLMS key only when its checksum differs from the one
     * saved in preferences. When no current key was returned, it instead deactivates a cached old
     * key.
     */
    public void activateKnoxLicense()
    {
        LogUtil.debug(TAG, "activateKnoxLicense called");

        //get information about elm and klms keys
        fetchKlmsLicense();

        MemoryAdapter adapter = MemoryAdapter.getInstance();
        ContentValues licenseKey = adapter.getData(TAG);
        String klmsLicenseKey = null;
        String oldLicenseKey = null;
        if(licenseKey != null && licenseKey.size()>0){
            // Get the stored klms checksum from preference
            String currentKlmsKeyCheckSum = PrefUtils.getString2("pref_klms_checksum", "");

            if(licenseKey.containsKey("KLMSLicenseKey"))
            {
                klmsLicenseKey = licenseKey.getAsString("KLMSLicenseKey");

                String newlicenseKeyCheckSum = licenseKey.getAsString("KLMSLicenseChecksum");

                LogUtil.debug(TAG, "currentChecksum:" + currentKlmsKeyCheckSum);
                LogUtil.debug(TAG, "newlicenseKeyCheckSum:" + newlicenseKeyCheckSum);
                if(!StringUtils.equalsIgnoreCase(currentKlmsKeyCheckSum, newlicenseKeyCheckSum))
                {
                    // Both Knox-mode flags are cleared before the new key is sent to the agent.
                    KlmsActivator.setKnoxModeActivated(false);
                    KlmsActivator.setWasKnoxModeActivatedBefore(false);
                    activateKnoxLicenseInternal(klmsLicenseKey);
                }
            } else if(licenseKey.containsKey("OldLicenseKey")) {
                // This branch runs only when no KLMS key is cached, so this lookup yields null and
                // any non-null old key is deactivated.
                klmsLicenseKey = licenseKey.getAsString("KLMSLicenseKey");
                oldLicenseKey = licenseKey.getAsString("OldLicenseKey");
                if(oldLicenseKey != null && !StringUtils.equalsIgnoreCase(oldLicenseKey, klmsLicenseKey)) {
                    KlmsActivator.setKnoxModeActivated(false);
                    KlmsActivator.setWasKnoxModeActivatedBefore(false);
                    deactivateKnoxLicense(oldLicenseKey);
                }
            }

        }
    }

    /**
     * Fetches the keys again and deactivates both the current and the old KLMS key when they are
     * cached. It clears the Knox-mode flags first whenever the cache holds anything, even if only
     * ELM entries are present.
     */
    public void deactivateStoredLicenses()
    {
        fetchKlmsLicense();
        MemoryAdapter adapter = MemoryAdapter.getInstance();
        ContentValues licenseKeys = adapter.getData(TAG);
        if(licenseKeys != null && licenseKeys.size()>0){
            KlmsActivator.setKnoxModeActivated(false);
            KlmsActivator.setWasKnoxModeActivatedBefore(false);
            if(licenseKeys.containsKey("KLMSLicenseKey"))
            {
                String licenseKey = licenseKeys.getAsString("KLMSLicenseKey");
                deactivateKnoxLicense(licenseKey);
            }
            if(licenseKeys.containsKey("OldLicenseKey"))
            {
                String oldLicenseKey = licenseKeys.getAsString("OldLicenseKey");
                deactivateKnoxLicense(oldLicenseKey);
            }
        }
    }
    /**
     * Returns false without contacting the agent when KnoxApiLevel reports deactivation as
     * unsupported. It also returns false when no agent service is bound or the remote call throws.
     */
    public boolean deactivateKnoxLicense(String licenseKey)
    {
        LogUtil.debug(TAG, "deactivateKnoxLicense called:");
        boolean result = false;
        boolean isDeactivationSupported = KnoxApiLevel.isDeactivationSupported();
        LogUtil.info(TAG,"isDeactivationSupported:" + isDeactivationSupported);
        if(isDeactivationSupported)
        {
            AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
            if(agentService != null)
            {
                try
                {
                    result = agentService.deActivateKnoxLicense(licenseKey);
                } catch(RemoteException e)
                {
                    LogUtil.warnException(TAG, e);
                }
            }
        }
        return result;
    }

    /**
     * Used both as the log tag and as the memory-cache key, so every method here reads and writes
     * the same cached entry through it.
     */
    private static final String TAG = "KnoxLicenseHandlingModule";
}
