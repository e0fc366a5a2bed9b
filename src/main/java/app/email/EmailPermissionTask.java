/*
 * Enforces the email permission config inside the container whose id the
 * KnoxConfigCloningController holds. It restricts forwarding and HTML mail for listed addresses,
 * re-allows both for other existing accounts, and sets whether accounts may be added. apply needs
 * a config already set, as loadConfig does, because it casts getConfig() and reads it at once.
 * Each restriction and the addition setting is counted, recorded in a results map and reported to
 * PolicyReporter. setApplied(true) runs only when every step returns.
 */
package app.email;

import app.knox.KnoxConfigCloningController;

import app.log.LogUtil;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

public final class EmailPermissionTask extends BasePolicy<KnoxConfigCloningController> {

    public EmailPermissionTask(KnoxConfigCloningController controller) {
        super(controller);
    }

    @Override
    public void apply() {
        // A config of another type makes this cast throw ClassCastException, which the catches
        // below do not handle.
        EmailPermissionConfig config = (EmailPermissionConfig)getConfig();
        try {
            // The container manager is looked up through the enterprise Knox manager using the
            // controller's container id, so every policy below acts on that container.
            KnoxContainerManager containerManager = getController().getEnterpriseKnoxManager().getKnoxContainerManager(this.getController().getContainerId());
            EmailAccountPolicy emailAccountPolicy = containerManager.getEmailAccountPolicy();
            EmailPolicy emailPolicy = containerManager.getEmailPolicy();
            ExchangeAccountPolicy exchangeAccountPolicy = containerManager.getExchangeAccountPolicy();
            HashMap results = new HashMap();
            // The sets drop duplicate addresses, and matched entries are removed as accounts are
            // handled. Example: forwarding [a, a, b] and html [a] give total 2 + 1 = 3 before the
            // addition setting is added.
            HashSet forwardingAddresses = new HashSet(config.getForwardingAddresses());
            HashSet htmlAddresses = new HashSet(config.getHtmlAddresses());
            int total = forwardingAddresses.size() + htmlAddresses.size() + 0;
            // Regular and Exchange accounts go into one list; a null array from either policy is
            // simply skipped.
            Account emailAccounts[] = emailAccountPolicy.getAllEmailAccounts();
            Account easAccounts[] = exchangeAccountPolicy.getAllEASAccounts();
            ArrayList<Account> accounts = new ArrayList<>();
            if (emailAccounts != null) {
                int emailAccountCount = emailAccounts.length;
                for (int index = 0; index < emailAccountCount; index++) {
                    accounts.add(emailAccounts[index]);
                }
            }
            if (easAccounts != null) {
                int easAccountCount = easAccounts.length;
                for (int index = 0; index < easAccountCount; index++) {
                    accounts.add(easAccounts[index]);
                }
            }
            Iterator iterator = accounts.iterator();
            int succeeded = 0;
            // A listed address is restricted; an address missing from the config list is opened up
            // again. The opening-up calls are neither counted nor recorded in results.
            while (iterator.hasNext()) {
                boolean result;
                Account account = (Account)iterator.next();
                LogUtil.debug(tag, "handle account:" + account.emailAddress);
                if (forwardingAddresses.contains(account.emailAddress)) {
                    // The setter is called only when forwarding is currently allowed; an already
                    // restricted address counts as success with no call.
                    if (emailPolicy.getAllowEmailForwarding(account.emailAddress)) {
                        result = emailPolicy.setAllowEmailForwarding(account.emailAddress, false);
                        LogUtil.debug(tag, "actually setAllowEmailForwarding0:false");
                    } else {
                        result = true;
                    }
                    LogUtil.info(tag, ("Set allow email forwarding for " + account.emailAddress + ", result=" + result));
                    // The key is the prefix joined to the address with no separator.
                    results.put("knox_email_permission_allow_forwarding" + account.emailAddress, result);
                    if (result) {
                        succeeded++;
                    }
                    // Removal leaves only addresses with no account for the second pass. A later
                    // account with the same address is left restricted.
                    forwardingAddresses.remove(account.emailAddress);
                } else if (!config.getForwardingAddresses().contains(account.emailAddress)) {
                    emailPolicy.setAllowEmailForwarding(account.emailAddress, true);
                }
                // Checked independently of forwarding, so a single account can contribute two
                // counted items.
                if (htmlAddresses.contains(account.emailAddress)) {
                    if (emailPolicy.getAllowHtmlEmail(account.emailAddress)) {
                        result = emailPolicy.setAllowHtmlEmail(account.emailAddress, false);
                        LogUtil.debug(tag, "actually setAllowHtmlEmail0:false");
                    } else {
                        result = true;
                    }
                    LogUtil.info(tag, ("Set allowed html email for " + account.emailAddress + ", result=" + result));
                    results.put("knox_email_permission_allow_html" + account.emailAddress, result);
                    if (result) {
                        succeeded++;
                    }
                    htmlAddresses.remove(account.emailAddress);
                } else if (!config.getHtmlAddresses().contains(account.emailAddress)) {
                    emailPolicy.setAllowHtmlEmail(account.emailAddress, true);
                }
            }
            // Addresses that did not match any existing account
            iterator = forwardingAddresses.iterator();
            // Leftover addresses are restricted by address alone and are counted and recorded like
            // matched ones.
            while (iterator.hasNext()) {
                String address = (String)iterator.next();
                boolean result;
                if (emailPolicy.getAllowEmailForwarding(address)) {
                    result = emailPolicy.setAllowEmailForwarding(address, false);
                    LogUtil.debug(tag, "actually setAllowEmailForwarding1:false");
                } else {
                    result = true;
                }
                LogUtil.info(tag, "Set allow email forwarding for " + address + ", result=" + result);
                results.put("knox_email_permission_allow_forwarding" + address, result);
                if (result) {
                    succeeded++;
                }
            }
            iterator = htmlAddresses.iterator();
            while (iterator.hasNext()) {
                String address = (String)iterator.next();
                boolean result;
                if (emailPolicy.getAllowHtmlEmail(address)) {
                    result = emailPolicy.setAllowHtmlEmail(address, false);
                    LogUtil.debug(tag, "actually setAllowHtmlEmail1:false");
                } else {
                    result = true;
                }
                LogUtil.info(tag, "Set allowed html email for " + address + ", result=" + result);
                results.put("knox_email_permission_allow_html" + address, result);
                if (result) {
                    succeeded++;
                }
            }

            boolean additionResult;
            // Account addition is changed only when it differs from the config; a matching value
            // counts as success.
            if (emailPolicy.isAccountAdditionAllowed() != config.getAllowAccountAddition()) {
                additionResult = emailPolicy.allowAccountAddition(config.getAllowAccountAddition());
                LogUtil.debug(tag, "actually allowAccountAddition:" + config.getAllowAccountAddition());
            } else {
                additionResult = true;
            }
            LogUtil.info(tag, ("Set allow account addition to " + config.getAllowAccountAddition() + ", result=" + additionResult));
            results.put("knox_email_permission_addition", additionResult);
            // The addition setting always adds one item, so total is never below 1. The example
            // above reports total 4.
            total++;
            if (additionResult) {
                succeeded++;
            }
            // Reached only when nothing above threw. A caught exception skips it, leaving the
            // changed flag set for a later attempt.
            config.setApplied(true);
            PolicyReporter.report("knox_email_permission", total, succeeded, results);
        } catch (SecurityException e) {
            LogUtil.warn(this.tag, ("Failed to apply email permission policy. \n" + e));
            PolicyReporter.report("knox_email_permission", false);
        } catch (NoSuchMethodError e) {
            LogUtil.warnWithCause(this.tag, "Api is not supported", e);
            PolicyReporter.report("knox_email_permission", false);
        }
    }

    @Override
    public void loadConfig() {
        // Rebuilds the config from the currently stored permission items on each call.
        setConfig(new EmailPermissionConfig(KnoxProviderUtils.getEmailPermissions()));
    }
}
