/*
 * Connects an app to the host-thread engine for identity provisioning, update checks, update
 * collection and badge data. The public entry points check isReady, call beginCall, store the
 * caller's callback and start work either through the shared HostThreadWrapper or through an
 * AsyncTask. Results come back through the HostCallbacks methods or through the task's
 * onPostExecute, which call endCall and post the stored callback onto the main-thread handler. The
 * properties' current step tells the shared completion and error paths whether the provisioning
 * callback or the collect-updates callback should be told.
 */
package com.mideria;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.mcm.HeadlessDialogActivity;
import com.mideria.mcm.HostApplication;
import com.mideria.mcm.HostCallbacks;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostMessageType;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowProperties;
import com.mideria.mcm.CarrierInfo;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.List;

/**
 * Besides the host callbacks, this object is itself passed to the app as the help-done and
 * user-PIN return objects, so the app's answers come back here.
 */
public final class IdentityWallet
    extends IdentityAgentBase
    implements IReturnHelpDone, IReturnUserPin, ICollectUpdatesReturnUserPin, HostCallbacks
{
    /**
     * Kept for sending local broadcasts, starting HeadlessDialogActivity and reading the
     * application context for carrier details.
     */
    private Context context;

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whatever thread produced the result.
     */
    private Handler handler;

    /**
     * Runs the update check used both by checkForUpdates and by runCollectUpdates before it starts
     * the GetJobs workflow.
     */
    private CredentialUpdates credentialUpdates;

    /**
     * Only the latest callback of each kind is kept, so a new call of the same kind replaces the
     * one an earlier, unfinished call would have been told.
     */
    private IProvisionCallback provisionCallback = null;
    private ICheckForUpdatesCallback checkUpdatesCallback = null;
    private ICollectUpdatesCallback collectUpdatesCallback = null;
    private IGetBadgeDataCallback badgeDataCallback = null;

    /**
     * The shared wrapper from getInstance; its properties hold the current step that routes
     * completions and errors.
     */
    private HostThreadWrapper hostThread = null;

    /**
     * The most recent bundle from showProgressView, reused when a HeadlessDialogActivity is
     * launched after the help dialog or on later progress updates.
     */
    private Bundle helpExtras;
    /**
     * Guarded by this object's monitor; showProgressView waits on it and helpDialogDone sets it
     * and notifies.
     */
    private boolean helpDismissed;
    /**
     * Reset to false at the start of each provisioning, so only the first progress view of a run
     * shows the help dialog.
     */
    private boolean progressShown = false;

    /**
     * Both values are stored by onPromptForUserPin and read back through the getters by the app's
     * PIN prompt.
     */
    private boolean isFirstAttempt;
    private int attemptsRemaining;
    
    /**
     * Initialises the shared host wrapper and registers this object for its callbacks, so host
     * events are delivered here from construction on.
     */
    public IdentityWallet(Context context)
        throws UnlicencedException
    {
        super();

        this.context = context;

        this.handler = new Handler(Looper.getMainLooper());

        this.credentialUpdates = new CredentialUpdates(context);

        this.hostThread = HostThreadWrapper.getInstance();
        this.hostThread.initialise(this.context, true);
        this.hostThread.registerCallbacks(this);

        helpExtras = null;
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers inside this app's process.
     */
    private void sendUserAbortedBroadcast(Context context)
    {
        Intent intent = new Intent("UserAbortedCheckForUpdates");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The name is set through a static keystore setter, so it affects every later keystore
     * operation until another provisioning sets it again.
     */
    private void applyProvisionerName(boolean isExport)
    {
        String provisionerName;
        
        if (isExport)
        {
            provisionerName = "MideriaSoftProvisionerWithoutUserPinName";
        }
        else
        {
            provisionerName = "MideriaSoftProvisionerName";
        }
        
        HostJavaSecureKeystore.setProvisionerName(provisionerName);
    }

    /**
     * When not ready, the failure is posted rather than called directly, so the callback always
     * runs later on the main thread. provisionLink.mGuid and mServerAddress must not be null,
     * because toString is called on them.
     */
    private void startProvisioning(final boolean isExport, final ProvisionLink provisionLink, final IProvisionCallback callback)
    {
        if (!isReady())
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProvisionIdentityFail(new NotInitialisedException());
                }
            });
            return;
        }

        // Each successful beginCall is matched by an endCall in reportProvisionFailure,
        // provisionDeviceDone or one of the notify methods.
        beginCall();

        this.provisionCallback = callback;
        this.progressShown = false;
    
        // The step is set to eProvisionDevice so that provisionDeviceDone and
        // reportProvisionFailure send their result to provisionCallback.
        WorkflowProperties properties = this.hostThread.getProperties();
        properties.setJobId(provisionLink.mJobId);
        properties.setGuid(provisionLink.mGuid.toString());
        properties.setOtp(provisionLink.mOtp);
        properties.setServerAddress(provisionLink.mServerAddress.toString());
        applyProvisionerName(isExport);
        properties.setCurrentStep(HostMessageType.eProvisionDevice);
        properties.setUserPinRequired(false);

        Log.d("IdentityWallet", "Calling reset before starting waiting for valid client");
        // The host is reset before waitForClient, so the new run starts from the properties
        // written above.
        this.hostThread.resetHost();
        this.hostThread.waitForClient();
    }

    /**
     * Called from several host error callbacks. Only the eProvisionDevice and eGetJobs steps
     * notify anyone; for any other step the error is dropped after endCall.
     */
    private void reportProvisionFailure(final Exception error)
    {
        endCall();

        switch (this.hostThread.getProperties().getCurrentStep())
        {
            case eProvisionDevice:
                if (this.provisionCallback != null)
                {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            provisionCallback.onProvisionIdentityFail(error);
                        }
                    });
                }
                break;

            case eGetJobs:
                if (this.collectUpdatesCallback != null)
                {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            collectUpdatesCallback.onCollectUpdatesFail(error);
                        }
                    });
                }
                break;
        }

        // Moving to eDone makes later completion or error callbacks from the same run match
        // neither case, so a callback is told once at most.
        this.hostThread.getProperties().setCurrentStep(HostMessageType.eDone);
    }

    private boolean isOnMainThread()
    {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    /**
     * Runs on the AsyncTask's background thread and reports each outcome by throwing. The
     * missing-credentials check happens before any update check is started.
     */
    private void runCollectUpdates()
        throws InvalidContextException, UnlicencedException, PinLockedException,
            IdentityDoesNotExistException, NoUpdatesAvailableException,
            NoServerUrlException, NetworkFailureException,
            InvalidClientVersionException, UserAbortedException
    {
        if (!HostThreadWrapper.hasCredentials())
        {
            Log.v("IdentityWallet", "Not attempting to collect updates because there are no credentials on the device");
            throw new IdentityDoesNotExistException();
        }

        // Each status that means nothing can be collected becomes its own exception type, which
        // deliverCollectResult passes to onCollectUpdatesFail.
        CheckUpdatesStatus status = this.credentialUpdates.startUpdateCheck();

        switch (status)
        {
            case NoUpdates:
                throw new NoUpdatesAvailableException();

            case NoCredentials:
                throw new IdentityDoesNotExistException();

            case NoServerURL:
                throw new NoServerUrlException();

            case NoNetwork:
                throw new NetworkFailureException();

            case InvalidClient:
                throw new InvalidClientVersionException();

            case UserAborted:
                throw new UserAbortedException();

            // UpdatesPresent, and any status not listed, reaches this branch. Collection starts
            // only when the user PIN is not locked.
            default:
                if (this.hostThread.isUserPinLocked())
                {
                    Log.v("IdentityWallet", "Not attempting to collect updates because the user PIN is locked");
                    throw new PinLockedException();
                }

                // Start the GetJobs task
                hostThread.getHostThread().startGetJobsWorkflow("email");
                break;
        }
    }

    /**
     * Called from CheckUpdatesTask on the main thread. UpdatesPresent gives
     * onCheckForUpdatesSuccess(true) and NoUpdates gives false; the other listed statuses become
     * failure exceptions. A status not listed here produces no callback even though endCall has
     * run.
     */
    void notifyCheckUpdatesStatus(final CheckUpdatesStatus status)
    {
        endCall();

        if (this.checkUpdatesCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Exception error;

                    switch (status)
                    {
                        case UpdatesPresent:
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesSuccess(true);
                            break;

                        case NoUpdates:
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesSuccess(false);
                            break;

                        case NoCredentials:
                            error = new IdentityDoesNotExistException();
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                            break;

                        case NoServerURL:
                            error = new NoServerUrlException();
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                            break;

                        case NoNetwork:
                            error = new NetworkFailureException();
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                            break;

                        case InvalidClient:
                            error = new InvalidClientVersionException();
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                            break;

                        case UserAborted:
                            error = new UserAbortedException();
                            IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Logs the exception message, so an exception with a null message reaches Log.e with a null
     * text.
     */
    void notifyCheckUpdatesError(final Exception error)
    {
        Log.e("IdentityWallet", error.getMessage());

        endCall();

        if (this.checkUpdatesCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IdentityWallet.this.checkUpdatesCallback.onCheckForUpdatesFail(error);
                }
            });
        }
    }

    /**
     * Used by both the AsyncTask path and the synchronous off-main-thread path of getBadgeData.
     * Either way the callback runs on the main thread.
     */
    void notifyBadgeDataReceived(final BadgeData[] badgeData)
    {
        endCall();

        if (this.badgeDataCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IdentityWallet.this.badgeDataCallback.getBadgeDataDidFinish(badgeData);
                }
            });
        }
    }

    void notifyBadgeDataError(final Exception error)
    {
        Log.e("IdentityWallet", error.getMessage());

        endCall();

        if (this.badgeDataCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IdentityWallet.this.badgeDataCallback.getBadgeDataDidFailWithError(error);
                }
            });
        }
    }

    /**
     * Cancels and unlocks the host application when there is one, then always sends the local
     * broadcast. unlock lets the host continue, as it does in setResult after a PIN is supplied.
     */
    public void abort()
    {
        // Cancel the current task in the host application and broadcast that the user aborted
        HostThread hostThread = this.hostThread.getHostThread();
        if (hostThread != null)
        {
            HostApplication application = hostThread.getApplication();
            if (application != null)
            {
                application.cancel();
                application.unlock();
            }
        }

        sendUserAbortedBroadcast(this.context);
    }

    /**
     * The host's abort is reported as a user abort through the step-based routing; errorCode and
     * errorText are not used.
     */
    @Override
    public void abort(int errorCode, String errorText)
    {
        reportProvisionFailure(new UserAbortedException());
    }

    /**
     * Reports collection failures found before the workflow starts; later failures arrive through
     * reportProvisionFailure instead.
     */
    void notifyCollectUpdatesError(final Exception error)
    {
        Log.e("IdentityWallet", error.getMessage());

        endCall();

        if (this.collectUpdatesCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    IdentityWallet.this.collectUpdatesCallback.onCollectUpdatesFail(error);
                }
            });
        }
    }

    /**
     * AsyncTask.execute is expected on the UI thread, so a call from another thread posts the
     * task's creation and start to the main handler.
     */
    public void checkForUpdates(final ICheckForUpdatesCallback callback)
    {
        if (!isReady())
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    callback.onCheckForUpdatesFail(new NotInitialisedException());
                }
            });
            return;
        }

        beginCall();

        this.checkUpdatesCallback = callback;

        if (isOnMainThread())
        {
            new CheckUpdatesTask().execute(new Void[0]);
        }
        else
        {
            Runnable runTask = new Runnable() {
                @Override
                public void run()
                {
                    new CheckUpdatesTask().execute(new Void[0]);
                }
            };
            this.handler.post(runTask);
        }
    }

    /**
     * Instructs the client to complete any available updates.
     *
     * @param callback
     *            A callback that is used to notify the application that updates have been
     *            collected, an error occurred or that the user needs to be prompted for their
     *            PIN.
     */
    public void collectUpdates(final ICollectUpdatesCallback callback)
    {
        // Like checkForUpdates, the task is started on the main thread. The task itself reports
        // only failures; success comes later through provisionDeviceDone while the step is
        // eGetJobs.
        if (!isReady())
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    callback.onCollectUpdatesFail(new NotInitialisedException());
                }
            });
            return;
        }

        beginCall();

        this.collectUpdatesCallback = callback;

        if (isOnMainThread())
        {
            new CollectUpdatesTask().execute(new Void[0]);
        }
        else
        {
            Runnable runTask = new Runnable() {
                @Override
                public void run()
                {
                    new CollectUpdatesTask().execute(new Void[0]);
                }
            };
            this.handler.post(runTask);
        }
    }

    /**
     * Returns the keystore's own result unchanged.
     */
    public boolean deleteSoftwareCertificates()
    {
        return HostJavaSecureKeystore.deleteCertificates();
    }

    @Override
    public void displayErrorDialog(String title, String message)
    {
        Log.v("IdentityWallet", "displayErrorDialog not implemented");
    }

    public List<KeychainEntry> exportKeychainContents()
    {
        return IdentityAgentInterface.getKeychainEntries();
    }

    @Override
    public void getAnswerToQuestion(String title, String question, String Info)
    {
        Log.v("IdentityWallet", "getAnswerToQuestion not implemented");
    }

    /**
     * Holds the value from the most recent onPromptForUserPin and is 0 before the first prompt.
     */
    @Override
    public int getAttemptsRemaining()
    {
        return this.attemptsRemaining;
    }

    /**
     * On the main thread, the lookup runs in a BadgeDataTask. On any other thread it runs at once
     * on the calling thread, but the result is still posted to the main thread.
     */
    public void getBadgeData(final int offset, final int count, final IGetBadgeDataCallback callback)
    {
        if (!isReady())
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    callback.getBadgeDataDidFailWithError(new NotInitialisedException());
                }
            });
            return;
        }

        beginCall();

        this.badgeDataCallback = callback;

        if (isOnMainThread())
        {
            new BadgeDataTask(offset, count).execute(new Void[0]);
        }
        else
        {
            try 
            {
                notifyBadgeDataReceived(getBadgeData(offset, count));
            }
            catch (IdentityDoesNotExistException error)
            {
                notifyBadgeDataError(error);
            }
        }
    }

    /**
     * Synchronous form that the other two paths use; it throws before reading anything when the
     * device holds no credentials.
     */
    public BadgeData[] getBadgeData(final int offset, final int count)
        throws IdentityDoesNotExistException
    {
        if (!HostThreadWrapper.hasCredentials())
        {
            Log.v("IdentityWallet", "Not attempting to get badge data because there are no credentials on the device");
            throw new IdentityDoesNotExistException();
        }

        return IdentityAgentInterface.buildBadgeData(offset, count);
    }

    /**
     * Returns the identifier of the network carrier for the device.
     *
     * @return carrier identifier
     */
    public String getCarrierId()
    {
        // Application extends ContextWrapper, so this cast holds for the application context.
        CarrierInfo carrierInfo = new CarrierInfo((ContextWrapper)this.context.getApplicationContext());
        return carrierInfo.getCarrierId();
    }

    @Override
    public boolean getIsFirstAttempt()
    {
        return this.isFirstAttempt;
    }

    public boolean hasIdentity()
    {
        return HostThreadWrapper.hasCredentials();
    }

    /**
     * Sets the flag and notifies under the monitor, releasing the thread blocked in
     * showProgressView. If a progress bundle was stored, it then starts HeadlessDialogActivity
     * with that bundle.
     */
    @Override
    public void helpDialogDone()
    {
        synchronized (this)
        {
            this.helpDismissed = true;
            notify();
        }

        if (this.helpExtras == null)
        {
            return;
        }

        Intent intent = new Intent(this.context, HeadlessDialogActivity.class);
        intent.putExtras(this.helpExtras);
        this.context.startActivity(intent);
    }

    @Override
    public void localError(int errorCode, String errorText)
    {
        // This short form has no details, so an empty details string is passed.
        reportProvisionFailure(new UnrecoverableErrorException(errorText, ""));
    }

    /**
     * Maps each listed errorTextId to an exception type. An id not listed gives null, and then
     * nothing is reported and endCall is not called.
     */
    @Override
    public void localError(int errorCode, String errorText, String errorTextId, String errorTextArgs, String errorDetails)
    {
        Exception error;

        switch (errorTextId)
        {
        case "891090":
            error = new UnrecoverableErrorException(errorText, errorDetails);
            break;
                
        case "891091":
            error = new NetworkFailureException(errorText, errorDetails, errorTextArgs);
            break;
                
        case "891348":
            error = new UnrecoverableErrorException(errorText, errorDetails);
            break;
                
        case "891323":
            error = new UnrecoverableErrorException(errorText, errorDetails);
            break;
                
        case "891362":
            error = new PinLockedException(errorText, errorDetails);
            break;
                
        case "891373":
            error = new NoUpdatesAvailableException();
            break;
                
        case "":
            error = new UserAbortedException(errorText);
            break;
                
        default:
            error = null;
            break;
        }
        
        if (error != null)
        {
            reportProvisionFailure(error);
        }
    }

    @Override
    public void onPromptForRetryOTP(int attemptsRemaining)
    {
    }

    /**
     * The values are stored whatever the step. Only the eGetJobs step asks the app for a PIN,
     * passing this object so it can answer through setResult.
     */
    @Override
    public void onPromptForUserPin(final int attemptsRemaining, final boolean isFirstAttempt)
    {
        this.attemptsRemaining = attemptsRemaining;
        this.isFirstAttempt = isFirstAttempt;

        switch (this.hostThread.getProperties().getCurrentStep())
        {
            case eGetJobs:
                if (this.collectUpdatesCallback != null)
                {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            collectUpdatesCallback.onCollectUpdatesRequireUserPin(IdentityWallet.this);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only minLength and maxLength reach the app, as a PinPolicy; the title, messages, policy text
     * and seed key are not used. With no provisioning callback, the prompt goes unanswered.
     */
    @Override
    public void promptForNewUserPinWithConfirmAndPolicy(String title,
            String message, String confirmationMessage, String confirmErrorText,
            String policyText, final int minLength, final int maxLength, String seedKey)
    {
        if (this.provisionCallback != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    PinPolicy policy = new PinPolicy(minLength, maxLength);
                    provisionCallback.onProvisionIdentityRequireSetUserPin(policy, IdentityWallet.this);
                }
            });
        }
    }

    @Override
    public void promptForPassPhrases(String Title, String[] arrayPassPhrase)
    {
        Log.v("IdentityWallet", "promptForPassPhrases not implemented");
    }

    @Override
    public void promptForSelectOption(String title, String message, String choiceOne, String choiceTwo, String[] choices)
    {
        Log.v("IdentityWallet", "promptForSelectOption not implemented");
    }

    @Override
    public void promptRemotePinUnlock(String title, String message)
    {
        Log.v("IdentityWallet", "promptRemotePinUnlock not implemented");
    }

    /**
     * Same step-based routing as reportProvisionFailure, but on success. The step then becomes
     * eDone, so a repeated completion is ignored.
     */
    @Override
    public void provisionDeviceDone()
    {
        endCall();

        switch (this.hostThread.getProperties().getCurrentStep())
        {
            case eProvisionDevice:
                if (this.provisionCallback != null)
                {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            provisionCallback.onProvisionIdentitySuccess();
                        }
                    });
                }
                break;

            case eGetJobs:
                if (this.collectUpdatesCallback != null)
                {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            collectUpdatesCallback.onCollectUpdatesSuccess();
                        }
                    });
                }
                break;
        }

        this.hostThread.getProperties().setCurrentStep(HostMessageType.eDone);
    }

    /**
     * Normal provisioning, which selects the provisioner name with a user PIN.
     */
    public void provisionIdentity(final ProvisionLink provisionLink, final IProvisionCallback callback) {
        startProvisioning(false, provisionLink, callback);
    }

    /**
     * Export provisioning, which selects the provisioner name without a user PIN; everything else
     * matches provisionIdentity.
     */
    public void provisionIdentityForExport(final ProvisionLink provisionLink, final IProvisionCallback callback) {
        startProvisioning(true, provisionLink, callback);
    }

    @Override
    public void remoteError(String remoteName, String errorText, String errorTextId, String errorTextArgs)
    {
        // Every remote error is reported as unrecoverable; errorTextArgs is passed where the other
        // paths pass details.
        reportProvisionFailure(new UnrecoverableErrorException(errorText, errorTextArgs));
    }

    /**
     * Removes the device identity from the client.
     */
    public void removeIdentity()
    {
        Log.v("IdentityWallet", "removeIdentity Entered");
        // The whole keystore is reset, not one credential, and callbacks and call state are left
        // as they are.
        HostJavaSecureKeystore.factoryReset();

        Log.v("IdentityWallet", "removeIdentity Exiting");
    }

    /**
     * Renames the credential with the specified thumbprint to the specified friendly name.
     *
     * @param thumbprint
     *            The thumbprint of the certificate to be renamed.
     * @param newName
     *            The new name of the credential
     * @return {@code true} if the credential is renamed, otherwise {@code false}.
     */
    public boolean renameCertificateWithThumbprintToUserSpecifiedName(byte[] thumbprint, String newName)
    {
        return IdentityAgentInterface.renameCertificateCommon(thumbprint, newName);
    }

    /**
     * Hands the PIN to the host application and then unlocks it so the workflow waiting for the
     * PIN goes on. A host thread and application must exist at this point.
     */
    @Override
    public void setResult(String result)
    {
        HostThread hostThread = this.hostThread.getHostThread();
        hostThread.getApplication().setPin(result);
        hostThread.getApplication().unlock();
    }

    /**
     * The first call of a provisioning run asks the app to show help and then blocks this thread
     * until helpDialogDone. It must not run on the main thread, because the posted help callback
     * would then never run. Later calls open HeadlessDialogActivity straight away.
     */
    @Override
    public void showProgressView(Bundle extras)
    {
        this.helpExtras = extras;

        if (!this.progressShown)
        {
            this.progressShown = true;

            synchronized (this)
            {
                this.helpDismissed = false;
            }

            if (this.provisionCallback != null)
            {
                this.handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        provisionCallback.onProvisionIdentityDisplayHelpDialog(IdentityWallet.this);
                    }
                });
            }

            // The loop re-checks the flag after each wakeup, so only helpDialogDone ends the wait;
            // an interrupt goes back to waiting.
            synchronized (this)
            {
                while (!this.helpDismissed)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException error)
                    {
                    }
                }
            }
        }
        else
        {
            Intent intent = new Intent(this.context, HeadlessDialogActivity.class);
            intent.putExtras(this.helpExtras);
            this.context.startActivity(intent);
        }
    }

    /**
     * Asynchronously checks for updates on the device.
     */
    private class CheckUpdatesTask
        extends AsyncTask
    {
        /**
         * Runs on the background thread and wraps either the status or any thrown exception, so
         * nothing escapes doInBackground.
         */
        protected AsyncTaskResult<CheckUpdatesStatus> checkUpdatesInBackground(Void... nothing)
        {
            try
            {
                CheckUpdatesStatus status = IdentityWallet.this.credentialUpdates.startUpdateCheck();
                return new AsyncTaskResult<CheckUpdatesStatus>(status);
            }
            catch (Exception error)
            {
                return new AsyncTaskResult<CheckUpdatesStatus>(error);
            }
        }

        /**
         * Runs on the main thread. An error is reported first; a task cancelled without an error
         * is reported as a user abort.
         */
        protected void deliverCheckResult(AsyncTaskResult<CheckUpdatesStatus> result)
        {
            Exception error;

            error = result.getError();
            if (error != null)
            {
                notifyCheckUpdatesError(error);
            }
            else if (isCancelled())
            {
                error = new UserAbortedException();
                notifyCheckUpdatesError(error);
            }
            else
            {
                notifyCheckUpdatesStatus(result.getResult());
            }
        }

        /**
         * The raw AsyncTask signature takes Object arrays, so this casts and hands over to the
         * typed method.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return checkUpdatesInBackground((Void[])params);
        }

        /**
         * The cast matches what doInBackground returned for this task.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            deliverCheckResult((AsyncTaskResult<CheckUpdatesStatus>)result);
        }
    }

    /**
     * Asynchronously collects updates on the device.
     */
    private class CollectUpdatesTask
        extends AsyncTask
    {
        /**
         * True only means the GetJobs workflow was started; the collection result comes later
         * through the host callbacks.
         */
        protected AsyncTaskResult<Boolean> collectUpdatesInBackground(Void... nothing)
        {
            try
            {
                runCollectUpdates();
                return new AsyncTaskResult<Boolean>(true);
            }
            catch (Exception error)
            {
                return new AsyncTaskResult<Boolean>(error);
            }
        }

        /**
         * Does nothing on success, so the app hears nothing from this task after the workflow
         * starts.
         */
        protected void deliverCollectResult(AsyncTaskResult<Boolean> result)
        {
            Exception error;

            error = result.getError();
            if (error != null)
            {
                notifyCollectUpdatesError(error);
            }
            else if (isCancelled())
            {
                error = new UserAbortedException();
                notifyCollectUpdatesError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return collectUpdatesInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            deliverCollectResult((AsyncTaskResult<Boolean>)result);
        }
    }

    /**
     * Holds the requested offset and count so the background thread can run the same lookup as the
     * synchronous getBadgeData.
     */
    private class BadgeDataTask
        extends AsyncTask
    {
        private int offset;
        private int count;

        public BadgeDataTask(int offset, int count)
        {
            super();

            this.offset = offset;
            this.count = count;
        }

        /**
         * Any exception, including a missing identity, is wrapped for deliverBadgeResult instead
         * of being thrown.
         */
        protected AsyncTaskResult<BadgeData[]> fetchBadgeData(Void... nothing)
        {
            try
            {
                BadgeData[] badgeData = getBadgeData(this.offset, this.count);
                return new AsyncTaskResult<BadgeData[]>(badgeData);
            }
            catch (Exception error)
            {
                return new AsyncTaskResult<BadgeData[]>(error);
            }
        }

        /**
         * Unlike the other tasks, this one does not check for cancellation; it reports either the
         * error or the badge array.
         */
        protected void deliverBadgeResult(AsyncTaskResult<BadgeData[]> result)
        {
            Exception error;

            error = result.getError();
            if (error != null)
            {
                notifyBadgeDataError(error);
            }
            else
            {
                notifyBadgeDataReceived(result.getResult());
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchBadgeData((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            deliverBadgeResult((AsyncTaskResult<BadgeData[]>)result);
        }
    }
}
