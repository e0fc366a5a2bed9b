/*
 * Knox 2 variant of the account policy. It keeps the base class's forwarding setters and supplies
 * lookup, listing, adding and the duplicate-email check through its own policy objects, fetched
 * from the enterprise Knox manager for the controller's container id. Every method here catches
 * Throwable and logs it, then falls back to a fixed result: null for lookups and lists, false for
 * the duplicate check and -1 for addNewAccount.
 */
package app.exchange;

import app.knox.KnoxConfigCloningController;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public class ExchangePolicyKnox2Impl extends ExchangePolicyBase {

    private EmailAccountPolicy emailAccountPolicy;
    private ExchangeAccountPolicy exchangeAccountPolicy;

    /**
     * super() runs first and fills the base class's policy fields, which the inherited setters
     * use. If fetching these two fields throws, the error is only logged and they stay null. Each
     * later call then fails inside its own try block and returns its fallback value.
     */
    public ExchangePolicyKnox2Impl(KnoxConfigCloningController policyController) {
        super(policyController);
        try {
            exchangeAccountPolicy = policyController.getEnterpriseKnoxManager().
                                    getKnoxContainerManager(policyController.getContainerId()).getExchangeAccountPolicy();
            emailAccountPolicy = policyController.getEnterpriseKnoxManager().
                                    getKnoxContainerManager(policyController.getContainerId()).getEmailAccountPolicy();
        } catch (Throwable e) {
            LogUtil.errorWithCause(logTag, "ExchangePolicyKnox2Impl", e);
        }
    }

    @Override
    public ExchangeAccountInfo getAccount(long accountIdentifier) {
        try {
            Account account = exchangeAccountPolicy.getAccountDetails(accountIdentifier);
            if (account != null) {
                return ExchangeAccountInfo.fromAccount(account);
            }
        } catch (Throwable e) {
            LogUtil.errorWithCause(logTag, "getAccountDetails", e);
        }
        return null;
    }

    /**
     * Matches case-insensitively across all email accounts, as in ExchangePolicyImpl, but any
     * failure reports "no duplicate" (false) rather than throwing.
     */
    @Override
    public boolean isExchangeDuplicateWithEmail(String emailAddress) {
        try {
            Account[] allEmailAccounts = emailAccountPolicy.getAllEmailAccounts();
            if (allEmailAccounts != null) {
                for (Account account : allEmailAccounts) {
                    if (StringUtils.equalsIgnoreCase(emailAddress, account.emailAddress)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.errorWithCause(logTag, "isExchangeDuplicateWithEmail", e);
        }
        return false;
    }

    @Override
    public List<ExchangeAccountInfo> getAccounts() {
        List<ExchangeAccountInfo> exchangeAccountInfoList = null;

        try {
            Account[] allEASAccounts = exchangeAccountPolicy.getAllEASAccounts();

            if (allEASAccounts != null) {
                exchangeAccountInfoList = new ArrayList<>();

                for (Account account : allEASAccounts) {
                    exchangeAccountInfoList.add(ExchangeAccountInfo.fromAccount(account));
                }
            }
        } catch (Throwable e) {
            // Failures are logged at info level here, unlike the error level used elsewhere, and
            // the method returns null or the partly filled list.
            LogUtil.infoWithCause(logTag, "getAllEASAccounts", e);
        }

        return exchangeAccountInfoList;
    }

    @Override
    public long addNewAccount(ExchangeAccountInfo exchangeAccountInfo) {
        try {
            return exchangeAccountPolicy.addNewAccount(exchangeAccountInfo.toExchangeAccount());
        } catch (Throwable e) {
            LogUtil.errorWithCause(logTag, "addNewAccount", e);
        }
        // -1 is returned only when conversion or the Knox call throws; otherwise Knox's own return
        // value is passed through.
        return -1;
    }

}
