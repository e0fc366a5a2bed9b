/*
 * Drives Exchange mail setup in work-profile mode by writing the account settings as application
 * restrictions for the package com.google.android.gm through DevicePolicyManager, and storing
 * progress in an account table under target 3. apply and applyRemovals only queue payloads and
 * account names in two lists, and each one cancels a matching entry in the other list.
 * loadPolicies then drains both lists: it marks removed accounts with status 8, upserts the queued
 * payloads and calls startExchange. startExchange sends the first stored account through
 * applyAccount into doConfigureAgent, which picks add, sync or delete by the account status.
 * buildPayloadResults reports the stored state for each payload.
 */
package exchange;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import app.util.AppLockUtils;
import app.util.FileUtility;
import app.util.GenericUtil;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import app.security.AfwUtils;
import app.security.KeyStoreHelper;
import app.policy6.CertificateUtils;
import app.log.LogUtil;
import app.database.DBAdapter;
import app.di2.ComponentHolder;
import afw.AfwManager;
import exchange2.AbstractExchangeManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeManagerAfw extends AbstractExchangeManager {
  
  /**
   * Field initializers run in the order they are written, so this field must stay above
   * devicePolicyManager and adminComponent, which read it while the object is being built.
   */
  private Context appContext  = IdentityApplication.getInstance();
  
  /**
   * Account names waiting to be removed, keyed the same way as
   * ExchangeUtils.getAccountIdFromProfile; loadPolicies empties this list.
   */
  private ArrayList<String> accountRemovalList = new ArrayList<String>();
  /**
   * Payloads waiting to be upserted; apply adds to it, applyRemovals takes from it, and
   * loadPolicies empties it.
   */
  private ArrayList<NSDictionary> payloadList = new ArrayList<NSDictionary>();
  
  private DevicePolicyManager devicePolicyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
  /**
   * Admin component passed to every DevicePolicyManager call in this class, for both restrictions
   * and key installation.
   */
  private ComponentName adminComponent = new ComponentName(appContext, DAReceiver.class);
  
  /**
   * Holds what was read from a PKCS#12 client certificate, plus whether installKeyPair reported
   * success.
   */
  class CertificateHolder {
    PrivateKey privateKey;
    Certificate certificate;
    String alias;
    boolean installed;
    
    /**
     * Checks only the three loaded values; the installed flag plays no part.
     */
    boolean isComplete() {
      return (privateKey != null && certificate != null && alias != null);
    }
  }

  public ExchangeManagerAfw() {
    cache = new ArrayList<ExchangeAccount>();
  }
  
  @Override
  public JSONObject evaluatePolicy(NSObject policyPayload, String timestamp) throws JSONException {
    return evaluate(policyPayload, timestamp);
  }
  
  /**
   * Does nothing while the mail package is not installed, so the account keeps its status and is
   * retried on a later pass.
   */
  private void addNewExchangeAccount(ExchangeAccount account) {
    LogUtil.debug("ExchangeManagerAFW", "addNewExchangeAccount-begin");
    String packageName = "com.google.android.gm";
    if (GenericUtil.isPackageInstalled(packageName)) {
      setExchange(account);
      ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.EASID_ONLY);
    }
    LogUtil.debug("ExchangeManagerAFW", "addNewExchangeAccount-end accountInDB.mEASID: " + account.deviceId);
  }
  
  @Override
  public void load(File payload) {
    // The file argument is not read; the account cache is reloaded from the target 3 rows instead.
    loadByTarget(3);
  }
  
  private boolean existsInDb(ExchangeAccount account) {
    String selection = "payloaddisplayname=? AND target=?";
    // Matches on display name and target 3 only, so a row with status 8 still counts as present.
    List<ExchangeAccount> accountsInDB = queryAccounts(selection, new String[] {account.payloadDisplayName, Integer.toString(3)});
    return accountsInDB.size() > 0 ? true : false;
  }
  
  /**
   * Appends -AFW, removes every dash and keeps at most the rightmost 32 characters. For example, a
   * 36-character id with 4 dashes becomes 40 characters, 35 once the 5 dashes are gone, and its
   * first 3 characters are then cut, so the AFW suffix always stays.
   */
  private String getDeviceId() {
    String jid = ComponentHolder.getComponent().getDeviceInfo().getDeviceId();
    String deviceId = jid + "-AFW";
    deviceId = StringUtils.remove(deviceId, "-");
    if (deviceId.length() > 32) deviceId = StringUtils.right(deviceId, 32);
    return deviceId;
  }
  
  /**
   * Replaces the mail package restrictions with a bundle whose string keys are all null. Boolean
   * keys are not included. Runs only in work-profile mode.
   */
  private void deleteAccountInDevice(ExchangeAccount account) {
    String packageName = "com.google.android.gm";
    boolean afwMode = AfwUtils.isAfwMode(appContext);
    LogUtil.info("ExchangeManagerAFW", "deleteAccountInDevice : " + afwMode);
    if (afwMode) {
      Bundle configBundle = new Bundle();
      configBundle.putString("email_address", null);
      configBundle.putString("exchange_username", null);
      configBundle.putString("exchange_host", null);
      configBundle.putString("exchange_device_id", null);
      configBundle.putString("default_signature", null);
      configBundle.putString("exchange_login_certificate_alias", null);
      configBundle.putString("default_exchange_sync_window", null);
      devicePolicyManager.setApplicationRestrictions(adminComponent, packageName, configBundle);
    } 
  }
  
  private void doConfigureAgent(ExchangeAccount account) {
    LogUtil.debug("ExchangeManagerAFW", "doConfigureAgent-Begin " + account.status);
    // Any status not listed here, such as 2, leaves the account untouched.
    switch (account.status) {
      case 8:
        //EA-8
        deleteAccountInDevice(account);
        // Device settings are cleared first and the stored row is deleted after.
        deleteAccount(account);
        break;
      case 4:
        //EA-4
      case 16:
        //EA-16
      case 32:
        //EA-32
        syncAccountSettingsWithGp(account);
        // Statuses 4, 16 and 32 fall through to the same sync, which pushes settings again only
        // when they differ from the stored row.
        break;
      case 1:
        //EA-1
        addNewExchangeAccount(account);
        break;
    }
  }
  
  private Bundle buildAccountBundle(ExchangeAccount account) {
    Bundle configBundle = new Bundle();
    configBundle.putString("email_address", account.email);
    // The username is trimmed, and null becomes "". isAccountChanged trims the stored userId the
    // same way, so an unchanged account compares as equal.
    configBundle.putString("exchange_username", StringUtils.trimToEmpty(account.userId));
    configBundle.putString("exchange_host", account.server);
    configBundle.putBoolean("exchange_ssl_required", account.ssl);
    configBundle.putBoolean("exchange_trust_all_certificates", account.acceptAllCertificates);
    configBundle.putString("default_signature", account.signature);
    configBundle.putString("exchange_device_id", getDeviceId());
    configBundle.putInt("default_exchange_sync_window", account.mailNumberOfPastDaysToSync);
    return configBundle;
  }
  
  /**
   * Never returns null. On a missing file, an unloadable key store, an incomplete entry or any
   * caught exception, the result is an empty holder that is not complete. The temporary holder is
   * adopted only when complete, so partly read values are never returned.
   */
  private CertificateHolder loadUserCertificate(ExchangeAccount account) {
    CertificateHolder holder = new CertificateHolder();
    try {
      byte[] data = FileUtility.readFileBytes(account.clientCertPath);
      if (data != null) {
        char[] password = account.clientCertPassword.toCharArray();
        KeyStore keyStore = KeyStoreHelper.loadPkcs12(data, password);
        if (keyStore != null) {
          CertificateHolder tmpHolder = new CertificateHolder();
          tmpHolder.alias = CertificateUtils.getFirstAlias(keyStore);
          tmpHolder.certificate = CertificateUtils.getFirstCertificate(keyStore);
          tmpHolder.privateKey = (PrivateKey) CertificateUtils.getFirstKey(keyStore);
          boolean completedHolder = tmpHolder.isComplete();
          LogUtil.debug("ExchangeManagerAFW", "alias: [" + tmpHolder.alias + "] valid: " + completedHolder);
          if (completedHolder == true) {
            holder = tmpHolder;
          }
        }
      }
    } catch (KeyStoreException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key KeyStoreException:", e);
    } catch (CertificateException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key CertificateException:", e);
    } catch (NoSuchAlgorithmException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key NoSuchAlgorithmException:", e);
    } catch (IOException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key IOException:", e);
    } catch (UnrecoverableKeyException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key UnrecoverableKeyException:", e);
    } catch (NoSuchProviderException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "Unable to load private key NoSuchProviderException:", e);
    }
    return holder;
  }
  
  private CertificateHolder installUserCert(ExchangeAccount account) {
    // installed stays false when the certificate is incomplete or no screen lock is set, and
    // setExchange then gives the account status 32.
    CertificateHolder holder = loadUserCertificate(account);
    try {
      /**
       * User certificate is installed only if the device lock is set
       */
      if (holder.isComplete() && AppLockUtils.isDeviceScreenLockSet()) {
        holder.installed = devicePolicyManager.installKeyPair(adminComponent, holder.privateKey, holder.certificate, holder.alias);
      }
      LogUtil.debug("ExchangeManagerAFW", "User Cert " + holder.alias + " installed : " + holder.installed);
    } catch (SecurityException e) {
      LogUtil.errorWithCause("ExchangeManagerAFW", "installUserCert, admin is not null and not a device or profile owner.", e);
      holder.installed = false;
    }
    return holder;
  }
  
  /**
   * Returns true when either side is null or any field differs. Bundle.getBoolean and getInt
   * return false and 0 for missing keys. A null stored signature and a missing restriction
   * signature both become "", so they count as equal. The alias is compared without case, and the
   * auth mode is CERT exactly when an alias is present. It is compared by ordinal against
   * exchangeType.
   */
  private boolean isAccountChanged(ExchangeAccount accountInDB, Bundle exchangeSettings) {
    LogUtil.debug("ExchangeManagerAFW", "isAccountChanged-begin");
    boolean ret = false;
    if (null != accountInDB && null != exchangeSettings) {
      String configEmailAddress = exchangeSettings.getString("email_address");
      String configUsername = exchangeSettings.getString("exchange_username");
      String configHost = exchangeSettings.getString("exchange_host");
      boolean configRequireSSL = exchangeSettings.getBoolean("exchange_ssl_required");
      boolean configTrustAllCert = exchangeSettings.getBoolean("exchange_trust_all_certificates");
      String configSignature = exchangeSettings.getString("default_signature");
      String loginCertAlias = exchangeSettings.getString("exchange_login_certificate_alias");
      int pastSyncWindow = exchangeSettings.getInt("default_exchange_sync_window");
      LogUtil.debug("ExchangeManagerAFW", "configEmailaddress: " + configEmailAddress + " configUsername: " + configUsername + " configHost: " + 
        configHost + " configRequireSSL: " + configRequireSSL + " configTrustAllCert: " + configTrustAllCert + 
        " configSignature: " + configSignature + " loginCertAlias: " + loginCertAlias + " pastSyncWindow:" + pastSyncWindow);
      //auth mode implied by the configured login certificate alias
      ExchangeAccount.AuthMode configAuthMode = loginCertAlias != null ? ExchangeAccount.AuthMode.CERT : ExchangeAccount.AuthMode.NORMAL;
      
      String currAccountSignature = accountInDB.signature;
      currAccountSignature = currAccountSignature == null ? "" : currAccountSignature;
      
      if (!StringUtils.equals(accountInDB.email, configEmailAddress)
          || !StringUtils.equals(StringUtils.trimToEmpty(accountInDB.userId), configUsername)
          || !StringUtils.equals(accountInDB.server, configHost)
          || !StringUtils.equals(currAccountSignature, StringUtils.defaultString(configSignature))
          || !StringUtils.equalsIgnoreCase(accountInDB.loginCertificateAlias, loginCertAlias)
          || accountInDB.ssl != configRequireSSL
          || accountInDB.acceptAllCertificates != configTrustAllCert
          || accountInDB.mailNumberOfPastDaysToSync != pastSyncWindow
          || accountInDB.exchangeType != configAuthMode.ordinal()) {
        ret = true;
        LogUtil.debug("ExchangeManagerAFW", "Exchange Account Changed");
      }
    } else {
      ret = true;
      LogUtil.debug("ExchangeManagerAFW", "either accountInDB or exchangeSettings is empty, return true");
    }
    return ret;
  }
  
  /**
   * Only these three payload identifiers are handled. buildPayloadResults marks any other
   * identifier as not recognized.
   */
  private boolean isExchangePayloadKey(String payloadKey) {
    if (StringUtils.equals(payloadKey, "com.telravio.mobile.exchange.eas.payload")
        || StringUtils.equals(payloadKey, "com.telravio.mobile.exchange.eas.androidforwork.certificate")
        || StringUtils.equals(payloadKey, "com.telravio.mobile.exchange.eas.androidforwork.cacert0")
        ) {
      return true;
    }
    return false;
  }
  
  /**
   * Pushes restrictions only when the final status is 4. For CERT accounts that means the key pair
   * was installed; otherwise the status is 32 and nothing is pushed. The row is updated in both
   * cases, together with the alias, which is null when the certificate could not be loaded.
   */
  private void setExchange(ExchangeAccount account) {
    Bundle configBundle = buildAccountBundle(account);
  
    LogUtil.debug("ExchangeManagerAFW", "setExchange: " + account);
    if (account.exchangeType == ExchangeAccount.AuthMode.CERT.ordinal()) {
      //set cert login
      CertificateHolder holder = installUserCert(account);
      configBundle.putString("exchange_login_certificate_alias", holder.alias);
      account.loginCertificateAlias = holder.alias; //keep reference of the login certificate alias.
      account.status = holder.installed ? 4 : 32;
    } else {
      account.status = 4;
    }
    // Stores the device id sent in the bundle, so getEasId later reports the same value the mail
    // app was given.
    account.deviceId = configBundle.getString("exchange_device_id");
    
    if (4 == account.status) {
      devicePolicyManager.setApplicationRestrictions(adminComponent, "com.google.android.gm", configBundle);
    }
    updateAccount(account);
  }
  
  /**
   * Checks whether the Google Play setup has been completed.
   */
  private boolean isAgentEnabled() {
    return AfwManager.getInstance().isGooglePlaySetupComplete();
  }
  
  private void syncAccountSettingsWithGp(ExchangeAccount accountInDB) {
    LogUtil.debug("ExchangeManagerAFW", "syncAccountSettingsWithGP-begin");
    String packageName = "com.google.android.gm";
    if (!GenericUtil.isPackageInstalled(packageName)) {
      // When the package is missing, the status is reset to 1 and the device id cleared, so the
      // next doConfigureAgent pass treats the account as new.
      accountInDB.status = 1;
      accountInDB.deviceId = null;
      updateAccount(accountInDB);
    } else {
      // Reads the restrictions currently in force, so settings are pushed again only when they
      // differ from the stored row.
      Bundle exchangeSettings = devicePolicyManager.getApplicationRestrictions(adminComponent, "com.google.android.gm");
      if (isAccountChanged(accountInDB, exchangeSettings)) {
        setExchange(accountInDB);
      }
    }
    LogUtil.debug("ExchangeManagerAFW", "syncAccountSettingsWithGP-end");
  }
  
  @Override
  public void reset() {
    LogUtil.debug("ExchangeManagerAFW", "resetAll-Begin");
    List<ExchangeAccount> accountsInDB =  queryAccounts("target=?", new String[] {
        Integer.toString(3)});
    int size = accountsInDB.size();
    LogUtil.debug("ExchangeManagerAFW", "accountsInDB.size(): " + size);
    for (int i = 0; i < size; i++) {
      ExchangeAccount account = accountsInDB.get(i);
      account.status = 8;
      doConfigureAgent(account);
    }
    LogUtil.debug("ExchangeManagerAFW", "resetAll-end");
  }

  @Override
  public void applyRemovals(String payloadAppID) {
    LogUtil.debug("ExchangeManagerAFW", "storeExchangeAccountForRemoval id: " + payloadAppID);
    if (!AfwUtils.isAfwMode(IdentityApplication.getInstance())) {
      LogUtil.warn("ExchangeManagerAFW", "we are not in AFW mode, skip reset afw exchange");
      return;
    }
    // Drops the first 48 characters, which is the length of the androidforwork identifier prefix
    // that ExchangeUtils strips the same way.
    String accountName = payloadAppID.substring(48);
    ExchangeUtils.deleteProfileFromPayloadArray(accountName, payloadList);
    accountRemovalList.add(accountName);
    LogUtil.debug("ExchangeManagerAFW", "storeExchangeAccountForRemoval-end");
  }
  
  @Override
  public boolean apply(NSDictionary payload) {
    LogUtil.debug("ExchangeManagerAFW", "savePolicy-begin");
    if (AfwManager.getInstance().isAfwEnabled()) {
      ExchangeUtils.deleteProfileFromRemovalArray(payload, accountRemovalList);
      payloadList.add(payload);
    } else {
      LogUtil.info("ExchangeManagerAFW", "the payload is not saved as the afw profile is not created or entitlement is false");
      return false;
    }
    LogUtil.debug("ExchangeManagerAFW", "savePolicy-end");
    return true;
  }
  
  @Override
  public String getEasId() {
    String accountTypeName = null;
    String selection = "status<>? AND target=?";
    List<ExchangeAccount> accountList = queryAccounts(selection, 
        new String[] {Integer.toString(8),
        Integer.toString(3)});
    if (accountList.size() > 0) {
      accountTypeName = accountList.get(0).deviceId;
    }
    return accountTypeName;
  }
  
  /**
   * In AFW mode, there can be only one exchange account profile pushed to the device;
   */
  @Override
  public void loadPolicies() {
    LogUtil.debug("ExchangeManagerAFW", "loadPolicy begin");
    Context context = IdentityApplication.getInstance();
    if (!AfwUtils.isAfwMode(context)) {
      LogUtil.warn("ExchangeManagerAFW", "we are not in AFW mode, skip reset afw exchange");
      return;
    }
    
    int size = accountRemovalList.size();
    LogUtil.debug("ExchangeManagerAFW", "mAccountRemovalArray.size(): " + size);
    for (int i = 0; i < size; i++) {
      ExchangeAccount accountInDB = getAccountByPayloadName(accountRemovalList.get(i), 3); 
      if (accountInDB != null) {
        accountInDB.status = 8;
        updateAccount(accountInDB);
      }
    }
    accountRemovalList.clear();
    LogUtil.debug("ExchangeManagerAFW", "removeAccount-success");

    size = payloadList.size();
    LogUtil.debug("ExchangeManagerAFW", "mPayloadArray.size(): " + size);
    for (int i = 0; i < size; i++) {
      upsertAccount(payloadList.get(i));
    }
    payloadList.clear();
    startExchange();
    LogUtil.debug("ExchangeManagerAFW", "loadPolicy end");
  }

  @Override
  public void startExchange() {
    LogUtil.debug("ExchangeManagerAFW", "reconfigeFailureExchangeProfiles-Begin");
    List<ExchangeAccount> accountsInDB = queryAccounts("target=?", new String[] {
        Integer.toString(3)} );
    if (accountsInDB.size() > 0) {
      applyAccount(accountsInDB.get(0));
    } else {
      LogUtil.info("ExchangeManagerAFW", "AFW exchange profile is not found");
    }
    LogUtil.debug("ExchangeManagerAFW", "reconfigeFailureExchangeProfiles-End");
  }
  
  @Override
  public void applyAccount(ExchangeAccount account) {
    LogUtil.debug("ExchangeManagerAFW", "startConfigureAgent we configure the account -begin");
    if(existsInDb(account) && AfwUtils.isAfwMode(appContext)) {
      doConfigureAgent(account);
    }
    loadByTarget(3);
    LogUtil.debug("ExchangeManagerAFW", "startConfigureAgent we configure the account -end");
  }

  @Override
  public void countCompliant() {
    if (AfwUtils.isAfwMode(appContext)) {
      super.countCompliant();
      //Google Play setup not completed: the policy is not counted
      if (nonCompliantPolicyCount > 0 && !isAgentEnabled()) {
        policyExists = false;
      }
    } else {
      policyExists = false;
    }
    
  }
  
  @Override
  protected boolean checkPrecondition(NSDictionary profile) {
    return AfwUtils.isAfwMode(context);
  }
  
  @Override
  protected JSONObject buildPayloadResults(NSObject[] payloadArray) throws JSONException {
    JSONObject payloadResults = new JSONObject();
    for (NSObject payloadObj: payloadArray) {
      String payloadKey = getIdentifier(payloadObj);
      JSONObject payloadResult = createResultTemplate(payloadKey);
      if (!StringUtils.isBlank(payloadKey) && (payloadObj instanceof NSDictionary)) {
        //Check if the payload can be handled by the exchange
        if (!isExchangePayloadKey(payloadKey)) {
          markNotRecognized(payloadResult);
        } else if (!isAllowed(payloadKey)) {
          markNotSupported(payloadResult);
        } else {
          LogUtil.info("ExchangeManagerAFW", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
          NSDictionary profile = (NSDictionary) payloadObj;
          
          String[] selectionArgs = new String[] {Integer.toString(3), Integer.toString(8)};
          // Reads the table directly, excluding rows with status 8, so accounts already marked for
          // removal never report Success.
          List<ExchangeAccount> accountsInDb = DBAdapter.getInstance().getEntriesFromTable("exchangeaccount", "target=? AND status<>?", selectionArgs);
          ExchangeAccount accountInDb = null;
          String objectValue = null;
          if (StringUtils.equals("com.telravio.mobile.exchange.eas.payload", payloadKey)) {
            //using name as the key to retrieve the data
            objectValue = profile.objectForKey("name") != null ? ((NSString)profile.objectForKey("name")).toString(): "";
            for (ExchangeAccount acct : accountsInDb) {
              if (StringUtils.equals(objectValue, acct.payloadDisplayName)) {
                accountInDb = acct;
                break;
              }
            }
            if (accountInDb != null) { //account exists in table 'exchangeaccount'
              // Status 4 gives Success and any other status Pending. When no row has this name,
              // the result is NotValid.
              if (accountInDb.status == 4) {
                payloadResult.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
              } else {
                payloadResult.getJSONObject("Result").getJSONObject("Pending").put("name", new JSONObject());
              }
            } else { //account does not exist in table 'exchangeaccount'
              payloadResult.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
            }
          } else if (StringUtils.equals("com.telravio.mobile.exchange.eas.androidforwork.certificate", payloadKey)) {
            byte[] data = null;
            // Success only when the first active account's certificate file reads as non-null. No
            // rows or an IOException gives Failure.
            if (accountsInDb.size() > 0) {
              ExchangeAccount accountInDB = accountsInDb.get(0);
              try {
                data = FileUtility.readFileBytes(accountInDB.clientCertPath);
              } catch (IOException e) {
                LogUtil.errorException("ExchangeManagerAFW", e);
              }
            }
            payloadResult.getJSONObject("Result").getJSONObject(data != null ? "Success" : "Failure").put("name", new JSONObject());
          } else if (StringUtils.equals("com.telravio.mobile.exchange.eas.androidforwork.cacert0", payloadKey)) {
            //LOAD THE CA certificate.
            byte[] data = null;
            try {
              // Reads a fixed file name, whatever accounts are stored.
              data = FileUtility.readFileBytes("telravio_cert_root.cer");
            } catch (IOException e) {
              LogUtil.errorException("ExchangeManagerAFW", e);
            }
            payloadResult.getJSONObject("Result").getJSONObject(data != null ? "Success" : "Failure").put("name", new JSONObject());
          } else {
            LogUtil.error("ExchangeManagerAFW", "the payload: " +  payloadKey + " is not handled");
          }
          summarizeResult(payloadResult);
        }
      } else {
        markNotValid(payloadResult);
      }
      payloadResults.put(payloadKey, payloadResult);
    }
    return payloadResults;
  }
}
