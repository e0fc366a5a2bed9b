/*
 * Reacts to package changes of the external Exchange agent and to events that ExchangeService
 * rebroadcasts, but only while the stored status says the app is logged in. Each broadcast first
 * decides who will handle it. That is a platform exchange manager from the factory or, when the
 * factory returns none, the policy controller registered under the agent's key, stored in the
 * handler field if it is an ExchangeManager. The dispatch on the action then runs as a background
 * task. Agent package and registration events go to the handler, and only the email data-clear
 * case goes to the platform manager.
 */
package com.telravio.directcontrol.exchange;

import aidl.ExchangeRegistrationResult;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import exchange.ExchangeManager;

import exchange2.AbstractExchangeManager;
import exchange2.ExchangeManagerFactory;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

/**
 * Broadcast Receiver to receive broadcast event from external components
 */
public final class ExchangeReceiver extends BroadcastReceiver {

    private ExchangeManager handler;

    public ExchangeReceiver() {
        LogUtil.debug("ExchangeReceiver", "ExchangeReceiver-Begin");
        LogUtil.debug("ExchangeReceiver", "ExchangeReceiver-End");
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        LogUtil.debug("ExchangeReceiver", "onReceive-Begin");

        // A missing STATUS preference reads as an empty string, which fails the logged-in check,
        // so the broadcast is dropped.
        String status = PrefUtils.getString("STATUS", "");
        LogUtil.debug("ExchangeReceiver", "status: " + status);

        if (!status.equals("LOGGED IN SETTINGS")) {
            LogUtil.debug("ExchangeReceiver", "we are not logged in, return");
            return;
        }

        // Without a platform exchange manager, events are handled by the TouchDown handler
        final AbstractExchangeManager manager = ExchangeManagerFactory.createExchangeManager();
        if (manager == null)
        {
            // The registry's instance, which holds the agent binding and the queued accounts.
            AbstractPolicyController touchdown = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.exchange.eas.touchdown.");
            // The handler field is assigned only on this path. When a platform manager exists it
            // keeps its previous value, which is null on a newly constructed receiver, and then
            // every handler branch below does nothing.
            handler = touchdown instanceof ExchangeManager ? (ExchangeManager) touchdown : null;
        }

        final String action = intent.getAction();

        LogUtil.debug("ExchangeReceiver", "intent.getAction(): " + action);
        // The task reads action, intent and manager as captured finals, but reads handler from the
        // field at the moment it runs.
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                try {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        // Package broadcasts carry a package: URI, so the check below is a
                        // substring match on that text. It also matches any package whose name
                        // merely contains the agent prefix.
                        String packName = intent.getData().toString();
                        LogUtil.debug("ExchangeReceiver", "packName: " + packName);

                        if (packName.contains("com.nitrodesk") && handler != null) {
                            handler.onAgentInstalled();
                        }
                    }
                    else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        String packName = intent.getData().toString();
                        LogUtil.debug("ExchangeReceiver", "packName: " + packName);
                        if (packName.contains("com.nitrodesk") && handler != null) {
                            handler.onAgentUninstalled();
                        }
                    } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                        //package updated
                        LogUtil.debug("ExchangeReceiver", "action is:" + action);
                        String packName = intent.getData().toString();
                        LogUtil.debug("ExchangeReceiver", "packName: " + packName);

                        // A replaced agent package is handled the same way as a fresh install.
                        if (packName.contains("com.nitrodesk") && handler != null) {
                            handler.onAgentInstalled();
                        }
                    } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                        //package data cleared
                        String packName = intent.getData().toString();
                        LogUtil.debug("ExchangeReceiver", "packName: " + packName);
                        // Cleared data of the agent package goes to the agent handler, and cleared
                        // data of the stock email package goes to the platform manager. Each call
                        // is skipped when its target is null.
                        if (packName.contains("com.nitrodesk")) {
                            if (handler != null) {
                                handler.onExchangeClearData();
                            }
                        }
                        else if (packName.contains("com.android.email")) {
                            if (manager != null) {
                                manager.clearData();
                            }
                        }
                    } else if (action.equals("com.telravio.directcontrol.exchange.TOUCHDOWN_REGISTRATION")) {
                        // The extra is the registration parcel that ExchangeService put under
                        // "result".
                        ExchangeRegistrationResult result = (ExchangeRegistrationResult) intent.getExtras().get("result");
                        if (handler != null) {
                            handler.handleRegistrationResult(result);
                        }
                    } else if (action.equals("com.telravio.directcontrol.exchange.ACCOUNT_CREATED")) {
                        if (handler != null) {
                            handler.onAccountCreated(intent);
                        }
                    } else if (action.equals("com.telravio.directcontrol.exchange.REQUEST_CONFIG")) {
                        if (handler != null) {
                            handler.startConfigureAgent();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error("ExchangeReceiver", "" + e);
                }
            }
        });

        LogUtil.debug("ExchangeReceiver", "onReceive-End");
    }
}
