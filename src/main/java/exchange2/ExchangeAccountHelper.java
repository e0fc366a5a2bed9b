/*
 * Adds an Exchange account on the device through the agent, built from a stored ExchangeAccount
 * record. Both methods send the same argument list to addNewExchangeAccount. The account name is
 * the payload display name when it is non-empty and the user id otherwise. The two methods differ
 * only in the last two arguments: the plain variant sends an empty byte array and null, and the
 * certificate variant sends the bytes read from clientCertPath and the certificate password. The
 * long returned by the agent is passed back unchanged.
 */
package exchange2;

import android.os.RemoteException;
import android.text.TextUtils;

import app.knox.aidl.AgentService;
import app.util.FileUtility;

import exchange.ExchangeAccount;

import java.io.IOException;

public final class ExchangeAccountHelper{
    /**
     * Example: payloadDisplayName "" and userId "jdoe" give the account name "jdoe". The literal
     * true, null and 0 arguments are the same for every account.
     */
    public static long createAccount(AgentService agentService,ExchangeAccount exchangeAccount) throws RemoteException, IOException {
        return agentService.addNewExchangeAccount(!TextUtils.isEmpty(exchangeAccount.payloadDisplayName) ? exchangeAccount.payloadDisplayName : exchangeAccount.userId, exchangeAccount.email, exchangeAccount.userId, exchangeAccount.domain, exchangeAccount.mailNumberOfPastDaysToSync, exchangeAccount.peakSyncSchedule, exchangeAccount.active, exchangeAccount.userId, exchangeAccount.protocolVersion, exchangeAccount.signature, exchangeAccount.alwaysVibrateOnEmailNotification, exchangeAccount.silentVibrateOnEmailNotification, exchangeAccount.server, exchangeAccount.ssl, exchangeAccount.tls, true, exchangeAccount.title, null, exchangeAccount.peakStartMinute, exchangeAccount.peakEndMinute, exchangeAccount.peakDays, exchangeAccount.offPeakSyncSchedule, exchangeAccount.roamingSyncSchedule, 0, exchangeAccount.retrievalSize, exchangeAccount.periodCalendar, exchangeAccount.notify, exchangeAccount.syncContacts, exchangeAccount.syncCalendar, new byte[0], null);
    }

    /**
     * The certificate file is read before the remote call is built, so an IOException from the
     * read means the agent is never called.
     */
    public static long createAccountWithCert(AgentService agentService,ExchangeAccount exchangeAccount) throws RemoteException, IOException {
        return agentService.addNewExchangeAccount(!TextUtils.isEmpty(exchangeAccount.payloadDisplayName) ? exchangeAccount.payloadDisplayName : exchangeAccount.userId, exchangeAccount.email, exchangeAccount.userId, exchangeAccount.domain, exchangeAccount.mailNumberOfPastDaysToSync, exchangeAccount.peakSyncSchedule, exchangeAccount.active, exchangeAccount.userId, exchangeAccount.protocolVersion, exchangeAccount.signature, exchangeAccount.alwaysVibrateOnEmailNotification, exchangeAccount.silentVibrateOnEmailNotification, exchangeAccount.server, exchangeAccount.ssl, exchangeAccount.tls, true, exchangeAccount.title, null, exchangeAccount.peakStartMinute, exchangeAccount.peakEndMinute, exchangeAccount.peakDays, exchangeAccount.offPeakSyncSchedule, exchangeAccount.roamingSyncSchedule, 0, exchangeAccount.retrievalSize, exchangeAccount.periodCalendar, exchangeAccount.notify, exchangeAccount.syncContacts, exchangeAccount.syncCalendar, FileUtility.readFileBytes(exchangeAccount.clientCertPath), exchangeAccount.clientCertPassword);
    }
}
