/*
 * Handles the result broadcast sent after an email account is added. It reads the account ID and
 * mailbox details from the extras and finds stored accounts with the same address, incoming server
 * and protocol. It then triggers follow-up work for each account according to its target. Other
 * actions are logged and ignored, and an ID of -1 ends handling.
 */
package com.telravio.directcontrol.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import asynctask.AsyncTaskController;
import app.database.DBAdapter;
import email.EmailAccount;
import app.log.LogUtil;
import policy2.PolicyManagerHolder;
import app.security.AppUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmailAccountReceiver extends BroadcastReceiver {
    private static final String TAG = "EmailAccountReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which fails the equality check below instead of
        // throwing.
        String action = intent == null ? null : intent.getAction();
        LogUtil.info(TAG, "onReceive: " + action);

        if (!StringUtils.equals(action, "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT")) {
            LogUtil.warn(TAG, "Unknown action received");
            return;
        }

        LogUtil.info(TAG, "Receive device email add result,  intent.getAction=" + intent.getAction());

        //An ID corresponding to the email account being added using KnoxEmailManager.
        long accountId = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1);
        // The account ID, and the row IDs below, are logged Base64-encoded rather than raw.
        LogUtil.debug(TAG, "account id=" + AppUtils.encodeBase64(Long.toString(accountId)));
        if (accountId != -1) {
            //Look up the stored accounts that match the added mailbox.
            String emailAddress = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
            String incomingAddr = intent.getStringExtra("com.samsung.android.knox.intent.extra.INCOMING_SERVER_ADDRESS");
            String incomingProtocol = intent.getStringExtra("com.samsung.android.knox.intent.extra.INCOMING_PROTOCOL");
            LogUtil.debug(TAG, "email address="+emailAddress+", incoming address="+incomingAddr+", incoming protocol="+incomingProtocol);
            // Only imap and pop3 results go on to the database lookup; results for other protocols
            // do nothing further.
            if (incomingProtocol.equals("imap") || incomingProtocol.equals("pop3")) {
                // Rows whose status is 2 are excluded from the match.
                String sWhereClause = "email_address=? AND incoming_server_address=? AND incoming_protocol=? AND status!=?";
                String[] sWhereArgs = {emailAddress, incomingAddr, incomingProtocol, String.valueOf(2)};
                List<EmailAccount> accountList = DBAdapter.getInstance().getKnoxEmails(sWhereClause, sWhereArgs);
                LogUtil.debug(TAG, "accountList.size()=" + accountList.size());

                // Each matching account triggers its own action, so two matching rows with target
                // 2 start the profile task twice.
                for(EmailAccount account : accountList){
                    LogUtil.debug(TAG, AppUtils.encodeBase64(Integer.toString(account.rowId)));
                    switch (account.target) {
                        case 2: {
                            AsyncTaskController.getInstance().runProfileAsyncTask(102);
                            break;
                        }
                        case 1:{
                            PolicyManagerHolder.getManager().refreshPolicies("com.telravio.mobile.email.imap.safe.");
                            break;
                        }
                        // Targets other than 1 and 2 are only logged.
                        default:
                            LogUtil.debug(TAG, "unknow email target");
                            break;
                    }
                }
            }
        }
    }

}
