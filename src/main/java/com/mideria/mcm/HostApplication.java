/*
 * Base host object that a workflow thread calls to show prompts and report events, with a blocking
 * handshake for answers. A prompt method hands the request to another side and then blocks in
 * lock(). That side stores the answer through a setter such as setPin or setSelectedOption and
 * then calls unlock() to wake it. cancel() raises a shared abort flag that prompt methods and
 * queueMessage check. Here most callbacks are empty and the prompts return null or 0, so a
 * subclass must supply real behavior.
 */
package com.mideria.mcm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mideria.debug.DebugLog;
import com.mideria.logging.ApplicationFile;
import com.mideria.mcm_framework.R;
import com.mideria.se.ILogger;

import java.util.Collections;
import java.util.List;

public class HostApplication {
    public static native boolean hasCarrierPrivateKey();
    public static native void setPrivateKeyAndCertificate(byte[] privateKeySerialization,
                                                          byte[] certificateSerialization);

    public final native boolean init();

    /**
     * Blocks until unlock() has set the flag, then resets it so that each unlock() releases
     * exactly one lock(). If the wait is interrupted, the catch leaves the loop and the flag is
     * still reset, so lock() returns without any answer having been stored.
     */
    public void lock() {

        synchronized (this) {
            try {
                // wait() releases the monitor while blocked, so unlock() can enter the
                // synchronized block. It waits until an unlock() call has been recorded.
                while (!unlocked) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }//end catch
            // Consuming the flag here stops a single unlock() from also releasing the next
            // prompt's lock().
            unlocked = false;
        }//end synchronized
    }//end lock

    /**
     * The call is recorded, so a lock() that starts later returns at once. Set the answer field (setPin,
     * setAnswer, setSelectedOption and so on) before calling this, because the woken thread reads
     * it straight away.
     */
    public final synchronized void unlock() {
        unlocked = true;
        // notify() wakes only one waiting thread, which fits a single prompting thread blocked in
        // lock().
        notify();
    }//end unlock

    /**
     * Only raises the flag and does not wake a thread blocked in lock(). A prompt method sees the
     * flag when it next checks, before blocking or after it is woken.
     */
    public void cancel(){

        this.workflowAborted = true;
    }//end cancel

    public void clearWorkflowAborted() {

        this.workflowAborted = false;
        // An unlock() from a cancel that found no waiting thread must not answer a later prompt.
        synchronized (this) {
            unlocked = false;
        }
    }/*end clearWorkflowAborted*/

    /**
     * A pending abort replaces the requested type with eAbort and is then cleared, so it is
     * reported on exactly one queued message. Otherwise messageType is used as an index into
     * HostMessageType.values(): 0 selects the first constant, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void queueMessage(int messageType, String arg) {

        if(workflowAborted) {

            hostThread.queueMessage(HostMessageType.eAbort, arg);
            clearWorkflowAborted();
        }
        else {
            hostThread.queueMessage(HostMessageType.values()[messageType], arg);
        }//end else
    }//end queueMessage

    /**
     * Uses the same abort substitution and ordinal lookup as the two-argument overload, passing
     * all three strings through unchanged.
     */
    public void queueMessage(int messageType, String arg1, String arg2, String success) {

        if(workflowAborted) {

            hostThread.queueMessage(HostMessageType.eAbort, arg1, arg2, success);
            clearWorkflowAborted();
        }
        else {
            hostThread.queueMessage(HostMessageType.values()[messageType], arg1, arg2, success);
        }//end else
    }//end queueMessage

    /**
     * Static, so every instance reads the one WorkflowProperties held by the HostThreadWrapper
     * singleton.
     */
    protected static WorkflowProperties getWorkflowProperties() {

        return HostThreadWrapper.getInstance().getWorkflowProperties();
    }//end getWorkflowProperties

    protected String getMobileDeviceIdentifier() {

        return getWorkflowProperties().getMobileDeviceIdentifier();
    }//end getMobileDeviceIdentifier


    /**
     * Resolves the app_name resource against the Context stored in the shared workflow properties,
     * not this object's context field.
     */
    protected static String getAppName() {

        return ResourceStrings.getString(getWorkflowProperties().getContext(), R.string.app_name);
    }//end getAppName

    public void setLastError(String errorMsg) {
        this.lastError = errorMsg;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Produces "model, manufacturer" from the android.os.Build fields.
     */
    public String getDeviceModel() {
        return android.os.Build.MODEL + ", " + android.os.Build.MANUFACTURER;
    }//end getDeviceModel

    public String getOSversion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }//end getOSversion


    /**
     * Volatile because cancel() writes it on one thread while the prompting thread reads it
     * outside any synchronized block.
     */
    protected volatile boolean workflowAborted = false;
    /**
     * Read and written only while holding this object's monitor, in lock(), unlock() and
     * clearWorkflowAborted().
     */
    private boolean unlocked = false;
    protected String lastError = "";  // No error
    protected int selectedOption;
    protected String remoteUnlockPinData;
    /**
     * setAnswer, setOTP, setPin and setRemoteUnlockPinData all write this single slot, so only one
     * prompt can be waiting for an answer at a time.
     */
    protected String response;
    /**
     * Left null here. A subclass must create the list before setSecurityQuestions or any method
     * that reads or clears it runs.
     */
    protected List<String> securityQuestions;
    protected String logonName;
    protected byte[] mCertificateSerialization;
    protected byte[] mPrivateKeySerialization;
    protected HostThread hostThread;
    protected Context context;
    protected ILogger logger;





    /**
     * The version text comes from the host thread's user-agent suffix.
     */
    public String getAppVersion() {

        return hostThread.getUserAgentSuffix();
    }

    /**
     * The notification and prompt methods from here on do nothing or return null or 0 until a
     * subclass overrides them.
     */
    public void abort(int nErrorCode, String localizedErrorMessage) {}
    public void displayDialog(String bstrTitle, String bstrMessage) {}
    public void done(int nState, String bstrSubTitle, String bstrMessage, String bstrNextTitle) {}
    public void displayErrorDialog(String titleID, String errorMessage) {}
    public String getAnswerToQuestion(String titleID, String skipButtonText, String questionID) { return null; }
    public void localError(int nError, String bstrErrorMessage) {}
    public void localError(int nError, String bstrErrorMessage, String bstrRemedyMessage, String bstrSubError, String bstrLabel) {}

    public void setAnswer(String response) {
        this.response = response;
    }

    public void setLogonName(String logonName) {
        this.logonName = logonName;
    }

    public String promptForLogonName() {

        return null;
    }

    public void setOTP(String otp) {
        this.response = otp;
    }

    public String promptForRetryOTP(int triesLeft) {

        return null;
    }
    /**
     * remoteError is a no-op here. setPin stores the PIN in the shared response slot for the
     * thread waiting in lock().
     */
    public void remoteError(int remoteError, String moduleId, String remoteErrorMessage, String messageTranslationToken, String skipButtonText, String cardId) {}    public void setPin(String pin) {
        this.response = pin;
    }

    public String promptForUserPin(int triesLeft, boolean loginPinBlocked) {

        return null;
    }

    public String promptForNewUserPinConfirm() {

        return null;
    }

    public String promptForNewUserPinWithConfirmAndPolicy(String pinHeader,
                                                          String pinTitle,
                                                          String pinLabel,
                                                          String pinSubTextLabel,
                                                          String pinDesc,
                                                          int minPIN,
                                                          int maxPIN,
                                                          String authenticationDataPIN)
    {
        return null;
    }

    /**
     * Stores both values before unlock(), so the woken thread can read the PIN from response and
     * the extra data from remoteUnlockPinData.
     */
    public void setRemoteUnlockPinData(String pin, String remoteUnlockPinData) {
        this.response = pin;
        this.remoteUnlockPinData = remoteUnlockPinData;
    }

    public String remotePinUnlock(String remoteUnlockData, String remoteUnlockPinData) {

        return null;
    }

    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public int promptForSelectOption(String bstrTitle, String bstrMessage, String label, String[] options, String[] selectedOption, String[] optionsKey) {

        return 0;
    }

    /**
     * Appends to the existing list without clearing it first, so repeated calls add up.
     */
    public void setSecurityQuestions(String[] questions) {

        Collections.addAll(this.securityQuestions, questions);
    }

    public String getSecurityAnswer(int questionIndex) {

        return null;
    }

    public int promptForPassPhrases(String title, String[] questions, String[] keys) {

        return 0;
    }

    /**
     * Reads the named file through ApplicationFile, logging before and after, and returns whatever
     * readFromFile gives back.
     */
    public String loadFileContents(String fileName) {

        Object[] args = {"loadFileContents start"};
        DebugLog.log(args);
        ApplicationFile file = new ApplicationFile(fileName);
        String content = file.readFromFile();
        Object[] args1 = {"loadFileContents finish"};
        DebugLog.log(args1);
        return content;
    }

    /**
     * The boolean from writeToFile is both logged and returned to the caller.
     */
    public boolean saveFileContents(String fileName, String content) {

        Object[] args = {"saveFileContents start"};
        DebugLog.log(args);
        ApplicationFile file = new ApplicationFile(fileName);
        boolean ok = file.writeToFile(content);
        Object[] args1 = {"saveFileContents finish: " + ok};
        DebugLog.log(args1);
        return ok;
    }

    public void showProgressView() {}

    public void showProgressView(Bundle bundle) {}

    public void pause(int nPause) {}

    public void provisionDeviceDone(String friendlyName,
                                    String securityMode,
                                    String provider,
                                    String instanceID,
                                    boolean success)
    {

    }

    public void updateRetryCount(int nPreviousRetryCount,int nNewRetryCount) {}
    public void startingRetries() {}
    public void endingRetries() {}
    public void cardLayoutData(String layoutName,String newTemplateVersion,String layoutVersion) {}
    public void removeCardLayouts(String layoutName,String layoutVersion) {}
    public boolean retryOtpSupported() { return false; }
    public void showExDialog(String Title, String ID, String a, int nButtons) {}
    public int displayPopup(String title, String subTitle, String[] items) { return 0; }

    /**
     * Resets lastError to null and the remote unlock data to an empty string.
     */
    public void clearRemoteUnlockPinData() {
        setLastError(null);
        remoteUnlockPinData = "";
    }
}
