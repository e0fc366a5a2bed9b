/*
 * Base for Knox-backed account policies. The constructor fetches an ExchangeAccountPolicy from the
 * controller's container manager, and every setter or command here forwards its arguments to that
 * object, returning Knox's result unchanged. None of these methods catches exceptions, so Knox
 * errors reach the caller. Account lookup, listing, adding and the duplicate-email check are not
 * defined here and are left to subclasses such as ExchangePolicyKnox2Impl.
 */
package app.exchange;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

@SuppressWarnings("deprecation")
public abstract class ExchangePolicyBase implements DevicePolicy {

    /**
     * getClass() is resolved at runtime, so the tag is the concrete subclass's name: an
     * ExchangePolicyKnox2Impl instance logs under "ExchangePolicyKnox2Impl".
     */
    final protected String logTag = this.getClass().getSimpleName();
    private EmailAccountPolicy emailPolicy;
    private ExchangeAccountPolicy exchangePolicy;

    /**
     * Both policy objects are taken from the same container manager returned by policyController.
     * The controller must therefore already be able to provide that manager when a subclass is
     * constructed.
     */
    public ExchangePolicyBase(KnoxContainerController policyController) {
        this.emailPolicy = policyController.getContainerManager().getEmailAccountPolicy();
        this.exchangePolicy = policyController.getContainerManager().getExchangeAccountPolicy();
    }

    @Override
    public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId) {
        // The boolean is whatever Knox reports for the given account; no checks are made on the
        // day or minute values before forwarding.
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
