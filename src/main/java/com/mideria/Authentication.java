/*
 * Runs PIN operations for the app. Some are synchronous keystore checks: changing the PIN,
 * enabling biometrics, reading the policy and reading the lock state. Others are offline and
 * online unlock workflows that run on the shared HostThread worker. The worker calls back into
 * this object's HostUIDelegate methods, and each callback is re-posted to the main thread for the
 * app's OfflineUnlockCallback or OnlineUnlockCallback. The app answers through one of the
 * setResult overloads, which hand the data to the worker's HostApplication and call unlock. A
 * workflow ends in provisionDeviceDone or reportUnlockFailure, which pick the callback from the
 * configuration's message type and then set eDone. State shared across these calls lives in the
 * two callback fields and the remoteUnlockFailed flag.
 */
package com.mideria;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mideria.dialog.PinPolicyFile;
import com.mideria.mcm.HostApplication;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostMessageType;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.HostUIDelegate;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.util.StringUtils2;

/**
 * The authentication module.  Contains methods required for common authentication based scenarios, for
 * example unlocking a PIN which has been locked through too many incorrect attempts
 */
public final class Authentication extends IdentityAgentBase
	implements IReturnUserPin, IReturnChallengeResponseAndUserPin, HostUIDelegate, IReturnSecurityAnswers {
    
    /**
     * Kept so the prompt methods can load the PIN policy through PinPolicyFile.
     */
    private Context context;
    /**
     * Every app callback goes through this handler, so it runs on the main thread rather than on
     * the worker thread that raised it.
     */
    private Handler mainHandler;
    private HostThreadWrapper threadWrapper;
    // Only one offline/online unlock operation can go on at a time so store the callback here so we
    // can send it messages
    private OfflineUnlockCallback offlineUnlockCallback;
    /**
     * Only the unlock methods assign these fields and nothing clears them, so a callback stays set
     * after its operation has finished.
     */
    private OnlineUnlockCallback onlineUnlockCallback;

    /**
     * Registering as the UI delegate is what routes the worker's prompts, errors and completion
     * into the overrides below.
     */
    public Authentication(Context context) throws UnlicencedException {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        threadWrapper = HostThreadWrapper.getInstance();
        // The Authentication class uses the MCM code with the worker thread so we need to set up the state.
        threadWrapper.tryRegisterActivityForThread(context, true);
        // Set this class to be the new UI delegate
        threadWrapper.setUIDelegate(this);
    }

    /**
     * Set when a remote PIN unlock attempt has failed, so that the next remote unlock prompt
     * reports the failure along with the remaining attempts.
     */
    private boolean remoteUnlockFailed = false;

    /**
     * The failure path for both unlock workflows. It ends the operation, notifies only the
     * callback matching the current message type, and notifies no one for any other type.
     */
    private void reportUnlockFailure(final Exception exception) {
        endOperation();
        // The message type must be read before it is overwritten with eDone below; otherwise
        // neither case would match.
        HostMessageType progressType = threadWrapper.getConfiguration().getMessageType();
        switch (progressType) {
            case eRemotePinUnlock:
                if(offlineUnlockCallback!=null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            offlineUnlockCallback.onOfflineUnlockFail(exception);
                        }
                    });
                }
                break;
            case ePinUnblock:
                if(onlineUnlockCallback!=null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onlineUnlockCallback.onOnlineUnlockFail(exception);
                        }
                    });
                }
                break;
        }
        // Put a done state onto the worker thread.
        threadWrapper.getConfiguration().setMessageType(HostMessageType.eDone);
    }

    /**
     * Check if the PIN meets the current PIN policy
     */
    private boolean pinMeetsPolicy(String pinValue) {
        // Returns true only when a policy XML exists and the native check accepts the PIN.
        boolean result = true;
        // Load the schema
        String xmlSchema = HostJavaSecureKeystore.getPinPolicyXML();
        if (xmlSchema != null) {
            // These one-element arrays are out-parameters filled by doesPINMeetPolicy; only its
            // boolean result is used here.
            boolean[] newPinLock = new boolean[1];
            boolean[] confirmNewPinLock = new boolean[1];
            boolean[] timeoutLock = new boolean[1];
            boolean[] repeatingCharLock = new boolean[1];
            boolean[] fixedCharLock = new boolean[1];
            boolean[] complexityLock = new boolean[1];
            boolean[] minRepeatingCharLock = new boolean[1];
            boolean[] uppercaseLock = new boolean[1];

            /* Mark the locks from the Schema */
            boolean isPinValid = HostThread.doesPINMeetPolicy(
                    xmlSchema, pinValue, pinValue,
                    newPinLock, confirmNewPinLock, timeoutLock,
                    repeatingCharLock, fixedCharLock,
                    complexityLock, minRepeatingCharLock,
                    uppercaseLock);
            if (!isPinValid) {
                result = false;
            }
        } else {
            // With no stored policy every PIN fails, so changeUserPin throws
            // PinPolicyNotMetException until a policy exists.
            result = false;
        }
        return result;
    }

    /**
     * Does nothing when there is no worker or no running application. The setResult methods
     * likewise call unlock after handing over their data.
     */
    private void cancelHostApplication(){
		HostThread worker = threadWrapper.getHostThread();
		if (worker != null){
			HostApplication app = worker.getApplication();
			if (app != null){
				app.cancel();
				app.unlock();
			}
		}
    }

    /**
     * Marks a failed remote PIN unlock so that the next remote unlock prompt reports the failure.
     * @param header the error header
     * @param detail the error detail
     */
	@Override
    public void displayErrorDialog(String header, String detail){
        // Only records the failure during a remote PIN unlock and fires no callback. The next
        // promptRemotePinUnlock reads and clears the flag.
        HostMessageType progressType = threadWrapper.getConfiguration().getMessageType();
        switch(progressType) {
            case eRemotePinUnlock:
                remoteUnlockFailed = true;
                break;
            default:
                break;
        }
    }

    /* verifyUserPinAndEnableBiometric returns 0 on success and 1 when biometric authentication
       conflicts with the PIN policy
    */
    public void enableBiometricAuthentication(String userPin)
            throws IdentityDoesNotExistException, PinLockedException, NoBioEnrolledException, IncorrectPinException, BiometricAuthenticationEnabledException, BiometricAuthenticationConflictsWithPolicyException {
        // The checks run in this order and each throws before any PIN is verified, so none of them
        // costs a PIN attempt.
        if (!HostThreadWrapper.isProvisioned()) {
            Log.v("Authentication", "Not enabling biometric authentication as there are no credentials on the device");
            throw new IdentityDoesNotExistException();
        }
        if (HostJavaSecureKeystore.isUserPinLocked()) {
            Log.v("Authentication", "Not enabling biometric authentication as the PIN is blocked");
            throw new PinLockedException();
        }
        if (!HostJavaSecureKeystore.touchIDAllowed()) {
            Log.v("Authentication", "Not enabling biometric authentication as the fingerprint conditions have not been met");
            throw new NoBioEnrolledException();
        }
        if (HostJavaSecureKeystore.hasTouchIDEncryptedKey()) {
            Log.v("Authentication", "Biometric authentication has already been enabled");
            throw new BiometricAuthenticationEnabledException();
        }
        // A result of 0 means enabled and 1 means a policy conflict; any other value is sorted out
        // below by querying the keystore again.
        int ret = HostJavaSecureKeystore.verifyUserPinAndEnableBiometric(userPin);
        if (ret == 0) {
            Log.v("Authentication", "Biometric authentication successfully enabled");
        } else if (ret == 1) {
            Log.v("Authentication", "Enable biometric authentication failed because it conflicts with PIN Policy");
            throw new BiometricAuthenticationConflictsWithPolicyException();
        } else {
            // this is probably an incorrect pin so relying on other calls to HostJavaSecureKeystore to test for one or the other
            if (HostJavaSecureKeystore.isUserPinLocked()) {
                Log.v("Authentication", "Enable biometric authentication failed as PIN is locked");
                throw new PinLockedException();
            }
            Log.v("Authentication", "Enable biometric authentication failed as PIN is incorrect");
            throw new IncorrectPinException(Integer.parseInt(HostJavaSecureKeystore.remainingAttempts()));
        }
    }

    /**
     * Preconditions are checked in order: credentials exist, a user-chosen PIN is in use, the PIN
     * is not locked, and the new PIN differs from the old one.
     */
    public void changeUserPin(String oldValue, String newValue)
			throws PinLockedException, PinNotSetException, IdentityDoesNotExistException, IncorrectPinException,
			PinPolicyNotMetException, NewPinMustBeDifferentException{
        if(!HostJavaSecureKeystore.hasCredentials()){
        	throw new IdentityDoesNotExistException();
        }
        if(HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            throw new PinNotSetException();
        }
        if(HostJavaSecureKeystore.isUserPinLocked()){
            throw new PinLockedException();
        }
        // The comparison ignores case, so changing "abc1" to "ABC1" throws
        // NewPinMustBeDifferentException.
        if(newValue.equalsIgnoreCase(oldValue)){
        	throw new NewPinMustBeDifferentException();
        }
        // The policy is checked before the keystore call, so a new PIN that breaks the policy
        // never uses up an attempt on the old PIN.
        if(pinMeetsPolicy(newValue)){
			// Change the User PIN
			boolean changePinSucceeded = HostJavaSecureKeystore.forUserChangePIN(oldValue, newValue);
			if(!changePinSucceeded) {
				int remainingAttempts = Integer.parseInt(HostJavaSecureKeystore.remainingAttempts());
				// If no attempts remain after the failure, this attempt locked the PIN, so it is
				// reported as locked instead of as incorrect with 0 remaining.
				if (remainingAttempts == 0) {
					throw new PinLockedException();
				}
				throw new IncorrectPinException(remainingAttempts);
            }
		}
        else{
        	throw new PinPolicyNotMetException();
        }
    }

	/**
	 * Reads the policy from the keystore, whereas the prompt methods below build theirs from
	 * PinPolicyFile.
	 */
	public PinPolicy getPinPolicy() throws IdentityDoesNotExistException {
		if(!HostJavaSecureKeystore.hasCredentials()){
			throw new IdentityDoesNotExistException();
		}
		return HostJavaSecureKeystore.loadPinPolicy();
	}

	public boolean isBiometricAuthenticationEnabled() {
		return HostJavaSecureKeystore.hasTouchIDEncryptedKey();
	}

	public boolean isPinLocked() throws PinNotSetException{
		if(!HostThreadWrapper.isProvisioned() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
			Log.v("Authentication", "Not checking PIN locked status because a user PIN has not been set");
			throw new PinNotSetException();
		}
		return threadWrapper.isPinLocked();
	}

    @Override
    public void showProgressView(Bundle args) {
        // Ignore this message as we have no UI.
    }

    @Override
    public void getAnswerToQuestion(String title, String question, String error) {
    }

    /**
     * Only the online workflow is notified. The app returns the answers through
     * setResult(String[]).
     */
    @Override
    public void promptForPassPhrases(String title, final String[] questions) {
        if(onlineUnlockCallback !=null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onlineUnlockCallback.onOnlineUnlockAnswerSecurityQuestions(Authentication.this, questions);
                }
            });
        }
    }

    @Override
    public void promptRemotePinUnlock(final String serialNumber, final String challenge) {
        // The policy is loaded on the calling thread before posting, and the runnables capture it
        // as a final local.
        PinPolicyFile.Data pinPolicyData = new PinPolicyFile(context).load();
        final PinPolicy pinPolicy = new PinPolicy(pinPolicyData.policy, pinPolicyData.options);
        if(offlineUnlockCallback !=null){
            // A failed attempt sets the flag in displayErrorDialog, so this prompt carries a
            // FailedUnlockException. Clearing it here means the following prompt carries none
            // unless another failure is recorded first.
            if(remoteUnlockFailed) {
                // After a failed offline unlock pass the UnlockPinRequest again together with the failure
                remoteUnlockFailed = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UnlockPinRequest request = new UnlockPinRequest();
                        request.serialNumber = serialNumber;
                        request.challenge = challenge;
                        request.pinPolicy = pinPolicy;
                        request.deviceType = "Android PKCS";
                        // The SOPIN count is read when the runnable runs on the main thread, not
                        // when the prompt arrives.
                        String failMessage = "Failed to unlock user PIN.\n" + HostJavaSecureKeystore.remainingSopinAttempts() + " SOPIN attempts remaining";
                        // The app replies through setResult(unlockCode, pin) on the object passed
                        // here.
                        offlineUnlockCallback.onRequireChallengeResponseAndUserPin(request, Authentication.this, new FailedUnlockException(failMessage));
                    }
                });
            }else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UnlockPinRequest request = new UnlockPinRequest();
                        request.serialNumber = serialNumber;
                        request.challenge = challenge;
                        request.pinPolicy = pinPolicy;
                        request.deviceType = "Android PKCS";
                        offlineUnlockCallback.onRequireChallengeResponseAndUserPin(request, Authentication.this, null);
                    }
                });
            }
        }
    }

    @Override
    public void remoteError(String title, String message, String referenceCode, String exceptionDetails) {
        // Only the message and the exception details reach the exception; the title and the
        // reference code are dropped.
        reportUnlockFailure(new UnrecoverableErrorException(message, exceptionDetails));
    }

    @Override
    public void onPromptForUserPin(int errorCode, boolean changePinFlag) {
    }

    @Override
    public void promptForNewUserPinWithConfirmAndPolicy(String title, String message, String error_newPinError, String error_confirmNewPinError, String error_pinPolicyError, int minAttempts, int remainingAttempts, String puk) {
        // Of the prompt's arguments none is forwarded, so the app gets only this object and the
        // policy loaded from PinPolicyFile.
        PinPolicyFile.Data pinPolicyData = new PinPolicyFile(context).load();
        final PinPolicy pinPolicy = new PinPolicy(pinPolicyData.policy, pinPolicyData.options);
        if(onlineUnlockCallback !=null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The app supplies the new PIN through setResult(String).
                    onlineUnlockCallback.onOnlineUnlockCreateNewPin(Authentication.this, pinPolicy);
                }
            });
        }
    }

    @Override
    public void localError(int errorID, String errorString) {
        // This overload always fails the workflow, with empty details.
        reportUnlockFailure(new UnrecoverableErrorException(errorString, ""));
    }

    @Override
    public void localError(int errorID, String errorString, String header, String detail, String errorDetails) {
        Exception exception = null;
        // Error codes not listed here are ignored
        switch (header) {
            case "891323":
            case "891348":
            case "891090":
                exception = new UnrecoverableErrorException(errorString, errorDetails);
                break;
            case "891091":
                exception = new NetworkFailureException(errorString, errorDetails, detail);
                break;
            case "891362":
                exception = new PinLockedException(errorString, errorDetails);
                break;
            case "891373":
                exception = new NoUpdatesAvailableException();
                break;
            case "":
                exception = new UserAbortedException(errorString);
                break;
            default:
                break;
        }
        if(exception !=null) {
            reportUnlockFailure(exception);
        }
    }

    @Override
    public void provisionDeviceDone() {
        // The success counterpart of reportUnlockFailure, with the same order: end the operation,
        // choose the callback by message type, then set eDone.
        endOperation();
        HostMessageType progressType = threadWrapper.getConfiguration().getMessageType();
        switch (progressType) {
            case eRemotePinUnlock:
                if(offlineUnlockCallback !=null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            offlineUnlockCallback.onOfflineUnlockSuccess();
                        }
                    });
                }
                break;
            case ePinUnblock:
                if(onlineUnlockCallback !=null){
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onlineUnlockCallback.onOnlineUnlockSuccess();
                        }
                    });
                }
                break;
        }
        // Put a done state onto the worker thread.
        threadWrapper.getConfiguration().setMessageType(HostMessageType.eDone);
    }

    @Override
    public void onPromptForRetryOTP(int errorCode) {
    }

    @Override
    public void promptForSelectOption(String title, String message, String errorOption1, String errorOption2, String[] EO_options) {
    }


	/**
	 * A user can invoke this method on the UI thread to cancel the running secure application.
	 */
	public void abort() {
        // Only cancels and releases the worker's application; no callback is notified from here.
        cancelHostApplication();
	}

    /**
     * Reports the running unlock as aborted by the user.
     */
    @Override
    public void abort(int trigger, String userMessage) {
        // The trigger and the user message are not used; the running workflow's callback receives
        // a plain UserAbortedException.
        reportUnlockFailure(new UserAbortedException());
    }

    /**
     * On NotInitialised the callback is notified without beginOperation. Every later early return
     * calls endOperation to balance the beginOperation below.
     */
    public void onlineUnlockPin(final OnlineUnlockCallback callback){
        if(!isInitialised()){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onOnlineUnlockFail(new NotInitialisedException());
                }
            });
            return;
        }
        beginOperation();
        // The field is set before the checks because the failure runnables read the field rather
        // than the parameter.
        onlineUnlockCallback = callback;
        if(!HostThreadWrapper.isProvisioned() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            endOperation();
            Log.e("Authentication", "User PIN has not been set (check a non-export provision has been performed)");
            if(onlineUnlockCallback !=null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onlineUnlockCallback.onOnlineUnlockFail(new IdentityDoesNotExistException());
                    }
                });
            }
            return;
        }
        if(HostJavaSecureKeystore.isSopinLocked()){
            endOperation();
            Log.e("Authentication", "Not attempting to start online unlock PIN workflow as the Security Officer PIN is locked");
            if (onlineUnlockCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onlineUnlockCallback.onOnlineUnlockFail(new SopinLockedException());
                    }
                });
            }
            return;
        }
        // The flag and the aborted state are reset so that leftovers from an earlier run cannot
        // mark this one as failed or aborted.
        remoteUnlockFailed = false;
        threadWrapper.getConfiguration().setAborted(false);
        HostThread worker = threadWrapper.getHostThread();
        // This returns at once; results arrive later through the delegate methods on the worker's
        // schedule.
        worker.startUnblockPinWorkflow();
    }

    /**
     * Mirrors onlineUnlockPin but uses the offline callback and the remote unlock workflow, whose
     * prompts arrive in promptRemotePinUnlock.
     */
    public void offlineUnlockPin(final OfflineUnlockCallback callback){
        if(!isInitialised()){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onOfflineUnlockFail(new NotInitialisedException());
                }
            });
            return;
        }
        beginOperation();
	    offlineUnlockCallback = callback;
        if(!HostThreadWrapper.isProvisioned() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            endOperation();
            Log.e("Authentication", "User PIN has not been set (check a non-export provision has been performed)");
            if(offlineUnlockCallback !=null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        offlineUnlockCallback.onOfflineUnlockFail(new IdentityDoesNotExistException());
                    }
                });
            }
            return;
        }
        if(HostJavaSecureKeystore.isSopinLocked()){
            endOperation();
            Log.e("Authentication", "Not attempting to start offline unlock PIN workflow as the Security Officer PIN is locked");
            if (offlineUnlockCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        offlineUnlockCallback.onOfflineUnlockFail(new SopinLockedException());
                    }
                });
            }
            return;
        }
        remoteUnlockFailed = false;
        threadWrapper.getConfiguration().setAborted(false);
        HostThread worker = threadWrapper.getHostThread();
	    worker.startRemoteUnlockPinWorkflow();
    }

	// These methods are called back from the state of the user completing the form displayed to them

    /**
     * Return the unlock code and the new PIN.
     * @param unlockCode The unlock code. Needed for remote PIN unlocking.
     * @param pin The new PIN, also used as its confirmation
     */
	@Override
	public void setResult(String unlockCode, String pin) {
		// Build the remote unlock XML from the new PIN, its confirmation and the unlock code
		String serializableString = StringUtils2.format("<remoteUnlock><newPin>{0}</newPin><confirmNewPin>{1}</confirmNewPin><unlockCode>{2}</unlockCode></remoteUnlock>", pin, pin, unlockCode);
		// The PIN fills both newPin and confirmNewPin in the XML, and the unlock code is also
		// passed separately. Calling unlock after storing the data lets the worker continue with
		// it.
		HostThread worker = threadWrapper.getHostThread();
        HostApplication workerApplication = worker.getApplication();
		workerApplication.setRemoteUnlockPinData(serializableString, unlockCode);
		workerApplication.unlock();
	}

	/**
	 * Return the PIN.
	 * @param pin the PIN entered into the PIN dialog
     */
    @Override
    public void setResult(final String pin) {
        // Answers the new-PIN prompt of the online workflow; the PIN is stored before unlock so
        // the worker sees it when it resumes.
        HostThread worker = threadWrapper.getHostThread();
        HostApplication workerApplication = worker.getApplication();
        workerApplication.setPin(pin);
        workerApplication.unlock();
    }

    /**
     * Return the answers to the security questions
     * @param answers The answers to the questions
     */
    @Override
    public void setResult(final String[] answers){
        // Answers the security questions from promptForPassPhrases in the order they were given,
        // then resumes the worker.
        HostThread worker = threadWrapper.getHostThread();
        HostApplication workerApplication = worker.getApplication();
        workerApplication.setSecurityQuestions(answers);
        workerApplication.unlock();
    }
}
