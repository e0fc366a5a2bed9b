/*
 * Implements the account policy on top of a Knox1ContainerController, taking the email and
 * Exchange policy objects from its container manager. Most methods forward straight to the
 * Exchange policy. The exceptions are the duplicate check, which scans all email accounts, and
 * getAccount and getAccounts, which convert Knox Account objects to ExchangeAccountInfo through
 * fromAccount. addNewAccount converts in the other direction through toExchangeAccount. No method
 * catches exceptions, so Knox failures propagate to the caller.
 */
package app.exchange;

import app.knox.Knox1ContainerController;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class ExchangePolicyImpl implements DevicePolicy {

    private EmailAccountPolicy emailPolicy;
    private ExchangeAccountPolicy exchangePolicy;

    public ExchangePolicyImpl(Knox1ContainerController policyController) {
        this.emailPolicy = policyController.getContainerManager().getEmailAccountPolicy();
        this.exchangePolicy = policyController.getContainerManager().getExchangeAccountPolicy();
    }

    @Override
    public ExchangeAccountInfo getAccount(long accountid) {
        Account accountDetails = exchangePolicy.getAccountDetails(accountid);

        if (accountDetails != null) {
            return ExchangeAccountInfo.fromAccount(accountDetails);
        } else {
            return null;
        }

    }

    @Override
    public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId) {
        return exchangePolicy.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, accountId);
    }

    @Override
    public boolean setSSL(boolean ssl, long accountId) {
        return exchangePolicy.setSSL(ssl, accountId);
    }

    @Override
    public boolean deleteAccount(long accountId) {
        return exchangePolicy.deleteAccount(accountId);
    }

    @Override
    public boolean setAccountName(String displayName, long accountId) {
        return exchangePolicy.setAccountName(displayName, accountId);
    }

    @Override
    public boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, long accountId) {
        return exchangePolicy.setDataSyncs(syncCalendar, syncContacts, syncTasks, syncNotes, accountId);
    }

    @Override
    public boolean setAlwaysVibrateOnEmailNotification(boolean alwaysVibrateOnEmailNotification, long accountId) {
        return exchangePolicy.setAlwaysVibrateOnEmailNotification(alwaysVibrateOnEmailNotification, accountId);
    }

    @Override
    public boolean setPastDaysToSync(int pastDaysToSync, long accountId) {
        return exchangePolicy.setPastDaysToSync(pastDaysToSync, accountId);
    }

    @Override
    public boolean setAsDefaultAccount(long accountId) {
        return exchangePolicy.setAsDefaultAccount(accountId);
    }

    @Override
    public boolean isExchangeDuplicateWithEmail(String emailAddress) {
        Account[] accounts = emailPolicy.getAllEmailAccounts();

        if (accounts != null) {
            for (Account account : accounts) {
                if (StringUtils.equalsIgnoreCase(emailAddress, account.emailAddress)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void sendAccountsChangedBroadcast() {
        exchangePolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public void removePendingAccount(String emailAddress, String easUser, String domain, String serverAddress) {
        exchangePolicy.removePendingAccount(emailAddress, easUser, domain, serverAddress);
    }

    @Override
    public boolean setSignature(String signature, long accountId) {
        return exchangePolicy.setSignature(signature, accountId);
    }

    @Override
    public List<ExchangeAccountInfo> getAccounts() {
        List<ExchangeAccountInfo> exchangeAccountInfoList = null;

        Account[] allEASAccounts = exchangePolicy.getAllEASAccounts();

        if (allEASAccounts != null) {
            exchangeAccountInfoList = new ArrayList<>();

            for (Account account : allEASAccounts) {
                exchangeAccountInfoList.add(ExchangeAccountInfo.fromAccount(account));
            }
        }

        return exchangeAccountInfoList;
    }

    @Override
    public long addNewAccount(ExchangeAccountInfo exchangeAccountInfo) {
        return exchangePolicy.addNewAccount(exchangeAccountInfo.toExchangeAccount());
    }

    @Override
    public boolean setSyncSchedules(int peakSyncSchedule, int offPeakSyncSchedule, int roamingSyncSchedule, long accountId) {
        return exchangePolicy.setSyncSchedules(peakSyncSchedule, offPeakSyncSchedule, roamingSyncSchedule, accountId);
    }

    @Override
    public boolean setAcceptAllCertificates(boolean acceptAllCertificates, long accountId) {
        return exchangePolicy.setAcceptAllCertificates(acceptAllCertificates, accountId);
    }

    @Override
    public void setClientAuthCert(byte[] certificate, String certificatePassword, long accountId) {
        exchangePolicy.setClientAuthCert(certificate, certificatePassword, accountId);
    }

}
