/*
 * Manages certificate payloads as a policy controller. apply stores each incoming certificate from
 * a plist payload as a file and a database row. loadPolicies later installs every stored
 * certificate into numbered store types through Policy objects from PolicyFactory, and
 * applyRemovals and reset revoke and delete them. Each ZsoConfig carries a per-store status that
 * installCertificate sets and processCert saves, and isAllowed on that config gates later install,
 * revoke and dialog-suppression steps. policyApplied and policyValid feed getCompliantCount, which
 * returns 1 only when a policy was applied and the last countCompliant found an empty or
 * non-compliant set.
 */
package app.cert;

import app.knox.KnoxContainerController;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.util.FileUtility;

import policy.AbstractPolicyController;
import policy.handler.KeyStorePolicy;
import policy.handler.Policy;
import policy.handler.PolicyFactory;
import policy.handler.ZsoConfig;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CertPolicyManager extends AbstractPolicyController
{
    private final static String TAG = "g";

    private boolean policyValid;
    private boolean policyApplied;

    /**
     * Runs only for a store the config already allows. For each installed application package id,
     * it calls the store policy's matchesEndpoint with the config's host, port and alias, and only
     * logs each result.
     */
    private void applyCertDialogSuppress(int storeType, ZsoConfig config)
    {
        if (config.isAllowed(storeType))
        {
            Policy policy = PolicyFactory.getPolicy(storeType);
            LogUtil.info(TAG, "applyCertDialogSuppress, type: " + storeType);
            List<String> pkgList = getSuppressDialogPackages();
            for (String pkgName : pkgList)
            {
                boolean res = policy.matchesEndpoint(config.zsoHostName, config.zsoPort, config.alias, pkgName);
                LogUtil.debug(TAG, "applyCertDialogSuppress, type: " + storeType + ", pkgName: " + pkgName + ", result: " + res);
            }
        }
    }

    /**
     * Deletes the database row by the config's unique key and the file named by certFileName.
     */
    private void uninstallRootCert(ZsoConfig config)
    {
        DBAdapter.getInstance().deleteZsoCert(config.uniqueKey);
        FileUtility.deleteFile(config.certFileName);
    }

    /**
     * Row deletion is keyed on the CA flag rather than on the unique key used by
     * uninstallRootCert.
     */
    private void removeOldCert(ZsoConfig config)
    {
        DBAdapter.getInstance().deleteZsoCertsByCa(config.caCert);
        FileUtility.deleteFile(config.certFileName);
    }

    /**
     * Package ids come from the container manager's application policy. A null list becomes an
     * empty list, so callers can loop without a null check.
     */
    private List<String> getSuppressDialogPackages()
    {
        KnoxContainerManager km = ((KnoxContainerController) SamsungAgentManager.getInstance().getPolicyManager()).getContainerManager();
        if (km.getApplicationPolicy().getInstalledApplicationsIDList() != null)
        {
            List<String> pkgList = Arrays.asList(km.getApplicationPolicy().getInstalledApplicationsIDList());
            LogUtil.info(TAG, "getCertSuppressDialogPkgList, pkg list size: " + pkgList.size());
            return pkgList;
        }
        else
        {
            return new ArrayList<String>();
        }
    }

    private ZsoConfig getCertPolicy(boolean isRootCert)
    {
        return DBAdapter.getInstance().getZsoCert(isRootCert);
    }

    private List<ZsoConfig> getAllCerts()
    {
        return DBAdapter.getInstance().getAllZsoCerts();
    }

    /**
     * For a non-CA certificate already allowed in store 4, that copy is revoked first. Store 1 is
     * then installed, and store 2 as well when a container exists; otherwise store 2 is given
     * status 4.
     */
    private void installNonKnoxCerts(ZsoConfig config)
    {
        if (!config.caCert && config.isAllowed(4))
        {
            uninstallCertificate(4, config);
        }

        installCertificate(1, config);

        if (isKnoxContainerExisted())
        {
            if (!config.caCert && config.isAllowed(5))
            {
                uninstallCertificate(5, config);
            }
            installCertificate(2, config);
        }
        else
        {
            config.setStatus(2, 4);
        }
    }

    /**
     * Installs into store 4. If store 4 ends up allowed and store 1 had status 1 beforehand, the
     * store 1 copy is revoked. If store 4 is not allowed, the store 1 status read before the
     * install is written back. Stores 5 and 2 follow the same pattern when a container exists.
     */
    private void installKnoxCerts(ZsoConfig config)
    {
        int currStatus = config.getStatus(1);
        installCertificate(4, config);
        if (config.isAllowed(4) &&
                1 == currStatus)
        {
            uninstallCertificate(1, config);
        }
        else if (!config.isAllowed(4))
        {
            // Recover the old status if install new certificate failed
            config.setStatus(1, currStatus);
        }

        if (isKnoxContainerExisted())
        {
            currStatus = config.getStatus(2);
            installCertificate(5, config);
            if (config.isAllowed(5) &&
                    1 == currStatus)
            {
                uninstallCertificate(2, config);
            }
            else if (!config.isAllowed(5))
            {
                // Recover the old status
                config.setStatus(2, currStatus);
            }
        }
        else
        {
            // Without a container, store 5 gets status 4 without any install attempt.
            config.setStatus(5, 4);
        }
    }

    /**
     * Checks in order. A store whose policy is not ready gets status 4 and nothing else happens. A
     * store that is already allowed is left untouched. Otherwise the status is reset to 0, and if
     * the policy is applicable, any installed copy is revoked before applyPolicy, whose int result
     * becomes the store status. When isApplicable is false, the status stays 0.
     */
    private void installCertificate(int installLocationType, ZsoConfig config)
    {
        Policy certPolicyAgent = PolicyFactory.getPolicy(installLocationType);
        // Check pre-conditions
        if (!certPolicyAgent.isReady(config))
        {
            config.setStatus(installLocationType, 4);
            return;
        }
        if (!config.isAllowed(installLocationType))
        {
            config.setStatus(installLocationType, 0);
            LogUtil.info(TAG, "installCertificate, type: " + installLocationType + ", name: " + config.certFileName);
            if (certPolicyAgent.isApplicable(config))
            {
                if (certPolicyAgent.isInstalled(config))
                {
                    LogUtil.debug(TAG, "installCertificate, type: " + installLocationType + ", cert is installed");
                    boolean ret = certPolicyAgent.revoke(config);
                    LogUtil.info(TAG, "installCertificate, type: " + installLocationType + ", uninstallCert: " + ret);
                }
                int result = certPolicyAgent.applyPolicy(config);
                LogUtil.info(TAG, "installCertificate, type: " + installLocationType + ", installCert: " + result);
                config.setStatus(installLocationType, result);
            }
        }
    }

    /**
     * Process the certificate, this will place it in the proper place it needs to
     * go based on version and use context.
     *
     * @param config
     */
    private void processCert(ZsoConfig config)
    {
        // Store 3 is attempted for every certificate before the route is chosen.
        installCertificate(3, config);
        // CA certificates always take the non-Knox route, even when both KeyStorePolicy settings
        // are on.
        if (config.caCert || !isKnoxSupported())
        {
            // root CA or non-Knox mode
            installNonKnoxCerts(config);
        }
        else
        {
            // non-root CA and Knox mode
            installKnoxCerts(config);
        }
        // Save the cert policy install result to Database
        final DBAdapter msAdapter = DBAdapter.getInstance();
        // Saving after all install steps persists the per-store statuses set above.
        msAdapter.saveZsoCert(config);
    }

    /**
     * Read from a stored preference rather than queried, so it reflects whatever was last saved
     * under KnoxContainerExisted.
     */
    private boolean isKnoxContainerExisted()
    {
        return PrefUtils.getBoolean("KnoxContainerExisted", false);
    }

    private boolean isKnoxSupported()
    {
        // Both settings must be enabled for the Knox route.
        return KeyStorePolicy.isDeviceSettingEnabled() &&
                KeyStorePolicy.isTimaKeyStoreEnabled();
    }

    /**
     * An empty list counts as not valid, so with no stored certificates countCompliant sets
     * policyValid to false and getCompliantCount reports 1 while policyApplied is true.
     */
    private boolean allCertsValid(List<ZsoConfig> zsoConfigs)
    {
        if (zsoConfigs.isEmpty())
        {
            return false;
        }
        for (ZsoConfig config : zsoConfigs)
        {
            if (!config.isCompliant())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * For an allowed store, only the policy's isSupported is called, and its result is logged.
     */
    private void clearCertDialogSuppress(int storeType, ZsoConfig config)
    {
        if (config.isAllowed(storeType))
        {
            Policy policy = PolicyFactory.getPolicy(storeType);
            boolean res = policy.isSupported();
            LogUtil.info(TAG, "clearCertDialogSuppress, type: " + storeType + ", result: " + res);
        }
    }

    private void saveCert(ZsoConfig config)
    {
        // The base64 content is written to certFileName plus ".pfx" before the row is saved.
        FileUtility.saveBase64File(config.content, config.getPfxFileName());
        final DBAdapter msAdapter = DBAdapter.getInstance();
        msAdapter.saveZsoCert(config);
    }

    /**
     * Revokes only when the store's policy reports ready, and never changes the config's stored
     * status.
     */
    private void uninstallCertificate(int storeType, ZsoConfig config)
    {
        Policy policy = PolicyFactory.getPolicy(storeType);
        if (policy.isReady(config))
        {
            boolean res = policy.revoke(config);
            LogUtil.info(TAG, "uninstallCertificates, type: " + storeType + ", result: " + res);
        }
    }

    /**
     * When isAfwMode is true, only store 3 is revoked. Otherwise, stores 1 and 4 are revoked when
     * the Knox API level check passes, stores 2 and 5 as well when a container exists, and for
     * non-CA certificates dialog suppression on store 2 is cleared.
     */
    private void cleanupCert(ZsoConfig config)
    {
        if (AfwUtils.isAfwMode(IdentityApplication.getInstance()))
        {
            uninstallCertificate(3, config);
        }
        else
        {
            if (KnoxApiLevel.isApiLevelAtLeastMinApi())
            {
                uninstallCertificate(1, config);
                uninstallCertificate(4, config);

                if (isKnoxContainerExisted())
                {
                    uninstallCertificate(2, config);
                    uninstallCertificate(5, config);

                    // Clear suppress dialog flags
                    if (!config.caCert)
                    {
                        clearCertDialogSuppress(2, config);
                    }
                }
            }
        }
    }

    /**
     * Each stored certificate is first revoked from its stores, then its rows and file are
     * deleted.
     */
    private void cleanupAllCerts()
    {
        List<ZsoConfig> certs = getAllCerts();
        for (ZsoConfig config : certs)
        {
            cleanupCert(config);
            removeOldCert(config);
        }
    }

    @Override
    public void reset()
    {
        // Remove all.
        applyRemovals(null);
    }

    /**
     * A null package name removes every certificate. A name starting with the root prefix revokes
     * the stored CA config before deleting it. Any other name only deletes the stored non-CA
     * config's row and file, without revoking it.
     */
    @Override
    public void applyRemovals(String packageName)
    {

        if (packageName != null)
        {
            ZsoConfig config;
            if (packageName.startsWith("com.telravio.mobile.certificate.androidforwork.devicezso.root"))
            {
                config = getCertPolicy(true);
                if (config != null)
                {
                    cleanupCert(config);
                }
            }
            else
            {
                config = getCertPolicy(false);
            }
            if (config != null)
            {
                uninstallRootCert(config);
            }
        }
        else
        {
            cleanupAllCerts();
        }
        // Once nothing is stored, both flags drop, so getCompliantCount returns 0.
        if (getAllCerts().size() == 0)
        {
            policyValid = false;
            policyApplied = false;
        }
    }

    @Override
    public boolean apply(NSDictionary payloadContent)
    {
        ZsoConfig zsoCertPolicy;
        // A payload without a content array fails and marks the policy as not applied.
        NSObject[] allCerts = PListUtils.getArray(payloadContent, "content");
        if (allCerts == null)
        {
            LogUtil.debug(TAG, "savePolicy, no content found");
            policyApplied = false;
            return false;
        }
        for (NSObject c : allCerts)
        {
            zsoCertPolicy = new ZsoConfig((NSDictionary) c);
            LogUtil.debug(TAG, "newZsoCert: " + zsoCertPolicy.toString());
            // The stored config with the same CA flag is the one compared against the incoming
            // certificate.
            ZsoConfig mCertPolicy = getCertPolicy(zsoCertPolicy.caCert);
            // ZsoConfig.equals decides whether anything changes. A differing certificate replaces
            // the stored one, and an identical one is skipped.
            if (!zsoCertPolicy.equals(mCertPolicy))
            {
                if (mCertPolicy != null)
                {
                    LogUtil.debug(TAG, "oldZsoCert: " + mCertPolicy.toString());
                    removeOldCert(mCertPolicy);
                }
                saveCert(zsoCertPolicy);
                LogUtil.debug(TAG, "savePolicy, saveZsoCert.");
            }
            else
            {
                // same certPolicy received, not process.
                LogUtil.debug(TAG, "savePolicy, same cert received. Name: " + zsoCertPolicy.certFileName + " is skipped.");
            }
        }
        // apply only stores the certificates; installation happens later in loadPolicies.
        policyApplied = true;
        return true;
    }

    /**
     * Suppression targets store 2 and non-CA certificates only, the same scope that cleanupCert
     * clears.
     */
    public void applySuppressDialogs()
    {
        List<ZsoConfig> zsoCerts = getAllCerts();
        for (ZsoConfig zsoCert : zsoCerts)
        {
            if (!zsoCert.caCert)
            {
                applyCertDialogSuppress(2, zsoCert);
            }
        }
    }

    @Override
    public void countCompliant()
    {
        DBAdapter msAdapter = DBAdapter.getInstance();

        List<ZsoConfig> allZsoCerts = msAdapter.getAllZsoCerts();
        policyValid = allCertsValid(allZsoCerts);
    }


    @Override
    protected boolean checkPrecondition(NSDictionary payload)
    {
        return true;
    }


    @Override
    protected JSONObject buildPayloadResults(NSObject[] contentArray)
    {
        return null;
    }


    @Override
    public JSONObject evaluatePolicy(NSObject config, String payloadKey) throws JSONException
    {
        return null;
    }


    @Override
    public int getCompliantCount()
    {
        if (policyApplied)
        {
            return policyValid ? 0 : 1;
        }
        return 0;
    }


    @Override
    public boolean hasPolicies()
    {
        return false;
    }


    /**
     * Marks the policy applied even when no certificates are stored. It then processes each
     * non-null stored config, and the suppression step re-reads configs from the database after
     * processCert has saved each one.
     */
    @Override
    public void loadPolicies()
    {
        List<ZsoConfig> certs = getAllCerts();
        policyApplied = true;
        for (ZsoConfig cert : certs)
        {
            if (cert != null)
            {
                processCert(cert);
            }
        }
        applySuppressDialogs();
    }
}
