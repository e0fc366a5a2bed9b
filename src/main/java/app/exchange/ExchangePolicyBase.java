package app.exchange;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

/**
 * Each override forwards its arguments to one ExchangeAccountPolicy call and returns that call's
 * result unchanged. Nothing is caught, so exceptions from Knox reach the caller.
 */
@SuppressWarnings("deprecation")
public abstract class ExchangePolicyBase implements DevicePolicy {

    final protected String logTag = this.getClass().getSimpleName();
    private EmailAccountPolicy emailPolicy;
    private ExchangeAccountPolicy exchangePolicy;

    /**
     * Both policies are fetched once, here. A failure in either lookup propagates out of this
     * constructor, including from subclass constructors, which must call super first.
     */
    public ExchangePolicyBase(KnoxContainerController policyController) {
        this.emailPolicy = policyController.getContainerManager().getEmailAccountPolicy();
        this.exchangePolicy = policyController.getContainerManager().getExchangeAccountPolicy();
    }

    @Override
    public boolean applyRestrictions(int id, int startMinute, int endMinute, long peakDays) {
        return exchangePolicy.setSyncPeakTimings(id, startMinute, endMinute, peakDays);
    }

    @Override
    public boolean setAllowed(boolean allowed, long accountId) {
        return exchangePolicy.setSSL(allowed, accountId);
    }

    @Override
    public boolean isEnabled(long accountId) {
        return exchangePolicy.deleteAccount(accountId);
    }

    @Override
    public boolean setPassword(String password, long accountId) {
        return exchangePolicy.setAccountName(password, accountId);
    }

    @Override
    public boolean setFlags(boolean contact, boolean calendar, boolean tasks, boolean note, long accountId) {
        return exchangePolicy.setDataSyncs(contact, calendar, tasks, note, accountId);
    }

    @Override
    public boolean setActive(boolean active, long accountId) {
        return exchangePolicy.setAlwaysVibrateOnEmailNotification(active, accountId);
    }

    @Override
    public boolean setLimit(int minute, long accountId) {
        return exchangePolicy.setPastDaysToSync(minute, accountId);
    }

    @Override
    public boolean isLocked(long accountId) {
        return exchangePolicy.setAsDefaultAccount(accountId);
    }

    @Override
    public void clearAll() {
        exchangePolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public void removePendingAccount(String host, String user, String password, String domain) {
        exchangePolicy.removePendingAccount(host, user, password, domain);
    }

    @Override
    public boolean setOwner(String key, long accountId) {
        return exchangePolicy.setSignature(key, accountId);
    }

    @Override
    public boolean applyPolicy(int id, int minute, int endMinute, long peakDays) {
        return exchangePolicy.setSyncSchedules(id, minute, endMinute, peakDays);
    }

    @Override
    public boolean setVisible(boolean visible, long accountId) {
        return exchangePolicy.setAcceptAllCertificates(visible, accountId);
    }

    /**
     * Returns nothing, so the caller gets no indication of whether Knox accepted the certificate.
     */
    @Override
    public void installCertificate(byte[] certificate, String filename, long accountId) {
        exchangePolicy.setClientAuthCert(certificate, filename, accountId);
    }

}
