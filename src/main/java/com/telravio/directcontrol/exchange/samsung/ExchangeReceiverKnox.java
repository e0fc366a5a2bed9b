/*
 * Handles the results of Knox Exchange account adds and deletes. A successful add starts the
 * platform exchange manager, resyncs and reloads the Knox account list where Knox is supported,
 * and triggers an EASID-only report. A manual delete with a known email and server only does the
 * resync and reload. All of this work runs in background tasks submitted from the receiver.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.directcontrol.reporting.ReportingManager;

import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import exchange2.AbstractExchangeManager;
import exchange2.ExchangeManagerFactory;
import exchange2.KnoxExchangeManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Broadcast Receiver to handle Exchange Accounts.
 */
public final class ExchangeReceiverKnox extends BroadcastReceiver {
    private static final String TAG = "ExchangeReceiverKnox";

    private void handleAccountAdded(Intent intent) {
        // The work is skipped for any result other than 0, including the fallback used when the
        // extra is absent. It is also skipped when the account id is still at the -1 fallback.
        int stat = intent.getIntExtra("com.samsung.android.knox.intent.extra.RESULT", 8);
        long id = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1L);
        if (stat == 0 && id != -1L) {
            TaskExecutor.getInstance().submit(new Runnable() {
                @BackgroundTask
                @Override
                public void run() {
                    // A missing manager is only logged, and the steps after it still run.
                    final AbstractExchangeManager manager = ExchangeManagerFactory.createExchangeManager();
                    if (manager != null) {
                        manager.startExchange();
                    } else {
                        LogUtil.error(TAG, "this is a SAFE device and shouldn't reach here");
                    }
                    //for Knox
                    if (SamsungAgentManager.getInstance().isKnoxSupported()) {
                        // Accounts are synced first and then reloaded, on both the add and the
                        // delete path.
                        KnoxExchangeManager.getInstance().syncAccounts();
                        //reset the account data
                        KnoxExchangeManager.getInstance().reloadAccounts();
                    }
                    // The report is triggered even when no manager was created or Knox is
                    // unsupported.
                    ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.EASID_ONLY);
                }
            });
        }
    }

    private void handleAccountDeleted(Intent intent) {
        String emailAddress = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
        String serverHost = intent.getStringExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS");
        LogUtil.info(TAG, "account deleted manually, email id: " + emailAddress + ", server host: " + serverHost);
        // Both the email address and the server host must be non-empty, or the deletion is only
        // logged.
        if (StringUtils.isNotEmpty(emailAddress) && StringUtils.isNotEmpty(serverHost)) {
            TaskExecutor.getInstance().submit(new Runnable() {
                @BackgroundTask
                @Override
                public void run() {
                    //for Knox
                    if (SamsungAgentManager.getInstance().isKnoxSupported()) {
                        KnoxExchangeManager.getInstance().syncAccounts();
                        //reset the account data
                        KnoxExchangeManager.getInstance().reloadAccounts();
                    }
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogUtil.info(TAG, "ignore null intent");
            return;
        }

        // isEmpty also catches a null action. That matters here because a switch on a null String
        // throws.
        if (StringUtils.isEmpty(intent.getAction())) {
            LogUtil.info(TAG, "ignore empty action");
            return;
        }

        LogUtil.info(TAG, "onReceive:" + intent.getAction());

        switch (intent.getAction()) {
            case "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT":
                handleAccountDeleted(intent);
                break;

            case "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT":
                handleAccountAdded(intent);
                break;
            default:
                break;
        }
    }
}
