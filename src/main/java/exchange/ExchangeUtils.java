/*
 * Static helpers for the Exchange managers. Two of them cancel queued payloads against queued
 * removals by account id, and getAccountIdFromProfile derives that id from the payload identifier.
 * Others match an account reported by the device to a stored account by server and several login
 * spellings, and map result codes. computeAccountStatus sets a stored account's status from the
 * device account list, also recording the matching device account id.
 */
package exchange;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.util.Iterator;
import java.util.List;

import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;

public final class ExchangeUtils {
  
  /**
   * Compares the server and the username/domain of an account in the device with an account from the database.
   * If the policy has no domain, the part after @ in the user id or in the email is used.
   */
  private static boolean isSameAccount(app.knox.aidl.ExchangeAccountSAFE accountInDevice, ExchangeAccount accountInDb) {
    //Only server and username/domain are needed to be the same
    return StringUtils.equalsIgnoreCase(accountInDevice.server, accountInDb.server) 
        && compareUsernameDomain(accountInDevice.login, accountInDb);
  }
  
  private static boolean compareUsernameDomain(String accountInDeviceLogin, ExchangeAccount accountInDb) {
    LogUtil.debug("ExchangeUtils", "compareUsernameDomain-begin accountInDeviceLogin: " + accountInDeviceLogin);
    boolean ret = true;
    String domain = accountInDb.domain;
    if (StringUtils.isBlank(domain)) {
      if (accountInDb.userId.contains("@")) {
        int domainPos = accountInDb.userId.indexOf("@");
        domain = accountInDb.userId.substring(domainPos + 1);
      } else if (accountInDb.email.contains("@")) {
        int domainPos = accountInDb.email.indexOf("@");
        domain = accountInDb.email.substring(domainPos + 1);
      }
    }
    String mUserID = accountInDb.userId;
    // The user part drops everything from the first @, so candidates are never built with the
    // domain written twice.
    if (accountInDb.userId.contains("@")) {
        //user@Domain; 
        int domainPos = accountInDb.userId.indexOf("@");
        mUserID = accountInDb.userId.substring(0, domainPos);
    }

    LogUtil.debug("ExchangeUtils", "The username and domain got from the policy are: " + mUserID + " " + domain);

    String username = mUserID + '@' + domain;
    String possibleDomainUsername2 = domain + '\\' + mUserID;
    String possibleDomainUsername3 = domain + '\\' + mUserID + '@' + domain;
    String possibleDomainUsername4 = mUserID;
    // These two use the stored domain and userId exactly as saved, without the derivation above.
    String possibleDomainUsername5 = accountInDb.domain + '\\' + accountInDb.userId;
    String possibleDomainUsername6 = accountInDb.userId;
    // The branch that matches only decides the log message; any match returns true.
    if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, username)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And accountInDB.mUserID: " + accountInDb.userId + " are equal");
    } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername2)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And possibleDomainUsername2: " + possibleDomainUsername2 + " are equal");
    } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername3)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And possibleDomainUsername3: " + possibleDomainUsername3 + " are equal");
    } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername4)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And possibleDomainUsername4: " + possibleDomainUsername4 + " are equal");
    } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername5)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And possibleDomainUsername5: " + possibleDomainUsername5 + " are equal");
    } else if (StringUtils.equalsIgnoreCase(accountInDeviceLogin, possibleDomainUsername6)) {
      LogUtil.debug("ExchangeUtils", "login: " + accountInDeviceLogin + " And possibleDomainUsername6: " + possibleDomainUsername6 + " are equal");
    } else {
      ret = false;
    }
    LogUtil.debug("ExchangeUtils", "compareUsernameDomain-end: " + ret);
    return ret;
  }
  
  /**
   * Removes at most one payload, the first whose derived account id equals id.
   */
  public static void deleteProfileFromPayloadArray(String id, List<NSDictionary> payloadList) {
    LogUtil.debug("ExchangeUtils", "deleteProfileFromPayloadArray->Begin");
    Iterator<NSDictionary> it = payloadList.iterator();
    while (it.hasNext()) {
      NSDictionary hashmapWrapper = it.next();
      String accountId = ExchangeUtils.getAccountIdFromProfile(hashmapWrapper);
      if(StringUtils.equals(accountId, id)) {
        it.remove();
        LogUtil.debug("ExchangeUtils", "remove account:" + accountId + " from payloadArray success");
        break;
      } 
    }
    LogUtil.debug("ExchangeUtils", "deleteProfileFromPayloadArray->Begin");
  }
  
  /**
   * Removes at most one name, the first equal to the payload's derived account id.
   */
  public static void deleteProfileFromRemovalArray(NSDictionary payload, List<String> accountRemovalList) {
    LogUtil.debug("ExchangeUtils", "deleteProfileFromRemovalArray->Begin");
    String accountId = ExchangeUtils.getAccountIdFromProfile(payload);
    Iterator<String> it = accountRemovalList.iterator();
    while (it.hasNext()) {
      String accountName = it.next();
      if(StringUtils.equals(accountId, accountName)) {
        it.remove();
        LogUtil.debug("ExchangeUtils", "remove account:" + accountName + " from removeList success");
        break;
      }
    }
    LogUtil.debug("ExchangeUtils", "deleteProfileFromRemovalArray->end");
  }
  
  /**
   * 2 maps to 0, 4 maps to 1, and any other value, such as 8, maps to 3.
   */
  public static int mapStatusCode(int resultInt) {
    return 2 == resultInt ? 0 : 4 == resultInt ? 1 : 3;
  }
  
  /**
   * Extracts the account id from the payload identifier; falls back to the payload display name.
   */
  private static String getAccountIdFromProfile(NSDictionary payload) {
    String id = null;
    NSString payloadIdentifier = (NSString) payload.objectForKey("id");
    if (payloadIdentifier != null) {
      String payloadIdStr = payloadIdentifier.toString();
      // Each substring length equals the length of its matched prefix, so the id is whatever
      // follows the prefix. For example, the knox prefix followed by sales yields sales.
      if (payloadIdStr.startsWith("com.telravio.mobile.exchange.eas.safe.")) {
        id = payloadIdStr.substring(38);
      } else if (payloadIdStr.startsWith("com.telravio.mobile.exchange.eas.touchdown.")) {
        id = payloadIdStr.substring(43);
      } else if (payloadIdStr.startsWith("com.telravio.mobile.exchange.eas.knox.")) {
        id = payloadIdStr.substring(38);
      } else if (payloadIdStr.startsWith("com.telravio.mobile.exchange.eas.androidforwork.")) {
        id = payloadIdStr.substring(48);
      }
    }
    if (StringUtils.isBlank(id)) {
      // Used when no prefix matched or the remainder is blank; the display name is read through an
      // ExchangeAccount built from the payload.
      ExchangeAccount account = new ExchangeAccount(payload);
      id = account.payloadDisplayName;
    }
    return id;
  }
  
  /**
   * Null-safe, case-insensitive comparison: two nulls are equal, and one null against a value is
   * not.
   */
  public static boolean equalsIgnoreCaseSafe(String s1, String s2) {
    return StringUtils.equalsIgnoreCase(s1, s2);
  }
  
  /**
   * Returns a new status without writing it to the account; only accountId may be set on it.
   */
  public static int computeAccountStatus(ExchangeAccount accountInDB, app.knox.aidl.ExchangeAccountSAFE[] knoxAccounts) {
    int status = accountInDB.status;
    // Statuses 8 and 2 are returned unchanged.
    if (8 != status && 2 != status) {
      if (knoxAccounts == null) {
        // With no device list, status 32 is kept and every other status becomes 1.
        if (32 != status) {
          status = 1;
        }
      } else {
        // These flags are not reset between device accounts, but the loop exits as soon as either
        // is set, so each pass in effect tests one device account.
        boolean isExchangeAccountExist = false; // The account in payload exist in device
        boolean emailFound = false;
        for (app.knox.aidl.ExchangeAccountSAFE deviceAccount: knoxAccounts) {
          LogUtil.debug("ExchangeUtils", "email in payload: " + accountInDB.email + " email in the device: " + deviceAccount.email );
          if (StringUtils.equalsIgnoreCase(deviceAccount.email, accountInDB.email)) {
            emailFound = true;
          }
          //server and username/domain are equal
          if (isSameAccount(deviceAccount, accountInDB)) {
            isExchangeAccountExist = true;
          }
          // Email and server/login both match gives 4. Exactly one matching gives 16, for example
          // the same email on a different server. In both cases the device account id is copied
          // and the loop stops.
          if(isExchangeAccountExist && emailFound) {
            status = 4;
            accountInDB.accountId = deviceAccount.accountId;
            break;
          } else if (isExchangeAccountExist != emailFound) { //like XOR
            status = 16;
            accountInDB.accountId = deviceAccount.accountId;
            break;
          }
          // No match on this device account: the status becomes 1 unless the stored status is 32.
          // An empty array skips the loop and returns the stored status.
          if (32 != accountInDB.status) {
            status = 1;
          }
        }//end for
      }
    }
    return status;
  }

}
