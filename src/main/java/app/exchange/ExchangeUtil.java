/*
 * Decides how an incoming Exchange account relates to the accounts already on the device.
 * findMatchingAccount walks the stored list and compares email addresses case-insensitively.
 * Through isSameAccount it also compares the server address and runs a login-form check in
 * compareUsernameDomain. On a match it copies the stored accountId into the incoming object and
 * returns a status code; otherwise the code comes from the incoming status.
 */
package app.exchange;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public final class ExchangeUtil {
    /**
     * Returns true when username equals, ignoring case, any of six login forms built from the
     * account; the order only picks the log line. Needs a non-null easUser, and a non-null
     * emailAddress when the domain is blank and easUser has no '@'.
     */
    private static boolean compareUsernameDomain(String username, ExchangeAccountInfo accountInDB) {
        LogUtil.debug("ExchangeUtilKnox", "compareUsernameDomain-begin login: " + username);
        String domain = accountInDB.domain;
        boolean validated = false;
        // A blank domain is taken from the text after the first '@' of easUser, else of
        // emailAddress; with neither it stays blank.
        if (StringUtils.isBlank(domain)) {
            if (accountInDB.easUser.contains("@")) {
                int index = accountInDB.easUser.indexOf("@");
                domain = accountInDB.easUser.substring(index + 1);
            } else if (accountInDB.emailAddress.contains("@")) {
                int mailIndex = accountInDB.emailAddress.indexOf("@");
                domain = accountInDB.emailAddress.substring(mailIndex + 1);
            }
        }

        String userNameWithoutDomain = accountInDB.easUser;
        if (accountInDB.easUser.contains("@")) {
            int index = accountInDB.easUser.indexOf("@");
            userNameWithoutDomain = accountInDB.easUser.substring(0, index);
        }
        LogUtil.debug("ExchangeUtilKnox","The username and domain got from the policy are: "+userNameWithoutDomain+ " " + domain);

        String possibleDomainUsername1 = userNameWithoutDomain + "@" + domain;
        String possibleDomainUsername2 = domain + "\\" + userNameWithoutDomain;
        String possibleDomainUsername3 = domain + "\\" + userNameWithoutDomain + "@" + domain;
        String possibleDomainUsername4 = userNameWithoutDomain;
        // The last two forms use the stored domain and easUser as given, without the fallback or
        // the '@' stripping.
        String possibleDomainUsername5 = accountInDB.domain + "\\" + accountInDB.easUser;
        String possibleDomainUsername6 = accountInDB.easUser;


        if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername1)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And accountInDB.mUserID: " + accountInDB.easUser + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername2)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And possibleDomainUsername2: " + possibleDomainUsername2 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername3)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And possibleDomainUsername3: " + possibleDomainUsername3 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername4)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And possibleDomainUsername4: " + possibleDomainUsername4 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername5)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And possibleDomainUsername5: " + possibleDomainUsername5 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, possibleDomainUsername6)) {
            validated = true;
            LogUtil.debug("ExchangeUtilKnox", "login: " + username + " And possibleDomainUsername6: " + possibleDomainUsername6 + " are equal");
        }

        LogUtil.debug("ExchangeUtilKnox","compareUsernameDomain-end: " + validated);
        return validated;
    }

    /**
     * Statuses 8 and 2 return untouched. The first stored account matching on both email and
     * account returns 4, and one matching on exactly one of them returns 16; either way the
     * incoming object gets its accountId.
     */
    public static int findMatchingAccount(ExchangeAccountInfo accountInfo, List<ExchangeAccountInfo> accounts) {
        int status = accountInfo.status;
        if (8 == status || 2 == status) {
            return status;
        }
        //first check if email is already used by any of the existing accounts
        boolean isAccount = false;
        boolean isEmail = false;
        if (accounts != null) {
            for (ExchangeAccountInfo accountInDB : accounts) {
                LogUtil.debug("ExchangeUtilKnox", "email in payload: "+ accountInfo.emailAddress + " email in the device: " + accountInDB.emailAddress);
                //check for email address
                if (StringUtils.equalsIgnoreCase(accountInDB.emailAddress, accountInfo.emailAddress)) {
                    isEmail = true;
                }
                //check if it is the same account of user and domain is same as exchange server address
                if(isSameAccount(accountInDB, accountInfo)){
                    isAccount = true;
                }
                // Either flag becoming true ends the loop in that same pass, so both act per
                // stored account.
                if(isAccount && isEmail){
                    accountInfo.accountId = accountInDB.accountId;
                    return 4;
                } else if (isAccount != isEmail){
                    accountInfo.accountId = accountInDB.accountId;
                    return 16;
                }
                if(32 != accountInfo.status){
                    status = 1;
                }
            }
            // A non-null empty list returns the incoming status unchanged; otherwise a status
            // other than 32 becomes 1.
            return status;
        }
        if (32 != status) {
            status = 1;
        }
        return status;
    }

    private static boolean isSameAccount(ExchangeAccountInfo accountInDB, ExchangeAccountInfo accountInfo) {
        boolean matches = false;
        String serverAddress = accountInDB.serverAddress;
        String domain = accountInDB.domain;
        if (StringUtils.equalsIgnoreCase(serverAddress, accountInfo.serverAddress)) {
            // Passes the stored domain as the login to test and the incoming account as the source
            // of the candidate forms.
            if(compareUsernameDomain(domain, accountInfo)) {
                matches = true;
            }
        }
        return matches;
    }
}
