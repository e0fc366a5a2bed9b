package app.exchange;

import app.knox.ContainerManagerBase;
import app.log.LogUtil;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reconciles the stored Exchange account records with the device. loadAccounts reads the records,
 * and syncAccounts applies each record and then marks the data clean.
 */
public abstract class ExchangeSyncAdapter<T extends ContainerManagerBase> extends BasePolicy<T> {
    /*****************************************************************************************************************
     *  Class Constructors
     ****************************************************************************************************************/
    protected ExchangeSyncAdapter(T containerManager) {
        super(containerManager);
    }

    /******************************************************************************************************************
     *  Abstract Functions
     ******************************************************************************************************************/
    protected abstract DevicePolicy getExchangeManager();

    /**
     * Add Account to device.
     *
     * @param exchangePolicy     - The {@link DevicePolicy} object to interface with the exchange APIs.
     * @param exchangeAccountInfo         - {@link ExchangeAccountInfo} to be added.
     * @return Returns a integer value of the new account status: 32 if the account was added, otherwise 1.
     */
    private int addExchangeAccount(DevicePolicy exchangePolicy, ExchangeAccountInfo exchangeAccountInfo) {
        long accountId;
        // Starts at 1, so a failed add reports the same status as a pending add.
        int status = 1;

        exchangePolicy.removePendingAccount(exchangeAccountInfo.emailAddress, exchangeAccountInfo.easUser,
                exchangeAccountInfo.domain, exchangeAccountInfo.serverAddress);

        LogUtil.info(TAG, "It's a create");
        LogUtil.debug(TAG, "checkCertPath->" + exchangeAccountInfo.clientCertPath);

        accountId = exchangePolicy.addNewAccount(exchangeAccountInfo);

        // Any id of 0 or more counts as success. For example, an id of -1 leaves the status at 1.
        if (accountId > -1) {
            status = 32;
            exchangeAccountInfo.accountId = accountId;
            // Only runs after a successful add.
            exchangePolicy.sendAccountsChangedBroadcast();
        }

        LogUtil.info(TAG, "Add exchange account result:" + accountId);

        return status;
    }


    /**
     * delete {@link ExchangeAccountInfo}.
     *
     * @param exchangePolicy - The {@link DevicePolicy} object to interface with the exchange APIs.
     * @param exchangeAccountInfo - {@link ExchangeAccountInfo} to be deleted.
     */
    private void deleteExchangeAccount(DevicePolicy exchangePolicy, ExchangeAccountInfo exchangeAccountInfo) {
        // An accountId below 0 means the account was never created on the device.
        if (exchangeAccountInfo.accountId > -1) {
            resetSmartCardAuthentication(exchangePolicy, exchangeAccountInfo);

            // This result is only written to the log line below.
            boolean isDeleted = exchangePolicy.deleteAccount(exchangeAccountInfo.accountId);
            LogUtil.debug(TAG, "Account deleted:" + isDeleted);
            try {
                // Blocks the calling thread for one second after each delete. An interrupt ends
                // the pause early, is logged and the interrupt flag is restored.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.warn(TAG, "failed to sleep for 1 second with error: " + e);
                Thread.currentThread().interrupt();
            }
        } else {
            LogUtil.info(TAG, "Not a valid account or not yet configured by user");
            exchangePolicy.removePendingAccount(exchangeAccountInfo.emailAddress, exchangeAccountInfo.easUser,
                    exchangeAccountInfo.domain, exchangeAccountInfo.serverAddress);
        }
    }


    /**
     * Computes the account's status against the device and applies the pending change:
     * adds, re-creates, updates or deletes the account, then stores a changed status.
     *
     * @param exchangeAccountInfo - {@link ExchangeAccountInfo} object.
     */
    private void applyExchangePolicy(ExchangeAccountInfo exchangeAccountInfo) {
        LogUtil.debug(TAG, "doApplyKnoxExchange: account email is: " + exchangeAccountInfo.emailAddress);

        int status;
        DevicePolicy exchangePolicy;

        try {
            // A null manager skips this account entirely, and no status is written.
            exchangePolicy = getExchangeManager();
            if (exchangePolicy == null) {
                return;
            }

            // Status codes handled here: 1 adds, 2 re-creates, 4 syncs settings, 8 deletes. Any
            // other value, such as 18, is only stored if it changed.
            status = computeAccountStatus(exchangePolicy, exchangeAccountInfo);
            switch (status) {
            case 1:
                status = addExchangeAccount(exchangePolicy, exchangeAccountInfo);
                break;

            case 2:
                // Re-create the account: delete an existing one first, then add it again.
                if (exchangeAccountInfo.accountId != -1) {
                    deleteExchangeAccount(exchangePolicy, exchangeAccountInfo);
                    // account is deleted update db for creation.
                    exchangeAccountInfo.accountId = -1;
                }
                // addExchangeAccount returns 32 or 1, which replaces the re-create status of 2.
                status = addExchangeAccount(exchangePolicy, exchangeAccountInfo);
                break;

            case 4:
                /* Sync changed settings to the existing account. */
                syncPolicySettings(exchangePolicy, exchangeAccountInfo);
                break;

            case 8:
                // Delete the account.
                deleteExchangeAccount(exchangePolicy, exchangeAccountInfo);
                // Removes the database row after the device-side delete. When the status is 8
                // because the stored status was 8, the check below sees no change and does not
                // write the row back.
                KnoxProviderUtils.deleteExchangeAccount(exchangeAccountInfo.correlationId);
                break;

            default:
                break;
            }

            // Compares against the stored status, so a pass that computes the same value writes
            // nothing.
            if (status != exchangeAccountInfo.status) {
                // The status is changed. We need to update the account status in DB.
                exchangeAccountInfo.status = status;
                KnoxProviderUtils.updateExchangeAccount(exchangeAccountInfo);
            }
        } catch (SecurityException se) {
            // Only SecurityException and IOException are caught. The account is skipped, and
            // syncAccounts moves on to the next one.
            LogUtil.warn(TAG, "Failed to apply exchange policy. \n" + se);
        } catch (IOException e) {
            LogUtil.error(TAG, "Failed to apply exchange policy. \n" + e);
        }

        LogUtil.debug(TAG, "doApplyKnoxExchange-end");
    }

    /**
     * reset exchange smart card authentication. Only logs; no reset is performed.
     *
     * @param exchangePolicy - The {@link DevicePolicy} object to interface with the exchange APIs.
     * @param exchangeAccountInfo - {@link ExchangeAccountInfo} to be added.
     * @return always {@code false}.
     */
    private boolean resetSmartCardAuthentication(DevicePolicy exchangePolicy, ExchangeAccountInfo exchangeAccountInfo) {
        LogUtil.info(TAG, "resetSmartCardAuthentication");
        LogUtil.info(TAG, "resetSmartCardAuthentication success" + true);
        return false;
    }


    /**
     * Pushes each setting that differs from the device's current copy. The certificate, accept-all
     * and SSL settings are applied on every call regardless.
     */
    private void syncPolicySettings(DevicePolicy exchangePolicy, ExchangeAccountInfo exchangeAccountInfo) {
        boolean isSuccess;
        String debugText;
        // authType is compared by enum ordinal, so reordering AuthType changes which accounts get
        // a certificate installed.
        if (exchangeAccountInfo.exchangeType == ExchangeAccountInfo.AuthType.NORMAL.ordinal()) {
            // there is no cert pass in auth scheme
            exchangePolicy.setClientAuthCert(null, null, exchangeAccountInfo.accountId);
        } else {
            exchangePolicy.setClientAuthCert(exchangeAccountInfo.certificateData,
                    exchangeAccountInfo.certificatePassword, exchangeAccountInfo.accountId);
        }
        isSuccess = exchangePolicy.setAcceptAllCertificates(exchangeAccountInfo.acceptAllCertificates, exchangeAccountInfo.accountId);
        debugText = "setAcceptAllCertificates:" + exchangeAccountInfo.acceptAllCertificates + ", result:" + isSuccess;
        LogUtil.debug(TAG, debugText);
        isSuccess = exchangePolicy.setSSL(exchangeAccountInfo.ssl, exchangeAccountInfo.accountId);
        LogUtil.debug(TAG, "setSSL:" + exchangeAccountInfo.ssl + ", result:" + isSuccess);

        // When the device has no copy, only the unconditional settings above are applied.
        ExchangeAccountInfo exchangeAccountInfoLatest = exchangePolicy.getAccount(exchangeAccountInfo.accountId);
        if (exchangeAccountInfoLatest != null) {
            // check to see whether the exchange account name changed.
            if (!exchangeAccountInfoLatest.displayName.equals(exchangeAccountInfo.displayName)) {
                isSuccess = exchangePolicy.setAccountName(exchangeAccountInfo.displayName, exchangeAccountInfo.accountId);
                LogUtil.debug(TAG, "exchangePolicy.setAccountName, result=" + isSuccess);
            }

            // check whether the device notification differs. if different then set the notification to account.
            if (exchangeAccountInfoLatest.alwaysVibrateOnEmailNotification != exchangeAccountInfo.alwaysVibrateOnEmailNotification) {
                isSuccess = exchangePolicy.setAlwaysVibrateOnEmailNotification(exchangeAccountInfo.alwaysVibrateOnEmailNotification,
                        exchangeAccountInfo.accountId);
                LogUtil.debug(TAG, "mEmailNotificationVibrateAlways:" + exchangeAccountInfo.alwaysVibrateOnEmailNotification
                        + ", result:" + isSuccess);

            }

            // if the calendar sync or the contact sync differs, set the sync settings in the account.
            if ((exchangeAccountInfoLatest.syncCalendar != exchangeAccountInfo.syncCalendar)
                    || (exchangeAccountInfoLatest.syncContacts != exchangeAccountInfo.syncContacts)) {
                // Tasks and notes keep the device's current values. Only calendar and contacts
                // come from the record, where 1 means enabled.
                isSuccess = exchangePolicy.setDataSyncs(exchangeAccountInfo.syncCalendar == 1,
                        exchangeAccountInfo.syncContacts == 1,
                        exchangeAccountInfoLatest.syncTasks, exchangeAccountInfoLatest.syncNotes,
                        exchangeAccountInfo.accountId);
                debugText = "setDataSyncs:syncCalendar, syncContact:" + exchangeAccountInfo.syncCalendar
                        + "," + exchangeAccountInfo.syncContacts
                        + ", result:" + isSuccess;
                LogUtil.debug(TAG, debugText);
            }

            // check whether the days to sync differ. If different need to set the days to
            // sync to account
            if (exchangeAccountInfoLatest.passedSyncDays != exchangeAccountInfo.passedSyncDays) {
                isSuccess = exchangePolicy.setPastDaysToSync(exchangeAccountInfo.passedSyncDays, exchangeAccountInfo.accountId);
                LogUtil.debug(TAG, "setPastDaysToSync:" + exchangeAccountInfo.passedSyncDays + ", result:" + isSuccess);
            }

            // if a signature is given and differs, set it in the account
            if (exchangeAccountInfo.signature != null
                    && !StringUtils.equals(exchangeAccountInfoLatest.signature, exchangeAccountInfo.signature)) {
                isSuccess = exchangePolicy.setSignature(exchangeAccountInfo.signature, exchangeAccountInfo.accountId);
                LogUtil.debug(TAG, "checkPolicySingatureNotNull" + exchangeAccountInfo.signature + ", result:" + isSuccess);
            }

            // update the peak sync timings when they differ.
            if ((exchangeAccountInfoLatest.peakDays != exchangeAccountInfo.peakDays)
                    || (exchangeAccountInfoLatest.peakStartMinute != exchangeAccountInfo.peakStartMinute)
                    || (exchangeAccountInfoLatest.peakEndMinute != exchangeAccountInfo.peakEndMinute)) {
                isSuccess = exchangePolicy.setSyncPeakTimings(exchangeAccountInfo.peakDays,
                        exchangeAccountInfo.peakStartMinute, exchangeAccountInfo.peakEndMinute,
                        exchangeAccountInfo.accountId);
                debugText = "setSyncPeakTimings:mPeakDays,mPeakStartMinute,mPeakEndMinute:"
                        + exchangeAccountInfo.peakDays + "," + exchangeAccountInfo.peakStartMinute + ","
                        + exchangeAccountInfo.peakEndMinute + ", result:" + isSuccess;
                LogUtil.debug(TAG, debugText);

            }

            // update the sync schedules when they differ.
            if ((exchangeAccountInfoLatest.peakSyncSchedule != exchangeAccountInfo.peakSyncSchedule)
                    || (exchangeAccountInfoLatest.offPeakSyncSchedule != exchangeAccountInfo.offPeakSyncSchedule)
                    || (exchangeAccountInfoLatest.roamingSyncSchedule != exchangeAccountInfo.roamingSyncSchedule)) {
                isSuccess = exchangePolicy.setSyncSchedules(exchangeAccountInfo.peakSyncSchedule,
                        exchangeAccountInfo.offPeakSyncSchedule, exchangeAccountInfo.roamingSyncSchedule,
                        exchangeAccountInfo.accountId);
                debugText = "setSyncSchedules:mPeakSyncSchedule,mOffPeakSyncSchedule,mRoamingSyncSchedule:"
                        + exchangeAccountInfo.peakSyncSchedule + "," + exchangeAccountInfo.offPeakSyncSchedule + ","
                        + exchangeAccountInfo.roamingSyncSchedule + ", result:" + isSuccess;
                LogUtil.debug(TAG, debugText);
            }
            // make the account the default account when requested.
            if (!exchangeAccountInfoLatest.isDefault && exchangeAccountInfo.isDefault) {
                isSuccess = exchangePolicy.setAsDefaultAccount(exchangeAccountInfo.accountId);
                LogUtil.debug(TAG, "setAdDefaultAccount:" + isSuccess);
            }
        } // end of exchangeAccountInfoLatest

        // Runs whether or not a device copy was found.
        exchangePolicy.sendAccountsChangedBroadcast();

    }


    /**
     * This method computes the account status from the state of the account on the device.
     *
     * @param exchangePolicy            - The {@link DevicePolicy} object to interface with the exchange APIs.
     * @param exchangeAccountInfo       - The {@link ExchangeAccountInfo} object for which the status is to be updated.
     * @return ExchangeStatus           - Returns an integer of the new status.
     * @throws IOException
     */
    private int computeAccountStatus(DevicePolicy exchangePolicy, ExchangeAccountInfo exchangeAccountInfo) throws IOException {
        int status = exchangeAccountInfo.status;
        LogUtil.debug(TAG, "updateStatusWithContainer-begin accountInDB.mStatus: " + exchangeAccountInfo.status);

        // An account marked for deletion (8) keeps its status.
        if (8 != status && exchangePolicy != null) {
            int statusNew;
            boolean isDuplicateWithEmail = exchangePolicy.isExchangeDuplicateWithEmail(exchangeAccountInfo.emailAddress);

            if (isDuplicateWithEmail) {
                // Whenever an email account has this address, this returns 18, which no case in
                // applyExchangePolicy acts on; the value is only stored.
                statusNew = 18;
            } else {

                statusNew = ExchangeUtil.findMatchingAccount(exchangeAccountInfo, exchangePolicy.getAccounts());
            }

            LogUtil.debug(TAG, "updateStatusWithContainer-end statusNew: " + statusNew + " accountInDB.mStatus: "
                    + exchangeAccountInfo.status);
            return statusNew;
        }
        return status;
    }


    /******************************************************************************************************************
     *  Overridden Functions
     ******************************************************************************************************************/
    @Override
    public void apply() {
        // Expects loadAccounts to have set a DeviceAccounts object as the policy data; any other
        // type fails the cast.
        for (ExchangeAccountInfo account : ((DeviceAccounts) getConfig()).getAccounts()) {
            // Apply policy to the container manager
            applyExchangePolicy(account);
        }

        // Mark all accounts as clean.
        getConfig().setApplied(true);
    }


    @Override
    public void loadConfig() {
        // Replaces the policy data with a fresh read of every stored account.
        setConfig(new DeviceAccounts(KnoxProviderUtils.getExchanges()));
    }

    public void applyPolicyByCorrelationId(String correlationId) {
        // Looks up one record by correlation id through a parameterized selection. A null result
        // means no match, and nothing is done.
        ExchangeAccountInfo exchangeAccountInfo = KnoxProviderUtils.getExchangeAccount("correlationid=?", new String [] {correlationId});
        if (exchangeAccountInfo != null) {
            // Status 2: re-create the account on the device.
            exchangeAccountInfo.status = 2;

            // computeAccountStatus recomputes the status from the device, since only 8 is kept.
            // The 2 set above then serves as the stored value that the result is compared against.
            applyExchangePolicy(exchangeAccountInfo);
        }
    }

}
