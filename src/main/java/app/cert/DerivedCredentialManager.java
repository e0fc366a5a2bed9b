/*
 * Manages derived-credential certificates on the device: it creates key pairs, gets them certified
 * through the cloud API, keeps keys and certs in a keystore with a row per cert in the
 * dc_cert_auth_info table, and lets a user pick a cert for authentication. Enrollment goes through
 * generateCsr or submitPublicKeyAndSign. Each one stores a new key pair under the request id plus
 * a fixed suffix, behind a placeholder self-signed cert, sends material to the cloud, and records
 * the request id in a JSON map of pending ids kept in preferences. syncCerts compares cloud
 * metadata with local rows and, on mismatch, calls syncCertsWithCloud. That method fetches full
 * records, provisions new ones through provisionCert and deletes rows the cloud no longer lists.
 * Pending ids absent from the cloud list are then purged from both keystore and preferences.
 * handleAction checks login and isEnabled before passing an action to a background service.
 */
package app.cert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import com.telravio.mdm.samsung.R;

import app.device.model.BaseRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.x509.X509V3CertificateGenerator;

import app.database.DBAdapter;
import app.api.ApiProvider;
import app.api.IdentityApi;
import device.info.DeviceInfo;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.policy6.IdentityNotificationManager;
import app.policy6.UnenrollmentService;
import app.prefs.PrefUtils;
import app.task2.TaskExecutor;
import app.task2.UiTask;
import app.util.AppLockUtils;
import identity.sdk.SdkConstants;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;
import keystore.KeyStoreManager;
import keystore.KeyStoreManagerFactory;

/**
 * Singleton reached through getInstance; the constructor captures the application context, the
 * derived-credential keystore manager and device info once, and every later call reuses them.
 */
public class DerivedCredentialManager {

    private static final String TAG = "DerivedCredentialManager";
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static DerivedCredentialManager instance;
    /**
     * Read once when the class loads; isEnabled compares it against Build.VERSION_CODES.M (API
     * 23).
     */
    private static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Joined after a request id to form the keystore alias of a pending key pair, so request id
     * "r1" gives alias "r1_DCCertAuth". Storing, removal after a failed submission and
     * stale-request cleanup all build the alias with this same join.
     */
    private static final String DC_CERT_ALIAS_SUFFIX = "_DCCertAuth";
    private Context context;
    private KeyStoreManager keyStore;
    private DeviceInfo deviceInfo;

    /**
     * Translates server key algorithm names into JCA names before KeyPairGenerator.getInstance;
     * only "ECC" is rewritten to "EC", and any other name passes through unchanged.
     */
    private static final HashMap<String, String> keyAlgorithmAliases = new HashMap<String, String>() {{
        put("ECC", "EC");
    }};

    /**
     * Picks the placeholder cert's signature algorithm by key algorithm; a key algorithm missing
     * here falls back to SHA256withRSA in storeSelfSignedCert.
     */
    private static final HashMap<String, String> signatureAlgorithms = new HashMap<String, String>() {{
        put("RSA", "SHA256withRSA");
        put("EC", "SHA256withECDSA");
    }};

    private DerivedCredentialManager() {
        context = IdentityApplication.getInstance();
        keyStore = KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.Derived_Credential);
        deviceInfo = ComponentHolder.getComponent().getDeviceInfo();
    }

    /**
     * Used when the cloud reports no certs at all. For each stored row it removes the keystore
     * entry by the row's alias, then the database row by thumbprint, so three stored certs can
     * produce up to three revoked messages.
     */
    private void deleteAllCerts() {
        List<CertAuthInfo> storedCerts = getStoredCerts();
        for (CertAuthInfo storedCert : storedCerts) {
            LogUtil.info(TAG, "deleteAllCerts flow called:"+storedCert.getThumbprint());
            keyStore.removeCert(storedCert.getAlias());
            deleteCert(storedCert.getThumbprint());
        }
    }

    /**
     * Deletes rows matching the thumbprint exactly. The revoked message appears only when at least
     * one row was removed, so an unknown thumbprint ends with just the log line.
     */
    private void deleteCert(String thumbPrint) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        String[] whereargs = {
                thumbPrint };
        LogUtil.debug(TAG, "where" + "dc_cert_thumbprint" + "=?" + "whereArgs" + whereargs);
        int result = dbAdapter.deleteRows("dc_cert_auth_info", "dc_cert_thumbprint" + "=?", whereargs);
        if (result > 0) {
            showMessage(context.getString(R.string.derived_credentials_revoked_display_message));
        }
        LogUtil.info(TAG, "Cert "+ thumbPrint+" deleted result:" + result);
    }

    /**
     * Show message using toast if app is in foreground, else as a notification
     */
    private void showMessage(final String message) {
        // Shows a toast when the app is in the foreground and a notification otherwise. The toast
        // is posted through the task executor with its run method marked UiTask instead of being
        // shown inline.
        boolean isInForeground = AppLockUtils.isInForeground();
        LogUtil.info(TAG, "DC config message:" + message + " app in foreground:" + isInForeground);
        if (isInForeground) {
            TaskExecutor.getInstance().submitWithContext(context, new Runnable() {
                @Override
                @UiTask
                public void run() {
                    // The anonymous Runnable reaches the manager's context through the static
                    // getContext helper.
                    Toast.makeText(getContext(DerivedCredentialManager.this), message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            IdentityNotificationManager.getInstance().showDerivedCredentialNotification(message);
        }
    }

    /**
     * Builds a PKCS#10 request from the public key's encoded SubjectPublicKeyInfo and the subject
     * string parsed as an X.500 name, e.g. "CN=device1". It signs with the pair's private key
     * using the given algorithm and the provider named by SdkConstants.tag. A subject that
     * X500Name cannot parse throws an unchecked exception to the caller.
     */
    public static PKCS10CertificationRequest createCsr(KeyPair keyPair, String subject, String signatureAlgorithm)
            throws OperatorCreationException {
        SubjectPublicKeyInfo subPubKeyInfo =
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        X500Name x500Name = new X500Name(subject);

        PKCS10CertificationRequestBuilder csrReqBuilder =
                new PKCS10CertificationRequestBuilder(x500Name, subPubKeyInfo);
        JcaContentSignerBuilder jcaSignerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
        jcaSignerBuilder.setProvider(SdkConstants.tag);
        ContentSigner signer = jcaSignerBuilder.build(keyPair.getPrivate());
        return csrReqBuilder.build(signer);
    }

    /**
     * Get list of cert associated with cert auth information
     *
     * @return List
     */
    private List<CertAuthInfo> getStoredCerts() {
        // Returns every row of dc_cert_auth_info whatever its status, so failed (status 3) rows
        // are included. A null cursor or an empty table yields an empty list, and the cursor is
        // closed before returning.
        List<CertAuthInfo> certs = new ArrayList<CertAuthInfo>();
        DBAdapter dbAdapter = DBAdapter.getInstance();
        Cursor cursor = dbAdapter.queryCursor("dc_cert_auth_info", null, null, null, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    certs.add(new CertAuthInfo(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return certs;
    }

    /**
     * Returns null when the call fails or throws and a list, possibly empty, when it succeeds.
     * syncCertsWithCloud relies on that difference to abort on null instead of treating a failure
     * as "cloud has no certs".
     */
    private List<CertAuthInfo> fetchCertsFromCloud(Context cx) {
        IdentityApi api = ApiProvider.getInstance(cx);
        BaseRecord baseRecord;
        List<CertAuthInfo> dcCerts = null;
        try {
            baseRecord = api.getDerivedCredentials(deviceInfo.getDeviceId());
            // visible is the success flag, and result holds the JSON array of cert records.
            if (baseRecord.visible) {
                dcCerts = new ArrayList<CertAuthInfo>();
                // A successful call with an empty result string yields an empty list, and
                // syncCertsWithCloud then removes every local cert.
                if (StringUtils.isNotEmpty(baseRecord.result)) {
                    JSONArray cArray = new JSONArray(baseRecord.result);
                    for (int i = 0; i < cArray.length(); i++) {
                        JSONObject entry = cArray.getJSONObject(i);
                        CertAuthInfo info = new CertAuthInfo(entry);
                        // Entries with a blank thumbprint are skipped; syncCerts uses the same
                        // test to treat such entries as pending requests instead of issued certs.
                        if (StringUtils.isNotBlank(info.getThumbprint())) {
                            dcCerts.add(info);
                        }
                    }
                }
            } else {
                LogUtil.warn(TAG, "Rest call to fetch DC certs failed:" + baseRecord.suffix);
            }

        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "Unable to fetch DC certs", e);
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Unable to fetch DC certs", e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "Unable to fetch DC certs", e);
        }
        return dcCerts;
    }

    public static DerivedCredentialManager getInstance() {
        // Lazy creation; the first caller pays for looking up the keystore manager and device
        // info.
        if (null == instance) {
            instance = new DerivedCredentialManager();
        }
        return instance;
    }

    /**
     * Keys of the requests object are pending request ids; any id not in onlyRequestids loses its
     * keystore alias and its map entry. Example: map {"a":"","b":""} with onlyRequestids {"b"}
     * removes alias "a_DCCertAuth" and saves {"b":""}. An empty map writes nothing, and an empty
     * set clears every pending id.
     */
    private void removeStalePendingRequests(JSONObject requests, HashSet<String> onlyRequestids) {
        if (requests.length() > 0) {
            Iterator<String> keys = requests.keys();
            while (keys.hasNext()) {
                String requestId = keys.next();
                if (!onlyRequestids.contains(requestId)) {
                    LogUtil.info(TAG, "Delete Pending request id from key store:" + requestId);
                    // Gets a keystore manager from the factory rather than using the keyStore
                    // field.
                    KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.Derived_Credential).
                            removeCert(StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX}));
                    // Removing through the key iterator drops the entry from the JSONObject
                    // itself, so the toString below saves the shrunk map.
                    keys.remove();
                }
            }
            PrefUtils.setString("pref_dc_inprogress_request_ids", requests.toString());
        }
    }

    /**
     * Provisions one cert issued by the cloud. It first drops its request id from the pending map,
     * because the request has been fulfilled; if that map cannot be parsed, the preference is
     * reset to empty and provisioning continues. It then pairs the issued cert with the private
     * key already stored under the record's alias and saves the record.
     */
    private void provisionCert(CertAuthInfo certAuthInfo) {
        String keysAndCerts = StringUtils.EMPTY;
        try {
            try {
                keysAndCerts = PrefUtils.getString("pref_dc_inprogress_request_ids", "");
                JSONObject existingKeysListObj;
                if (StringUtils.isNotBlank(keysAndCerts)) {
                    existingKeysListObj = new JSONObject(keysAndCerts);
                } else {
                    existingKeysListObj = new JSONObject();
                }
                if (existingKeysListObj.has(certAuthInfo.getRequestId())) {
                    //Removing KeyId entry from local shared pref
                    existingKeysListObj.remove(certAuthInfo.getRequestId());
                    PrefUtils.setString("pref_dc_inprogress_request_ids", existingKeysListObj.toString());
                }
            } catch (JSONException e) {
                LogUtil.errorWithCause(TAG, "Parsing json pending request failed::" + keysAndCerts, e);
                //setting the pending request ids to empty in case parsing fails
                PrefUtils.setString("pref_dc_inprogress_request_ids", "");
            }

            // ready to add the private key and certificate
            PrivateKey privateKey = keyStore.getPrivateKey(certAuthInfo.getAlias(), null);
            if (null == privateKey) {
                LogUtil.error(TAG, "Cannot find private key in store for request id or alias:" + certAuthInfo.getRequestId() + " " + certAuthInfo.getAlias());
                return;
            }

            // certData is Base64 of a DER cert; undecodable cert bytes make generateCertificate
            // throw CertificateException, which is caught below, leaving no row saved.
            byte[] derCert = Base64.decode(certAuthInfo.getCertData(), Base64.DEFAULT);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derCert));

            if (null != cert) {
                certAuthInfo.setNotBefore(cert.getNotBefore());
                certAuthInfo.setNotAfter(cert.getNotAfter());
            }

            // The private key is stored again under the same alias, now with the issued cert as
            // its only chain element.
            boolean certStoredInKeyStoreManager = keyStore.storeCertAndKey(certAuthInfo.getAlias(), privateKey, new Certificate[]{cert});
            // status 1 is active, 3 is failed
            certAuthInfo.status = certStoredInKeyStoreManager ? 1 : 3;
            // The row is saved even when the keystore store failed, with status 3.
            // queryActiveCerts then leaves it out, and syncCertsWithCloud treats it as unmatched
            // and provisions it again.
            long rId = saveCertInfo(certAuthInfo);

            // insertWithConflict gives -1 on failure, so the provisioned message appears only for
            // an active cert whose row was written.
            if (certAuthInfo.status == 1 && rId > -1) {
                showMessage(context.getString(R.string.derived_credentials_provisioned_display_message));
            }

        } catch (CertificateException e) {
            LogUtil.errorWithCause(TAG, "Error occurred while retrieving private key or cert ", e);
        }
    }

    /**
     * save Cert Auth Info in database
     */
    private long saveCertInfo(CertAuthInfo certAuthInfo) {
        // CONFLICT_REPLACE makes an insert that conflicts with an existing row replace it instead
        // of failing, which lets provisionCert rewrite a row that earlier failed with status 3.
        DBAdapter dbAdapter = DBAdapter.getInstance();
        long rowId = dbAdapter.insertWithConflict("dc_cert_auth_info", certAuthInfo.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        LogUtil.info(TAG, "Stored cert info:" + rowId);
        return rowId;
    }


    /**
     * Store the generated key pair with cert(expired cert) so that the peer app get the alias. This is required as we are keeping the pvt key in keystore.
     */
    private boolean storeSelfSignedCert(String requestId, KeyPair newKeyPair, String keyAlgorithm)
            throws NoSuchProviderException, NoSuchAlgorithmException, SignatureException,
            InvalidKeyException, CertificateEncodingException {
        // Builds a placeholder X.509 v3 cert for a new key pair: serial from the current millis,
        // issuer "cn=fake cert", subject "dc=name", signed with the pair's own private key through
        // the "BC" provider. Not-before is one day back (1000*60*60*24 = 86,400,000 ms).
        X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
        X500Principal dnName = new X500Principal("cn=fake cert");
        v3CertGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        X509Name xName = new X509Name("dc=name");
        v3CertGen.setSubjectDN(xName);
        v3CertGen.setIssuerDN(dnName); // use the same
        // yesterday
        v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24));
        v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + -1352509440L));
        v3CertGen.setPublicKey(newKeyPair.getPublic());
        // Example: key algorithm "EC" gives SHA256withECDSA and "RSA" gives SHA256withRSA; any
        // other name also gets SHA256withRSA.
        String tmpSignatureAlgorithm = signatureAlgorithms.containsKey(keyAlgorithm) ? signatureAlgorithms.get(keyAlgorithm) : "SHA256withRSA";
        v3CertGen.setSignatureAlgorithm(tmpSignatureAlgorithm);
        X509Certificate newCert = v3CertGen.generate(newKeyPair.getPrivate(), "BC");


        // Both enrollment paths abort when this returns false, so nothing is sent to the cloud for
        // a key that could not be stored.
        boolean storedInKeyStore = keyStore.storeCertAndKey(requestId, newKeyPair.getPrivate(), new Certificate[]{newCert});
        //An imp usecase for storing self signed cert is for peer app to get the alias of cert.
        // As we are keeping the pvt key in keystore we need to store a public cert against alias.
        LogUtil.info(TAG, "Generated key pair stored:" + storedInKeyStore + " requestId:" + requestId);
        return storedInKeyStore;
    }

    /*
    *
    * Sync the local derived credential certs with the cert metadata received from cloud.
     */
    public void syncCerts(JSONArray cec) {
        // Cloud metadata entries with a thumbprint count as issued certs. Entries without one
        // count as pending requests, and their RequestId goes into onlyRequestids; an absent
        // RequestId adds "". Both sets start empty and are filled in the loop below.
        try {
            String keysAndCerts = PrefUtils.getString("pref_dc_inprogress_request_ids", "");
            JSONObject existingKeysListObj;
            if (StringUtils.isNotBlank(keysAndCerts)) {
                existingKeysListObj = new JSONObject(keysAndCerts);
            } else {
                existingKeysListObj = new JSONObject();
            }
            HashSet<String> onlyThumbprints = new HashSet<>();
            HashSet<String> onlyRequestids = new HashSet<>();

            // A null or empty list means the cloud has nothing for this device: every local cert
            // is deleted, and every pending request is purged, because onlyRequestids is still
            // empty here.
            if (null == cec || cec.length() == 0) {
                deleteAllCerts();
                removeStalePendingRequests(existingKeysListObj, onlyRequestids);
                return;
            }

            LogUtil.debug(TAG, "Cert meta data received from cloud:"+cec.toString());
            for (int i = 0; i < cec.length(); i++) {
                JSONObject certObj = (JSONObject) cec.get(i);
                String thumbprint = certObj.optString("Thumbprint");
                if (StringUtils.isNotBlank(thumbprint)) {
                    onlyThumbprints.add(thumbprint);
                } else {
                    onlyRequestids.add(certObj.optString("RequestId"));
                }
            }

            // The full cloud fetch runs only on a mismatch. Example: local {A,B} against cloud
            // {A,C} has equal counts, but B is missing, so a sync runs. Local {A} against cloud
            // {A,B} differs in count and syncs at once. Local status is not checked, so failed
            // rows count too.
            List<CertAuthInfo> clientCerts = getStoredCerts();
            if (clientCerts.size() == onlyThumbprints.size()) {
                LogUtil.debug(TAG, "Number of derived credential certs match with cloud, check data"+onlyThumbprints.size());
                for (CertAuthInfo clientCert : clientCerts) {
                    if (!onlyThumbprints.contains(clientCert.getThumbprint())) {
                        LogUtil.info(TAG, "Derived credential cloud cert data did not match client, sync with cloud. "+clientCert.getThumbprint());
                        // One sync reconciles everything, so the loop stops at the first missing
                        // thumbprint.
                        syncCertsWithCloud(context);
                        break;
                    }
                }
            } else {
                LogUtil.info(TAG, "Derived Credential Cert list did not match, perform sync with cloud");
                syncCertsWithCloud(context);
            }

            // This runs after any sync, so pending ids the cloud no longer lists are removed
            // whether or not certs changed. The map is read again because provisioning during the
            // sync may have removed entries.
            keysAndCerts = PrefUtils.getString("pref_dc_inprogress_request_ids", "");
            existingKeysListObj = StringUtils.isNotBlank(keysAndCerts) ? new JSONObject(keysAndCerts) : new JSONObject();
            removeStalePendingRequests(existingKeysListObj, onlyRequestids);

        } catch (JSONException ex) {
            LogUtil.errorWithCause(TAG, "Issue parsing jsonobject:" + cec, ex);
            //setting the pending request ids to empty in case parsing fails
            PrefUtils.setString("pref_dc_inprogress_request_ids", "");
        }
    }

    /**
     * Three outcomes: no active certs calls onEmptySelection with an empty alias; exactly one cert
     * that isValid approves, with useSilently set, is returned without UI; otherwise a chooser
     * dialog is shown. Only active (status 1) certs are offered.
     */
    public void selectCert(final Activity activity, final CertSelectionCallback callback, boolean useSilently) {
        final List<CertAuthInfo> certs = getCertsForAuth();
        if (null == certs || certs.size() == 0) {
            if (null != callback) {
                LogUtil.info(TAG, "No cert available send empty cert alias");
                callback.onEmptySelection(activity, "");
            }
            return;
        }
        if (certs.size() == 1 && certs.get(0).isValid() && useSilently) {
            LogUtil.info(TAG, "Auto select cert and return the alias");
            if (null != callback) {
                CertAuthInfo certAuthInfo = certs.get(0);
                LogUtil.info(TAG, "Alias return=" + certAuthInfo.getAlias());
                callback.onCertSelected(activity, certAuthInfo.getAlias(), certAuthInfo.getThumbprint());
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog cannot be dismissed by back or an outside tap, so the user must choose OK
            // or Cancel, and one callback fires.
            builder.setCancelable(false);
            builder.setTitle(activity.getString(R.string.dc_cert_chooser_title));
            final CertListAdapter adapter = new CertListAdapter(certs, activity);
            @SuppressLint("InflateParams") final ListView listView = (ListView) View.inflate(activity, R.layout.certinfo_chooser, null);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            builder.setView(listView);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int checkedItem = listView.getCheckedItemPosition();
                    // A position below zero means nothing is checked; OK stays disabled until an
                    // item is checked by the click listener below.
                    CertAuthInfo cert = checkedItem >= 0 ? adapter.getItem(checkedItem) : null;
                    LogUtil.info(TAG, "User selected cert for auth:" + cert.getAlias());
                    callback.onCertSelected(activity, cert.getAlias(), cert.getThumbprint());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    LogUtil.info(TAG, "User cancelled cert selection");
                    callback.onCancelled();
                }
            });

            final AlertDialog dialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so OK is disabled and the item
            // listener is attached in onShow.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setEnabled(false);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Clicks on rows whose radio button is missing or disabled are
                            // ignored, leaving OK disabled and nothing checked.
                            // notifyDataSetChanged redraws the rows after the check changes.
                            RadioButton radioButton = (RadioButton) view.findViewById(R.id.cert_item_selected);
                            if (radioButton != null && radioButton.isEnabled()) {
                                okButton.setEnabled(true);
                                listView.setItemChecked(position, true);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * Handles a CSR-style enrollment: parse the request JSON, generate a key pair of the given
     * algorithm and bit length with the "BC" provider, and store it under the request alias. It
     * then builds and uploads a CSR and records the request id as pending. Only exact "ECC" is
     * mapped to "EC" here, since the name is not upper-cased first.
     */
    public void generateCsr(String dataObj) {
        if (StringUtils.isBlank(dataObj)) {
            LogUtil.warn(TAG, "generateDerivedCredentialCSR is blank");
            return;
        }
        LogUtil.debug(TAG, "generateDerivedCredentialCSR " + dataObj);
        try {
            JSONObject req = new JSONObject(dataObj);
            String requestId = req.optString("RequestId", "");
            String keyAlgName = req.optString("KeyAlgorithm", "");
            keyAlgName = keyAlgorithmAliases.containsKey(keyAlgName) ? keyAlgorithmAliases.get(keyAlgName) : keyAlgName;
            int keyLength = req.optInt("KeyBitsLength");
            String subject = req.optString("Subject", "");
            String signatureAlgorithm = req.optString("SignatureAlgorithm", "");

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlgName, "BC");
            keyPairGenerator.initialize(keyLength, new SecureRandom());
            KeyPair newKeyPair = keyPairGenerator.generateKeyPair();
            // The key is stored before the CSR is built, so provisionCert can later find the
            // private key by alias when the issued cert arrives.
            boolean keyPairStored = storeSelfSignedCert(StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX}), newKeyPair, keyAlgName);
            if (!keyPairStored) {
                LogUtil.error(TAG, "Generated private key could not be stored, abort DC provisioning!!!");
                return;
            }

            //Generating CSR
            PKCS10CertificationRequest csr = createCsr(newKeyPair, subject, signatureAlgorithm);
            // send the csr to the cloud.
            String csrString = Base64.encodeToString(csr.getEncoded(), Base64.DEFAULT);

            IdentityApi api = ApiProvider.getInstance(context);
            try {
                JSONObject request = new JSONObject();
                request.put("udid", deviceInfo.getDeviceId());
                request.put("RequestId", requestId);
                request.put("Base64EncodedCsr", csrString);
                // The upload result is only logged; the request id is recorded as pending below
                // even when the record is null or not visible.
                BaseRecord baseRecord = api.postDeviceData(request);
                LogUtil.info(TAG, "DC CSR uploaded :" + (null != baseRecord ? baseRecord.visible : false));

                String existingPendingKeys = PrefUtils.getString("pref_dc_inprogress_request_ids", "");
                JSONObject pendingRequestObj;
                if (StringUtils.isNotBlank(existingPendingKeys)) {
                    pendingRequestObj = new JSONObject(existingPendingKeys);
                } else {
                    pendingRequestObj = new JSONObject();
                }
                // Only the keys of the pending map are read elsewhere; the empty string value just
                // marks presence.
                pendingRequestObj.put(requestId, "");
                PrefUtils.setString("pref_dc_inprogress_request_ids", pendingRequestObj.toString());

            } catch (ValidationException e) {
                LogUtil.errorWithCause(TAG, "Error uploading csr to cloud:" + dataObj, e);
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Exception parsing:" + dataObj, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause(TAG, "Key type error" + dataObj, e);
        } catch (NoSuchProviderException e) {
            LogUtil.errorWithCause(TAG, "Error creating key pair:" + dataObj, e);
        } catch (OperatorCreationException e) {
            LogUtil.errorWithCause(TAG, "Error generating CSR:" + dataObj, e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "Error generating encoded CSR:" + dataObj, e);
        } catch (CertificateEncodingException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        } catch (SignatureException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        } catch (InvalidKeyException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        }
    }

    /**
     * Three-step enrollment. It generates and stores a key pair, then sends the Base64 public key
     * with sendStatusUpdate and receives DataToSign, an algorithm and a ServerContext. It signs
     * the data and submits the signature. Each failed step removes the request alias from the
     * keystore, and the request id becomes pending only after the final step succeeds.
     */
    public void submitPublicKeyAndSign(String dataObj) {
        if (StringUtils.isBlank(dataObj)) {
            LogUtil.warn(TAG, "generateDerivedCredentialPublicKeyAndSendSignature is Blank.");
            return;
        }

        LogUtil.debug(TAG, "generateDerivedCredentialPublicKeyAndSendSignature " + dataObj);

        try {
            JSONObject req = new JSONObject(dataObj);
            String requestId = req.optString("RequestId", "");
            // Upper-casing first lets "ecc" or "Ecc" map to "EC" as well.
            String keyAlg = req.optString("KeyAlgorithm", "").toUpperCase();
            int keyLength = req.optInt("KeyBitsLength");

            keyAlg = keyAlgorithmAliases.containsKey(keyAlg) ? keyAlgorithmAliases.get(keyAlg) : keyAlg;
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(keyAlg, "BC");
            keyPairGenerator.initialize(keyLength, new SecureRandom());
            KeyPair newKeyPair = keyPairGenerator.generateKeyPair();
            boolean keyPairStored = storeSelfSignedCert(StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX}), newKeyPair, keyAlg);

            if (!keyPairStored) {
                LogUtil.error(TAG, "Generated private key could not be stored, abort DC provisioning!!!");
                return;
            }

            IdentityApi api = ApiProvider.getInstance(context);
            // Now send the Public key to cloud

            JSONObject request = new JSONObject();
            request.put("udid", deviceInfo.getDeviceId());
            request.put("RequestId", requestId);
            request.put("PublicKey", Base64.encodeToString(newKeyPair.getPublic().getEncoded(), Base64.DEFAULT));
            BaseRecord baseRecord = api.sendStatusUpdate(request);
            // A null record counts as failure, and its response text becomes "".
            boolean success = null != baseRecord ? baseRecord.visible : false;
            String serverresponse = null != baseRecord ? baseRecord.result : "";
            LogUtil.info(TAG, "DC public key submission and get CSR data result:" + success);

            if (!success) {
                LogUtil.warn(TAG, "Public submission failed:" + serverresponse);
                keyStore.removeCerts(new String[]{StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX})});
                return;
            }

            // All three fields are read with getString, so a missing one throws JSONException; it
            // is caught below with the stored alias left in the keystore.
            JSONObject csrRequestResp = new JSONObject(serverresponse);
            String csrData = csrRequestResp.getString("DataToSign");
            String signatureAlgorithm = csrRequestResp.getString("KeyAndSignatureAlgorithm");
            // This local String shadows the context field; inside this block, context is the
            // server-supplied value echoed back, not the Android Context.
            String context = csrRequestResp.getString("ServerContext");

            if (TextUtils.isEmpty(csrData)) {
                LogUtil.warn(TAG, "Did not receive CSR data:" + csrData);
                keyStore.removeCerts(new String[]{StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX})});
                return;
            } else {
                // The DataToSign bytes are Base64-decoded and signed with the algorithm the server
                // names, e.g. "SHA256withRSA". Signature.getInstance here uses the default
                // provider list, unlike key generation, which asks for "BC".
                Signature signature = Signature.getInstance(signatureAlgorithm);
                signature.initSign(newKeyPair.getPrivate());
                signature.update(Base64.decode(csrData, Base64.DEFAULT));
                byte[] csrSignature = signature.sign();
                String encodedSignCsr = Base64.encodeToString(csrSignature, Base64.DEFAULT);

                request = new JSONObject();
                request.put("udid", deviceInfo.getDeviceId());
                request.put("RequestId", requestId);
                request.put("ServerContext", context);
                request.put("CsrSignature", encodedSignCsr);

                baseRecord = api.submitCsrSignature(request);
                // Same rule as the first submission: a null record is failure.
                success = baseRecord != null?baseRecord.visible:false;
                serverresponse = baseRecord != null?baseRecord.result:"";

                if (!success) {
                    LogUtil.warn(TAG, "CSR signature submission failed:" + serverresponse);
                    keyStore.removeCerts(new String[]{StringUtils.join(new String[]{requestId, DC_CERT_ALIAS_SUFFIX})});
                    return;
                }

                LogUtil.info(TAG, "Public key and signature submission completed successfully..");
                // Now save the request id in the list of pending requests
                String existingPendingKeys = PrefUtils.getString("pref_dc_inprogress_request_ids", "");
                JSONObject pendingRequestObj;
                if (StringUtils.isNotBlank(existingPendingKeys)) {
                    pendingRequestObj = new JSONObject(existingPendingKeys);
                } else {
                    pendingRequestObj = new JSONObject();
                }
                pendingRequestObj.put(requestId, "");
                PrefUtils.setString("pref_dc_inprogress_request_ids", pendingRequestObj.toString());
            }

        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Exception parsing:" + dataObj, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause(TAG, "Key type error" + dataObj, e);
        } catch (NoSuchProviderException e) {
            LogUtil.errorWithCause(TAG, "Error creating key pair:" + dataObj, e);
        } catch (CertificateEncodingException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        } catch (SignatureException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        } catch (InvalidKeyException e) {
            LogUtil.errorWithCause(TAG, "Error storing generated key pair:" + dataObj, e);
        } catch (ValidationException e) {
            LogUtil.errorWithCause(TAG, "Error sending publickey to cloud:" + dataObj, e);
        } catch (IOException e) {
            LogUtil.errorWithCause(TAG, "Error sending publickey to cloud:" + dataObj, e);
        }
    }

    /**
     * Static accessor that lets the anonymous Runnable in showMessage reach the context field.
     */
    private static Context getContext(DerivedCredentialManager derivedCredentialManager) {
        return derivedCredentialManager.context;
    }

    /**
     * Return a list of certificates that we can use to authenticate with
     */
    public List<CertAuthInfo> getCertsForAuth() {
        // Authentication uses only active certs, so failed rows never reach selectCert or
        // hasCertsForAuth.
        return queryActiveCerts();

    }

    /**
     * Query cert which are active to be use for authentication
     */
    public List<CertAuthInfo> queryActiveCerts() {
        // Same cursor walk as getStoredCerts, filtered to status 1; a null cursor or no matching
        // rows yields an empty list.
        List<CertAuthInfo> certs = new ArrayList<>();
        DBAdapter dbAdapter = DBAdapter.getInstance();
        // status 1 is active
        String[] whereArgs = {Integer.toString(1)};
        LogUtil.debug(TAG, "where" + "status" + "=?" + "whereArgs" + whereArgs);
        Cursor cursor = dbAdapter.queryCursor("dc_cert_auth_info", null, "status" + "=?", whereArgs, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    certs.add(new CertAuthInfo(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return certs;
    }

    /**
     * Initiate flow based on specific action
     *
     * @return true if the action was handed to the background service, else false
     */
    public boolean handleAction(String action, String params) {
        // Starts a derived-credential action in the background. The context is refreshed from the
        // application on every call. It returns false without starting anything when the device is
        // not logged in or the feature is disabled.
        LogUtil.debug(TAG, "handleDerivedCredentialAction " + action);
        context = IdentityApplication.getInstance();
        if (!AppLockUtils.isLoggedIn()) {
            LogUtil.warn(TAG, "device is not enrolled");
            return false;
        }

        if (!isEnabled()) {
            LogUtil.warn(TAG, "Dc is not enabled.");
            return false;
        }

        // The action string becomes the intent action and params travel as an extra; the
        // background service decides what to run from these two values.
        Intent genericIntent = new Intent(context, GenericBackgroundService.class)
                .setAction(action).putExtra("com.telravio.directcontrol.utilities.EXTRA_DC_DATA", params);
        // The service id is looked up by the service's simple class name in the shared registry
        // and passed to startServiceSafely.
        int serviceId = ServiceIdRegistry.serviceIds.get(GenericBackgroundService.class.getSimpleName());
        UnenrollmentService.startServiceSafely(context, GenericBackgroundService.class, serviceId, genericIntent);
        LogUtil.debug(TAG, "Start GenericBackgroundService");
        return true;
    }

    /**
     * Check whether certificates are available for auth.
     *
     * @return true if at least one cert is available
     */
    public boolean hasCertsForAuth() {
        // True only when at least one active cert exists; failed rows do not count.
        List<CertAuthInfo> certs = getCertsForAuth();
        boolean hasCerts = null != certs && certs.size() > 0;
        LogUtil.debug(TAG, "Certs requested for auth available:" + hasCerts);

        return hasCerts;
    }

    /*
    * Check whether DC is enabled: it is not disabled by preference and the OS version supports it.
    * Returns boolean true if DC is enable else return false.
     */
    public boolean isEnabled() {
        // The preference stores a disable flag, so it is inverted. Example: flag unset on API 22
        // gives false (OS too old); flag unset on API 30 gives true; flag true on any level gives
        // false.
        boolean dcEnabled = PrefUtils.getBoolean("pref_disable_derived_credential", false);
        dcEnabled = !dcEnabled;
        LogUtil.info(TAG, "Is Derived credential enabled/supported by client: " + dcEnabled + ":" + (sdkVersion >= Build.VERSION_CODES.M));
        dcEnabled = dcEnabled && sdkVersion >= Build.VERSION_CODES.M;
        return dcEnabled;
    }

    /**
     * Reconciles local rows with full cloud records. Each cloud cert is looked up among local rows
     * by thumbprint, ignoring case. A matched row is taken off the local list, and the cloud cert
     * is provisioned unless that row is active. Rows still left are ones the cloud no longer lists
     * and are deleted. Example: cloud {A,B}, local {A active, C}: A is kept, B is provisioned, and
     * C's alias and row are removed.
     */
    public void syncCertsWithCloud(final Context cx) {
        List<CertAuthInfo> cloudCerts = fetchCertsFromCloud(cx);
        // A null list means the fetch failed; returning here keeps local certs instead of deleting
        // them all.
        if (null == cloudCerts) {
            LogUtil.warn(TAG, "Error in obtaining list of cert");
            return;
        }

        LogUtil.info(TAG, "Certs received from cloud:" + cloudCerts.size());
        List<CertAuthInfo> clientCerts = getStoredCerts();

        for (CertAuthInfo cloudCert : cloudCerts) {
            boolean foundMatchingClientCert = false;
            Iterator<CertAuthInfo> itr = clientCerts.iterator();
            while (itr.hasNext()) {
                CertAuthInfo clientCert = itr.next();
                if (StringUtils.equalsIgnoreCase(cloudCert.getThumbprint(), clientCert.getThumbprint())) {
                    // A matched row that is not active (status 3) leaves this false, so the cloud
                    // cert is provisioned again.
                    foundMatchingClientCert = clientCert.status == 1;
                    if (!StringUtils.equals(clientCert.getDisplayName(),cloudCert.getDisplayName())) {
                        saveCertInfo(clientCert);
                    }
                    itr.remove();
                    break;
                }
            }

            if (!foundMatchingClientCert) {
                provisionCert(cloudCert);
            }
        }

        // Now remove rest of the certs in clientCerts list
        // as they are revoked or "Removed" on cloud portal
        if (clientCerts.size() > 0) {
            LogUtil.info(TAG, "Some certs are revoked/removed, removing them from DB and keystore:" + clientCerts.size());
            for (CertAuthInfo revokedCert : clientCerts) {
                keyStore.removeCert(revokedCert.getAlias());
                deleteCert(revokedCert.getThumbprint());
            }
        }
    }

    /**
     * Receives selectCert results: onEmptySelection when no active cert exists (alias ""),
     * onCertSelected with the chosen alias and thumbprint, and onCancelled when the dialog's
     * Cancel button is pressed.
     */
    public static interface CertSelectionCallback {
        void onCancelled();

        void onEmptySelection(Activity activity, String alias);

        void onCertSelected(Activity activity, String alias, String thumbprint);
    }

}
