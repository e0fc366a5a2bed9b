/*
 * Applies the configured email restrictions to the Knox container and reports how many settings
 * took effect. apply() reads an EmailPermissionConfig, which loadConfig() must have stored first.
 * It walks every email and Exchange account to turn off forwarding and HTML mail for the listed
 * addresses and turn them back on for unlisted ones. It then handles listed addresses with no
 * matching account, and syncs the account-addition flag. One summary report goes to
 * PolicyReporter, with a status entry per restricted address plus one for account addition.
 */
package app.email;

import app.knox.Knox1ContainerController;
import app.log.LogUtil;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Policy task bound to a Knox1ContainerController, which supplies the KnoxContainerManager whose
 * email, Exchange and email-settings policies are read and changed.
 */
public final class Knox1EmailPermissionTask extends BasePolicy<Knox1ContainerController> {
    public Knox1EmailPermissionTask(Knox1ContainerController containerController) {
        super(containerController);
    }

    /**
     * A SecurityException or NoSuchMethodError from any Knox call aborts the whole run. Settings
     * changed before the failure stay changed, the config is not marked applied, and a single
     * failed report is sent instead of the counted one.
     */
    @Override
    public void apply() {
        EmailPermissionConfig emailPermissionConfig = (EmailPermissionConfig) getConfig();
        try {
            // Knox container manager.
            KnoxContainerManager manager = getController().getContainerManager();
            final EmailAccountPolicy emailAccountPolicy = manager.getEmailAccountPolicy();
            final EmailPolicy emailPolicy = manager.getEmailPolicy();
            final ExchangeAccountPolicy exchangeAccountPolicy = manager.getExchangeAccountPolicy();
            boolean result;
            // Keys are the setting prefix joined directly to the address, so "a@x" gives
            // "knox_email_permission_allow_forwardinga@x". A repeated address overwrites its
            // earlier entry.
            Map<String, Boolean> statusMap = new HashMap<>();
            // These copies are working sets: each address is removed once an account handles it.
            // Whatever remains afterwards is an address with no account on the device. The config
            // lists themselves stay untouched for the membership checks below.
            Set<String> restrictForwardingSet = new HashSet<>(emailPermissionConfig.getForwardingAddresses());
            Set<String> restrictHtmlSet = new HashSet<>(emailPermissionConfig.getHtmlAddresses());
            // The total counts distinct addresses, not accounts. For example, forwarding {a, b}
            // and HTML {a} give 3, and the account-addition step later adds 1 for 4.
            int totalSize = restrictForwardingSet.size() + restrictHtmlSet.size() + 0;
            Account[] emailAccounts = emailAccountPolicy.getAllEmailAccounts();
            Account[] easAccounts = exchangeAccountPolicy.getAllEASAccounts();
            // Either policy may return null for its account list. Each null array is skipped, so
            // an empty or missing list just leaves fewer accounts to walk.
            List<Account> allAccounts = new ArrayList<>();
            if(emailAccounts != null) {
                for(Account a: emailAccounts) {
                    allAccounts.add(a);
                }
            }
            if (easAccounts != null) {
                for (Account a : easAccounts) {
                    allAccounts.add(a);
                }
            }

            int totalSuccessful = 0;

            // Accounts whose address is not in the config get forwarding and HTML re-enabled.
            // Those writes are neither counted nor put in statusMap, so they don't affect the
            // reported totals.
            for (Account a : allAccounts) {
                LogUtil.debug(TAG, "handle account:" + a.emailAddress);
                if(restrictForwardingSet.contains(a.emailAddress)) {
                    // The setter is called only when forwarding is currently allowed. An address
                    // already restricted counts as a success without another write.
                    if(emailPolicy.getAllowEmailForwarding(a.emailAddress)) {
                        result = emailPolicy.setAllowEmailForwarding(a.emailAddress, false);
                        LogUtil.debug(TAG, "actually setAllowEmailForwarding0:false");
                    } else {
                        result = true;
                    }
                    LogUtil.info(TAG, "Set allow email forwarding for " + a.emailAddress + ", result=" + result);
                    statusMap.put("knox_email_permission_allow_forwarding" + a.emailAddress, result);
                    if(result)
                        totalSuccessful++;
                    // Removing the address means a second account with the same address, such as
                    // an Exchange copy of an email account, misses this branch. The else-if below
                    // still sees the address in the config list, so it does not re-enable
                    // forwarding for that copy.
                    restrictForwardingSet.remove(a.emailAddress);
                } else if (!emailPermissionConfig.getForwardingAddresses().contains(a.emailAddress)) {
                    emailPolicy.setAllowEmailForwarding(a.emailAddress, true);
                }
                if(restrictHtmlSet.contains(a.emailAddress)) {
                    if(emailPolicy.getAllowHtmlEmail(a.emailAddress)) {
                        result = emailPolicy.setAllowHtmlEmail(a.emailAddress, false);
                        LogUtil.debug(TAG, "actually setAllowHtmlEmail0:false");
                    } else {
                        result = true;
                    }
                    LogUtil.info(TAG, "Set allowed html email for " + a.emailAddress + ", result=" + result);
                    statusMap.put("knox_email_permission_allow_html" + a.emailAddress, result);
                    if(result)
                        totalSuccessful++;
                    restrictHtmlSet.remove(a.emailAddress);
                } else if (!emailPermissionConfig.getHtmlAddresses().contains(a.emailAddress)) {
                    emailPolicy.setAllowHtmlEmail(a.emailAddress, true);
                }
            }

            // Addresses left here matched no account. The restriction is still set by address so
            // it holds even without an account, and each one is counted like an account match.
            for (String address : restrictForwardingSet) {
                if (emailPolicy.getAllowEmailForwarding(address)) {
                    result = emailPolicy.setAllowEmailForwarding(address, false);
                    LogUtil.debug(TAG, "actually setAllowEmailForwarding1:false");
                } else {
                    result = true;
                }
                LogUtil.info(TAG, "Set allow email forwarding for " + address + ", result=" + result);
                statusMap.put("knox_email_permission_allow_forwarding" + address, result);
                if (result)
                    totalSuccessful++;
            }

            for (String address : restrictHtmlSet) {
                if (emailPolicy.getAllowHtmlEmail(address)) {
                    result = emailPolicy.setAllowHtmlEmail(address, false);
                    LogUtil.debug(TAG, "actually setAllowHtmlEmail1:false");
                } else {
                    result = true;
                }
                LogUtil.info(TAG, "Set allowed html email for " + address + ", result=" + result);
                statusMap.put("knox_email_permission_allow_html" + address, result);
                if (result)
                    totalSuccessful++;
            }

            // Writes only when the device flag differs from the config. A match counts as success.
            if (emailPolicy.isAccountAdditionAllowed() != emailPermissionConfig.getAllowAccountAddition()) {
                result = emailPolicy.allowAccountAddition(emailPermissionConfig.getAllowAccountAddition());
                LogUtil.debug(TAG, "actually allowAccountAddition:" + emailPermissionConfig.getAllowAccountAddition());
            } else {
                result = true;
            }
            LogUtil.info(TAG, "Set allow account addition to " + emailPermissionConfig.getAllowAccountAddition() + ", result=" + result);
            statusMap.put("knox_email_permission_addition", result);
            // Adds the single account-addition setting to the total computed from the address
            // sets.
            totalSize++;
            if (result)
                totalSuccessful++;
            // Marked applied whenever this point is reached, even if some individual settings
            // returned false. The partial outcome is visible only in the success count and
            // statusMap.
            emailPermissionConfig.setApplied(true);

            PolicyReporter.report("knox_email_permission", totalSize, totalSuccessful, statusMap);
        } catch (SecurityException e) {
            LogUtil.warn(TAG, "Failed to apply email permission policy. \n" + e);
            PolicyReporter.report("knox_email_permission", false);
        } catch (NoSuchMethodError e) {
            LogUtil.warnWithCause(TAG, "Api is not supported", e);
            PolicyReporter.report("knox_email_permission", false);
        }
    }

    @Override
    public void loadConfig() {
        // apply casts getConfig() to EmailPermissionConfig, so loadConfig must have set it first.
        setConfig(new EmailPermissionConfig(KnoxProviderUtils.getEmailPermissions()));
    }
}
