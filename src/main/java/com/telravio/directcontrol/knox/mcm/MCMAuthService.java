/*
 * Bound service that hands clients an McmAuthService stub. Its getters return values from
 * preferences, MDM settings or the device UDID rather than what their names suggest:
 * getSessionToken gives the pod URL, getUserName gives the UDID, getLastSyncTime gives
 * "MCM_ENROLLMENT_SESSION_ID" and getAuthMessage gives "LI_USERNAME". getCertificate is the only
 * call that builds data, producing keystore bytes from the local keystore or from the cloud.
 */
package com.telravio.directcontrol.knox.mcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.mcm.McmAuthService;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import app.security.DeviceUtils;
import app.security.KeyStoreHelper;
import app.util.IOUtils;

import com.telravio.directcontrol.IdentityApplication;

import identity.sdk.IdentityClientImpl;
import identity.sdk.ValidationException;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import keystore.KeyStoreManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.Arrays;

public class MCMAuthService extends Service {
    private final static String TAG = "MCMAuthService";

    /**
     * One stub instance is created per service and returned by every onBind.
     */
    private final McmAuthService.McmAuthServiceStub binder = new McmAuthService.McmAuthServiceStub() {
        @Override
        public long getLastSyncTime() throws RemoteException {
            // Returns -1 when the value was never stored.
            return PrefUtils.getLong("MCM_ENROLLMENT_SESSION_ID", -1L);
        }

        @Override
        public String getSessionToken() throws RemoteException {
            return MdmSettings.getInstance(getApplicationContext()).podUrl;
        }

        @Override
        public String getUserName() throws RemoteException {
            return DeviceUtils.getDeviceUdid(MCMAuthService.this);
        }

        // If a local user certificate exists and the stored password equals DEFAULT_PASSWORD, the
        // file is returned as-is, or null when the file is missing. A different stored password is
        // re-exported under DEFAULT_PASSWORD. Without a local certificate, the cloud copy is
        // decoded with PASSPHRASE and re-serialized with DEFAULT_PASSWORD.
        @Override
        public byte[] getCertificate() throws RemoteException {
            LogUtil.info(TAG,"getUserCert called");
            IdentityApplication app = IdentityApplication.getInstance();
            boolean useLocalKeystore = KeyStoreHelper.hasUserCertificate(app);
            char storedPassword[] = KeyStoreHelper.getStoredPassword(app);
            byte[] cert = null;
            if(useLocalKeystore) {
                LogUtil.info(TAG, "Local keystore used, provide request cert");
                char[] pwd = KeyStoreManager.DEFAULT_PASSWORD;
                // Compares array contents, not references, so equal passwords held in separate
                // arrays still count as equal.
                if (Arrays.areEqual(storedPassword, pwd)) {
                    LogUtil.debug(TAG, "Use original certificate file");
                    File certificate = getFileStreamPath("userCertificate.key");
                    if(certificate.exists()){
                        cert = IOUtils.readFileToBytes(certificate);
                    }
                } else {
                    LogUtil.debug(TAG, "Generate cert with new password");
                    cert = KeyStoreHelper.exportKeyStoreBytes(app, "userCertificate.key", storedPassword, pwd);
                }
            } else {
                LogUtil.info(TAG, "System keystore in use, request cloud for user cert");
                IdentityApi api = ApiProvider.getInstance(app);
                try {
                    // This is a blocking network request on the binder thread that handles the
                    // call.
                    JSONObject object = api.getClientUserCert(ComponentHolder.getComponent().getDeviceInfo().getDeviceId());
                    boolean status = object.optBoolean("Status", false);
                    String json = object.optString("Data", "");
                    // A false Status or empty Data leaves cert null without any error being
                    // logged.
                    if(status && StringUtils.isNotEmpty(json)){
                        LogUtil.debug(TAG, "Cert received from cloud.");
                        //Rebuild the keystore with the default password and convert it to byte[]
                        cert = KeyStoreHelper.serializeKeyStore(KeyStoreHelper.loadKeyStoreFromBase64(json, IdentityClientImpl.PASSPHRASE), KeyStoreManager.DEFAULT_PASSWORD);
                    }
                } catch (ValidationException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (JSONException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (IOException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (CertificateException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (KeyStoreException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                } catch (NoSuchProviderException e) {
                    LogUtil.errorWithCause(TAG, "Unable to fetch User certs", e);
                }
            }
            return cert;
        }

        @Override
        public String getAuthMessage() throws RemoteException {
            // Returns "" when no value is stored.
            return PrefUtils.getString("LI_USERNAME", "");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind, action=" + intent.getAction());
        return binder;
    }
}
