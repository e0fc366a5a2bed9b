/*
 * Runs OTP account operations (save, delete, code submission and verification, and loading the
 * account list) as background tasks and reports their outcomes as local broadcasts. A task gets
 * its result from OtpUtil or ApiProvider calls, writes changes to the local store on success, and
 * puts a success flag and a message into its result intent; the message starts as a localized
 * failure string and is replaced by non-blank server text. The caught checked exceptions are
 * logged and leave the result failed. The single instance is created lazily, and a synchronized
 * busy flag makes a list load request return at once while an earlier one is pending.
 */
package app.otp;

import android.content.Intent;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import app.api.ApiProvider;
import app.device.model.BaseRecord;
import app.device.model.ConfigRecord;
import app.device.model.ListRecord;
import app.device.model.VersionRecord;
import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import identity.sdk.ValidationException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class OtpManager {
    private static final String TAG = "OtpManager";
    private static OtpManager instance;

    private IdentityApplication context;
    /**
     * Local account store that the tasks update after their server calls, or directly for accounts
     * with endpoint type 1.
     */
    private OtpAccountManager store;

    /**
     * Set by fetchAccounts and replaceAccounts before they submit, and cleared inside their task
     * just before the LOADED broadcast; read and written only under this instance's lock through
     * isBusy and setBusy.
     */
    private boolean busy;

    private OtpManager() {
        context = IdentityApplication.getInstance();
        store = context.getAppComponent();
    }

    public static OtpManager getInstance() {
        if (instance == null) {
            instance = new OtpManager();
        }
        return instance;
    }

    /**
     * Intents reach only receivers registered with LocalBroadcastManager in this process.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same as fetchAccounts(true), so the LOADED intent carries true in its toast extra.
     */
    public void loadAccounts() {
        fetchAccounts(true);
    }

    /**
     * Same as replaceAccounts(true), which also calls the store's loadAccounts before the server
     * fetch.
     */
    public void reloadAccounts() {
        replaceAccounts(true);
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    private synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * A null account is logged and dropped with no broadcast, so receivers waiting for ADDED or
     * UPDATED hear nothing.
     */
    public void saveAccount(final String challengeId, final OtpAccount account) {
        if (account == null) {
            LogUtil.error(TAG, "The otpaccount to be saved is empty");
            return;
        }

        TaskExecutor.getInstance().submitWithContext(context, new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                String errorMsg = null;
                String challengeIdToReturn = null;
                boolean result = false;
                // A non-blank uuid selects the update path; the choice fixes both the starting
                // intent and the final action, even though the endpoint type 1 branch assigns a
                // uuid afterwards.
                boolean updating = StringUtils.isNotBlank(account.getUuid());
                if (updating) {
                    errorMsg = context.getString(R.string.otp_account_dialog_updating_failed);
                    broadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING"));
                } else {
                    errorMsg = context.getString(R.string.otp_account_dialog_adding_failed);
                    broadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING"));
                }
                try {
                    // Skip adding OATH OTP is belong to current user
                    if (account.getEndpointType() == 1) {
                        LogUtil.debug(TAG, "The OATH OTP wanted to add is belong to current user, don't save it.");
                        // Save locally with a fake uuid
                        account.setUuid("Fake_oath_otp_uuid_from_UP_QR");
                        // No server call happens on this path, so result is true while errorMsg
                        // still holds the localized failure text.
                        store.addAccount(account);
                        result = true;
                    } else {
                        // A visible reply stores its data against the account; otherwise a
                        // non-blank note is sent back in the challenge-id extra.
                        ConfigRecord record = OtpUtil.postJsonAccount(context, challengeId,
                                account);
                        if (record != null && record.visible) {
                            store.updateAccount(account, record.data);
                            result = true;
                        } else if (record != null && StringUtils.isNoneBlank(record.note)) {
                            challengeIdToReturn = record.note;
                        }
                        // A non-blank suffix replaces the message whether or not the save
                        // succeeded.
                        if (record != null && StringUtils.isNotBlank(record.suffix)) {
                            errorMsg = record.suffix;
                        }
                        LogUtil.info(TAG, "success: " + result + " challengeId: "
                                + challengeIdToReturn + " errorMsg: " + errorMsg);
                    }
                } catch (JSONException e) {
                    // Any of these exceptions leaves result false and the challenge id null, and
                    // the final intent is still sent.
                    LogUtil.errorException(TAG, e);
                } catch (OtpException e) {
                    LogUtil.errorException(TAG, e);
                } catch (ValidationException e) {
                    LogUtil.errorException(TAG, e);
                } catch (IOException e) {
                    LogUtil.errorException(TAG, e);
                }
                Intent intent = new Intent();
                if (updating) {
                    intent.setAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED");
                } else {
                    intent.setAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED");
                }

                // The success and message keys are shared with every other result intent, so one
                // receiver can read any of them.
                intent.putExtra("otp_code_submit_result_success", result);
                intent.putExtra("otp_code_submit_result_message", errorMsg);
                // Null unless the server declined with a non-blank note.
                intent.putExtra("otp_code_submit_result_challenge_id", challengeIdToReturn);
                broadcast(intent);
            }
        });
    }

    public void submitCode(final OtpAccount account) {
        TaskExecutor.getInstance().submitWithContext(context, new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                broadcast(new Intent("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING"));
                String errorMsg = context.getString(R.string.otp_code_submit_failed);
                boolean success = false;
                try {
                    // A null URL skips the request, leaving success false and the default message.
                    String url = OtpUtil.buildSubmitOtpUrl(account);
                    if (url != null) {
                        // The record's visible flag is the outcome; a non-blank suffix becomes the
                        // message even on success.
                        BaseRecord record = ApiProvider.getInstance(context).submitOtpUrl(url);
                        success = record.visible;
                        if (StringUtils.isNoneBlank(record.suffix)) {
                            errorMsg = record.suffix;
                        }
                    }
                } catch (ValidationException e) {
                    LogUtil.errorWithCause(TAG, "onSubmitCode", e);
                } catch (JSONException e) {
                    LogUtil.errorWithCause(TAG, "onSubmitCode", e);
                } catch (IOException e) {
                    LogUtil.errorWithCause(TAG, "onSubmitCode", e);
                }
                broadcast(
                        new Intent("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED").putExtra(
                                "otp_code_submit_result_success", success).putExtra(
                                "otp_code_submit_result_message", errorMsg));
            }
        });
    }

    public void deleteAccounts(final ArrayList<String> uuids) {
        TaskExecutor.getInstance().submitWithContext(context, new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                broadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING"));
                JSONObject result;
                String errorMsg = context.getString(R.string.otp_account_dialog_deleting_failed);
                boolean success = false;
                try {
                    // The uuid list goes to the server through fetchAccountsByUuids; local
                    // accounts are removed only when the JSON reply has success true, so a failed
                    // call keeps them.
                    result = OtpUtil.fetchAccountsByUuids(context, uuids);
                    // getBoolean throws JSONException when success is missing, which the catch
                    // below turns into a failed result.
                    if ((result != null) && result.getBoolean("success")) {
                        store.removeAccounts(uuids);
                        success = true;
                    } else {
                        // A Message key that is present and not JSON null replaces the default
                        // text.
                        if (result != null && !result.isNull("Message")) {
                            errorMsg = result.getString("Message");
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                } catch (ValidationException e) {
                    LogUtil.errorException(TAG, e);
                } catch (IOException e) {
                    LogUtil.errorException(TAG, e);
                } catch (OtpException e) {
                    LogUtil.errorException(TAG, e);
                }
                Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED");
                intent.putExtra("otp_code_submit_result_success", success);
                intent.putExtra("otp_code_submit_result_message", errorMsg);
                broadcast(intent);
            }
        });
    }

    public void verifyCode(final OtpAccount account, final boolean email,
            final String authCode) {
        TaskExecutor.getInstance().submitWithContext(context, new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                String errorMessage = context.getString(R.string.otp_code_submit_failed);
                boolean success = false;
                try {
                    VersionRecord record = OtpUtil.submitOtp(context, account, email, authCode);
                    if (record != null) {
                        success = record.visible;
                        if (!success) {
                            // Revision 2 on a failed reply submits a list reload through
                            // loadAccounts, which is skipped if a load is already busy; the
                            // failure result below is still broadcast without waiting for it.
                            if (record.revision == 2) {
                                LogUtil.error(TAG, "reenrollment required");
                                loadAccounts();
                            }
                            if (StringUtils.isNotBlank(record.suffix)) {
                                errorMessage = record.suffix;
                            }
                        }
                    }
                } catch (ValidationException e) {
                    LogUtil.errorWithCause(TAG, "failed to submit otp code", e);
                } catch (JSONException e) {
                    LogUtil.errorWithCause(TAG, "failed to submit otp code", e);
                } catch (IOException e) {
                    LogUtil.errorWithCause(TAG, "failed to submit otp code", e);
                }
                Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED");
                intent.putExtra("otp_code_submit_result_success", success);
                intent.putExtra("otp_code_submit_result_message", errorMessage);
                // Sends the same way as broadcast; verification sends no starting intent, only
                // this result.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    public void fetchAccounts(final boolean loadingToast) {
        // A call made while a load is pending returns with no broadcast, so its loadingToast value
        // is not used.
        if (isBusy()) {
            return;
        }
        setBusy(true);
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                broadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING"));
                boolean success = false;
                String errorMessage = context.getString(R.string.otp_account_loading_failed);
                try {
                    ListRecord record = OtpUtil.getProfileList(context);
                    if (record != null) {
                        if (record.visible && record.items != null) {
                            List<OtpAccount> accounts = new ArrayList<OtpAccount>();
                            // A malformed item is logged and skipped, so the store can get fewer
                            // accounts than the server sent: with 5 items and one bad, 4 are
                            // stored.
                            for (int i = 0; i < record.items.length(); i++) {
                                try {
                                    accounts.add(new OtpAccount(record.items.getJSONObject(i)));
                                } catch (JSONException e) {
                                    LogUtil.errorException(TAG, e);
                                }
                            }
                            // An empty parsed list leaves the store untouched yet still counts as
                            // success, so a server list with zero accounts does not clear the
                            // local ones.
                            if (accounts.size() > 0) {
                                store.replaceAccounts(accounts);
                            }
                            success = true;
                            // Logs the raw item count, which includes items that failed to parse.
                            LogUtil.debug(TAG, "successfully got the otp accounts: " + record.items.length());
                        } else {
                            if (StringUtils.isNotBlank(record.suffix)) {
                                errorMessage = record.suffix;
                            }
                        }
                    }
                } catch (ValidationException e) {
                    LogUtil.errorException(TAG, e);
                } catch (IOException e) {
                    LogUtil.errorException(TAG, e);
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                }

                // Clearing before the LOADED broadcast lets a receiver of it start another load;
                // an exception outside the caught types would skip this line.
                setBusy(false);
                Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
                intent.putExtra("otp_code_submit_result_success", success);
                intent.putExtra("otp_code_submit_result_message", errorMessage);
                // Carries this call's loadingToast argument to receivers.
                intent.putExtra("opt_code_submit_result_show_toast", loadingToast);
                broadcast(intent);
            }
        });
    }

    public void replaceAccounts(final boolean loadingToast) {
        if (isBusy()) {
            return;
        }
        setBusy(true);
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                broadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING"));
                // Runs on the task thread after the LOADING broadcast and before the server fetch;
                // the rest matches fetchAccounts, including the shared busy flag.
                store.loadAccounts();
                boolean success = false;
                String errorMessage = context.getString(R.string.otp_account_loading_failed);

                try {
                    ListRecord record = OtpUtil.getProfileList(context);
                    if (record != null) {
                        if (record.visible && record.items != null) {
                            List<OtpAccount> accounts = new ArrayList<OtpAccount>();
                            for (int i = 0; i < record.items.length(); i++) {
                                try {
                                    accounts.add(new OtpAccount(record.items.getJSONObject(i)));
                                } catch (JSONException e) {
                                    LogUtil.errorException(TAG, e);
                                }
                            }
                            if (accounts.size() > 0) {
                                store.replaceAccounts(accounts);
                            }
                            success = true;
                            LogUtil.debug(TAG, "successfully got the otp accounts: " + record.items.length());
                        } else {
                            if (StringUtils.isNotBlank(record.suffix)) {
                                errorMessage = record.suffix;
                            }
                        }
                    }
                } catch (ValidationException e) {
                    LogUtil.errorException(TAG, e);
                } catch (IOException e) {
                    LogUtil.errorException(TAG, e);
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                }

                setBusy(false);
                Intent intent = new Intent("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
                intent.putExtra("otp_code_submit_result_success", success);
                intent.putExtra("otp_code_submit_result_message", errorMessage);
                intent.putExtra("opt_code_submit_result_show_toast", loadingToast);
                broadcast(intent);
            }
        });
    }
}
