package email;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.database.DBAdapter;
import app.knox.aidl.ExchangeAccountSAFE;

/**
 * Compares e-mail account rows (table knox_email) with the accounts the device holds. Status codes
 * are those of the table: 1 configured, 3 settings differ, 4 add again, 5 pending; 0 and 2 are
 * kept as they are.
 */
public final class EmailDeviceChecker {

    private EmailDeviceChecker() {
    }

    /**
     * The status of the row from the device's e-mail accounts, matched by address; a match also
     * gives the row its device account id. A null list counts as no account on the device.
     */
    public static int getStatus(EmailAccount account, ExchangeAccountSAFE[] deviceAccounts) {
        int status = account.status;
        boolean existsInDevice = false;
        if (deviceAccounts != null) {
            for (ExchangeAccountSAFE device : deviceAccounts) {
                if (device != null && StringUtils.equalsIgnoreCase(device.email, account.emailAddress)) {
                    existsInDevice = true;
                    account.accountId = device.accountId;
                    if (2 != account.status && 0 != account.status) {
                        boolean sameIncomingLogin = StringUtils.equalsIgnoreCase(account.inComingServerLogin,
                                device.incomingServer != null ? device.incomingServer.login : null);
                        boolean sameOutgoingLogin = StringUtils.equalsIgnoreCase(account.outGoingServerLogin,
                                device.outgoingServer != null ? device.outgoingServer.login : null);
                        boolean sameProtocol = StringUtils.equalsIgnoreCase(account.outGoingProtocol,
                                device.outgoingServer != null ? device.outgoingServer.protocol : null);
                        status = sameIncomingLogin && sameOutgoingLogin && sameProtocol ? 1 : 3;
                    }
                    break;
                }
            }
        }
        if (!existsInDevice && 5 != status) {
            status = 4;
        }
        return status;
    }

    /** Whether an Exchange account of the device already uses this address. */
    public static boolean isDuplicate(String emailAddress, ExchangeAccountSAFE[] easAccounts) {
        if (easAccounts != null) {
            for (ExchangeAccountSAFE eas : easAccounts) {
                if (eas != null && StringUtils.equalsIgnoreCase(eas.email, emailAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * State of the Knox e-mail accounts (target 2) for the setup list: null without any, 1 when all
     * are configured, 3 when none is, 2 otherwise.
     */
    public static Integer getCheckResult() {
        List<EmailAccount> accounts = DBAdapter.getInstance().getKnoxEmails("target=?", new String[] {"2"});
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        int configured = 0;
        for (EmailAccount account : accounts) {
            if (account.status == 1) {
                configured++;
            }
        }
        return configured == accounts.size() ? 1 : configured == 0 ? 3 : 2;
    }
}
