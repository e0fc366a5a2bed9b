/*
 * Headless host that turns workflow prompts into calls on the host callback held by the
 * HostThreadWrapper singleton, then blocks in lock() until that side stores an answer and calls
 * unlock(). Each interactive prompt first clears or presets its answer field, checks
 * workflowAborted, invokes the callback, blocks, and checks workflowAborted again where the code
 * does so. When the flag is set, the prompt returns null or -1 instead of an answer. Answers are
 * written to the ILogger only while hostLogging() is true: markers go through writeLog and the
 * answer values through writeLogSecret. Error and progress notifications are forwarded as they
 * are, and several older dialog methods only write a log entry.
 */
package com.mideria.mcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.se.ILogger;

import java.util.ArrayList;

/**
 * Final, so the prompt and handshake behavior cannot be changed further by subclassing.
 */
public final class HostApplicationHeadless extends HostApplication {

    /**
     * The list is created here because setSecurityQuestions, getSecurityAnswer and
     * promptForPassPhrases all use it without a null check.
     */
    public HostApplicationHeadless(HostThread hostThread, ILogger logger, Context context) {
       this.hostThread = hostThread;
       this.logger = logger;
       this.context = context;
       securityQuestions = new ArrayList<>();
    }//end Constructor


    /**
     * Shared by remotePinUnlock. It clears response first so that an early return never hands back
     * a previous prompt's value.
     */
    private String promptRemotePinUnlock(String remoteId, String challenge) {

        HostApplication.getAppName();
        Log.d("com.mideria.mcm", "promptRemotePinUnlock start");
        response = null;

        if (workflowAborted) {
            response = null;
            Log.i("com.mideria.mcm", "promptRemotePinUnlock aborted");
        }//end if
        else {
            // The callback returns right away; the answer arrives later through
            // setRemoteUnlockPinData followed by unlock().
            HostThreadWrapper.getInstance().getHostCallback().promptRemotePinUnlock(remoteId, challenge);
            this.lock();
            // Clears any error left from an earlier step once the user has answered.
            setLastError(null);

            // A non-empty PIN is logged with code 0. A null or empty one is logged as the word
            // null with code -1.
            if (response != null && !response.isEmpty()) {
                if (logger.hostLogging()) {
                    logger.writeLog("::REMOTE_PIN_UNBLOCK::");
                    logger.writeLogSecret(response);
                    int returnCode = 0;
                    logger.writeLog("::END::" + returnCode);
                }//end if
            }//end if
            else if (logger.hostLogging()) {
                logger.writeLog("::REMOTE_PIN_UNBLOCK::");
                logger.writeLog("null");
                int returnCode = -1;
                logger.writeLog("::END::" + returnCode);
            }//end else if

            Log.d("com.mideria.mcm", "promptRemotePinUnlock finish");
        }//end else

        return response;
    }//end promptRemotePinUnlock

    @Override
    public void abort(int errorCode, String message) {

        // Forwarded to the callback unchanged, with no abort check.
        HostThreadWrapper.getInstance().getHostCallback().abort(errorCode, message);
    }//end abort

    @Override
    public void displayDialog(String title, String message) {

        // Shows no dialog; it only writes a log entry at wtf level.
        String logInfo = "Using obsolete function displayDialog" +
                " with title " + title +
                ", message " + message;
        Log.wtf("com.mideria.mcm", logInfo);
    }


    @Override
    public void displayErrorDialog(String titleKey, String defaultText) {

        // The key and default text are passed through untranslated for the callback to resolve.
        HostThreadWrapper.getInstance().getHostCallback().displayErrorDialog(titleKey, defaultText);
    }

    /**
     * The retry and card-layout notifications below are ignored in headless mode.
     */
    @Override
    public void updateRetryCount(int retryNo, int retryCount) { }

    @Override
    public void startingRetries() { }

    @Override
    public void endingRetries() { }

    @Override
    public void cardLayoutData(String templateName, String templateVersion, String layoutName) { }

    @Override
    public void removeCardLayouts(String templateName, String templateVersion) { }

    //This version does not support Retry OTP.
    @Override
    public boolean retryOtpSupported() { return false; }

    @Override
    public void showExDialog(String text, String title, String repeat, int count) {

        String logInfo = "Using obsolete function showExDialog" +
                " with title " + text +
                ", message " + title +
                ", button " + repeat +
                " requestCode " + String.valueOf(count);
        Log.wtf("com.mideria.mcm", logInfo);
    }

    /**
     * Shows nothing and always returns 0, which a caller would read as the first item.
     */
    @Override
    public int displayPopup(String title, String text, String[] options) {

        Log.e("com.mideria.mcm", "displayPopup not implemented");
        return 0;
    }

    @Override
    public void showProgressView() {

       // Only the Bundle overload reaches the callback; this one only logs.
       Log.e("com.mideria.mcm", "showProgressView() not implemented for headless");
    }

    @Override
    public void showProgressView(Bundle bundle) {

        HostThreadWrapper.getInstance().getHostCallback().showProgressView(bundle);
    }

    @Override
    public String promptForLogonName() {

        // No logon prompt exists here, so the workflow always receives null.
        Log.e("com.mideria.mcm", "promptForLogonName" );
        return null;
    }

    @Override
    public String promptForNewUserPinConfirm() {

        // Always returns null without prompting.
        Log.e("com.mideria.mcm", "promptForNewUserPinConfirm is deprecated no implemention");
        return null;
    }

    /**
     * questionType must not be null, because equalsIgnoreCase is called on it. The two fixed codes
     * are answered at once from hostThread, with no callback and no blocking. Any other code is
     * translated and shown through the callback, and the method waits in lock() for setAnswer.
     */
    @Override
    public String getAnswerToQuestion(String questionType, String skipMessage, String provider) {

        Log.d("com.mideria.mcm", "getAnswerToQuestion start" );

        if (!workflowAborted) {

            if (questionType.equalsIgnoreCase("890050"))
            {
                response = hostThread.getDevicePin();
            }
            else if (questionType.equalsIgnoreCase("890051"))
            {
                response = hostThread.getUserPin();
            }
            else
            {
                String translatedQuestion = TranslateHelper.translate(hostThread, questionType);
                String appName = HostApplication.getAppName();

                // Cleared before the callback, so a wake-up without setAnswer returns null.
                response = null;
                HostThreadWrapper.getInstance().getHostCallback().getAnswerToQuestion(appName,translatedQuestion,provider);
                this.lock();

                // An abort noticed after waking returns null before any logging.
                if (workflowAborted) {
                    response = null;
                    Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");
                    return  response;
                }//end if
            }//end else

            if( logger.hostLogging() )
            {
                // For example, a response of "" or null logs -1, and "abc" logs 0.
                int returnCode = (response == null || response.isEmpty())? -1: 0;
                logger.writeLog( "::ANSWER TO QUESTION::" );
                logger.writeLogSecret( response );
                logger.writeLog( "::END::" + returnCode );
            }//end if

            Log.d("com.mideria.mcm", "getAnswerToQuestion finish" );
        }//end if
        else {
            response = null;
            Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");
        }//end else

        return response;
    }//end getAnswerToQuestion

    @Override
    public String remotePinUnlock(String remoteId, String challenge) {

        //Divert to common method.
        return promptRemotePinUnlock(remoteId, challenge);
    }//end remotePinUnlock

    @Override
    public void pause(int millisec) {

        try {
            // An interrupt ends the pause early; the exception is only printed.
            Thread.sleep(millisec);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }//end catch
    }//end pause

    @Override
    public void setSecurityQuestions(String[] questions) {

        // Cleared first so answers from an earlier prompt never mix with the new ones. A null
        // array leaves the list empty. Duplicates are kept in order.
        this.securityQuestions.clear();

        if (questions == null) {
            return;
        }//end if

        for (String question : questions) {
            this.securityQuestions.add(question);
        }//end for
    }//end setSecurityQuestions

    @Override
    public String getSecurityAnswer(int index) {

        // Returns the entry stored at that position by setSecurityQuestions. An index outside the
        // list throws IndexOutOfBoundsException.
        return this.securityQuestions.get(index);
    }//end getSecurityAnswer

    @Override
    public String loadFileContents(String fileName) {

        return super.loadFileContents(fileName);
    }//end loadFileContents

    @Override
    public boolean saveFileContents(String fileName, String content) {

        return super.saveFileContents(fileName, content);
    }//end saveFileContents

    @Override
    protected String getMobileDeviceIdentifier() {

        return super.getMobileDeviceIdentifier();
    }//end getMobileDeviceIdentifier


    /**
     * The eight arguments are passed to the callback in the order they arrive. response is nulled
     * before blocking, so a wake-up without setPin returns null.
     */
    @Override
    public String promptForNewUserPinWithConfirmAndPolicy(  String pinHeaderKey,
                                                               String pinTitleKey,
                                                               String authenticationDataPIN, //format
                                                               String pinDesc,               //error message
                                                               String submitButtonKey,
                                                               int minPinLength,
                                                               int maxPinLength,
                                                               String cancelButtonKey) {


        Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy start");

        if (!workflowAborted) {

            HostApplication.getAppName();

            TranslateHelper.translate(hostThread, "891021");
            TranslateHelper.translate(hostThread, "9000631");
            TranslateHelper.translate(hostThread, "891020");
            TranslateHelper.translate(hostThread, "891022");
            TranslateHelper.translate(hostThread, "883010");

            response = null;

            HostThreadWrapper.getInstance().getHostCallback().promptForNewUserPinWithConfirmAndPolicy(
                    pinHeaderKey,
                    pinTitleKey,
                    authenticationDataPIN,
                    pinDesc,
                    submitButtonKey,
                    minPinLength,
                    maxPinLength,
                    cancelButtonKey);

            // Blocks until the answer has been stored and unlock() has been called.
            this.lock();

            if (!workflowAborted) {
                if (logger.hostLogging()) {

                    logger.writeLog("::PIN Confirm::");
                    logger.writeLogSecret(response);

                    //Note success is always expected here but log is consistent with
                    //other methods
                    int returnCode = 0;
                    logger.writeLog("::END::" + returnCode);
                }//end if

                Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy finish");
            }//end if
            else {
                // An abort noticed after waking discards whatever answer was stored.
                response = null;
                Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
            } //end else
        } //end if
        else {
            response = null;
            Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
        } //end else


        return response;
    }//end promptForNewUserPinWithConfirmAndPolicy


    @Override
    public String promptForUserPin(int triesLeft, boolean alreadyBlocked) {

        Log.d("com.mideria.mcm", "promptForUserPin start");

        if (!workflowAborted) {

            HostApplication.getAppName();

            TranslateHelper.translateWithDefault(hostThread, "891353",
                                                 R.string.pin_header_title);
            TranslateHelper.translateWithDefault(hostThread, "891325",
                                                 R.string.pin_title);
            // Preset to an empty string, not null, so a wake-up without setPin returns "" rather
            // than null.
            response = "";

            HostThreadWrapper.getInstance().getHostCallback().onPromptForUserPin(triesLeft, alreadyBlocked);
            // Blocks until the PIN has been stored and unlock() has been called.
            this.lock();

            if (!workflowAborted) {
                if (logger.hostLogging()) {

                    logger.writeLog("::User PIN::");
                    logger.writeLogSecret(response);

                    //Note success is always expected here but log is consistent with
                    //other methods
                    int returnCode = 0;
                    logger.writeLog("::END::" + returnCode);
                }//end if

                Log.d("com.mideria.mcm", "promptForUserPin finish");
            }//end if
            else {
                response = null;
                Log.i("com.mideria.mcm", "promptForUserPin aborted");
            } //end else
        } //end if
        else {
            response = null;
            Log.i("com.mideria.mcm", "promptForUserPin aborted");
        } //end else


        return response;
    }//end promptForUserPin


    /**
     * Returns -1 on abort, or when no answers were stored; otherwise 0. Titles are translated in
     * place in the caller's array. A key that is empty or "0", or whose translation is empty,
     * leaves its title unchanged. When translationKeys is given, it must be at least as long as
     * the titles array and hold no null entries.
     */
    @Override
    public int promptForPassPhrases(String bstrTitle,
                                       String[] bstArrayTitles,
                                       String[] translationKeys) {

        Log.d("com.mideria.mcm", "promptForPassPhrases start");
        int returnCode = -1;

        if (workflowAborted) {
            Log.i("com.mideria.mcm", "promptForPassPhrases aborted");
            return returnCode;
        }//end if

        if (translationKeys != null)
        {
            int arrayLength = bstArrayTitles.length;

            for (int i = 0; i < arrayLength; ++i)
            {
                String translationKey = translationKeys[i];

                if (translationKey.isEmpty() || translationKey.equals("0"))
                {
                    continue;
                }//end continue

                String translatedString = TranslateHelper.translate(hostThread, translationKey);

                if (translatedString == null || translatedString.isEmpty())
                {
                    continue;
                }//end continue

                bstArrayTitles[i] = translatedString;
            }//end for
        }//end if

        // Cleared before the callback so only answers given for this prompt are counted.
        securityQuestions.clear();

        HostThreadWrapper.getInstance().getHostCallback().promptForPassPhrases(bstrTitle, bstArrayTitles);

        this.lock();

        if (workflowAborted) {
            Log.i("com.mideria.mcm", "promptForPassPhrases aborted");
            return returnCode;
        } //end if

        returnCode = 0;

        // For example, one stored answer returns 0, and an empty list returns -1.
        if (this.securityQuestions.size() <= 0) {
            returnCode = -1;
        } //end if

        if (logger.hostLogging()) {
            logger.writeLog("::PASS PHRASE::");

            // Both secrets are logged only when at least two answers exist. With one answer, only
            // the markers and the code are logged.
            if (this.securityQuestions.size() >= 2) {
                logger.writeLogSecret(this.securityQuestions.get(0));
                logger.writeLogSecret(this.securityQuestions.get(1));
            }//end if

            logger.writeLog("::END::" + returnCode);
        }//end if

        Log.d("com.mideria.mcm", "promptForPassPhrases finish");
        return returnCode;
    }//end promptForPassPhrases


    @Override
    public void localError(int errorId, String text) {

        HostThreadWrapper.getInstance().getHostCallback().localError(errorId, text);
    }//end localError


    @Override
    public void localError(int errorId, String text, String remedyText, String subError, String label) {

        // A sub error of "0" means there is none
        String subErrorText = subError == null || subError.compareTo("0") == 0 ? null : subError;
        // For example, "0" or null is passed on as null, while "12" is passed on unchanged.
        HostThreadWrapper.getInstance().getHostCallback().localError(errorId, text, remedyText, subErrorText, label);
    }//end localError


    @Override
    public void remoteError(int remoteError,
                            String moduleId,
                            String remoteErrorMessage,
                            String messageTranslationToken,
                            String skipButtonText,
                            String cardId) {

        // This one token is swapped for another before the message is looked up.
        if (messageTranslationToken.equals("90200052")) {
            messageTranslationToken = "891315";
        }//end if

        // First looks up a module-specific text through ResourceStrings.
        String translatedMessage = ResourceStrings.getRemoteErrorText(
                HostApplication.getWorkflowProperties().getContext(),
                moduleId,
                remoteErrorMessage,
                messageTranslationToken);

        // Because of short-circuit evaluation, the TranslateHelper fallback runs only when the
        // first lookup gave null or empty. If both give nothing usable, the original
        // remoteErrorMessage is kept.
        if (translatedMessage != null && !translatedMessage.isEmpty()
                || !(translatedMessage = TranslateHelper.translate(hostThread, messageTranslationToken)).isEmpty()) {
            remoteErrorMessage = translatedMessage;
        }//end if

        // The title always uses the same key, with a string resource as the fallback.
        String title = TranslateHelper.translateWithDefault(hostThread,
                "881016",
                R.string.contact_your_administrator);
        HostThreadWrapper.getInstance().getHostCallback().remoteError(title, remoteErrorMessage, skipButtonText, cardId);
    }//end remoteError


    @Override
    public void done(int result, String caption, String msg1, String msg2) {

        String logInfo = "Using obsolete function done" +
                " with state " + result +
                ", caption " + caption +
                ", msg " + msg1 +
                ", payload" + msg2;
        // Only logs; no result is delivered anywhere.
        Log.wtf("com.mideria.mcm", logInfo);
    }//end done

    @Override
    public void provisionDeviceDone(String deviceFriendlyName,
                                       String deviceNoOfCertsSupported,
                                       String operationMode,
                                       String deviceId,
                                       boolean removeAndRecreateMoivProvider) {

        // Notifies the callback with no arguments, so every parameter is discarded.
        HostThreadWrapper.getInstance().getHostCallback().provisionDeviceDone();
    }//end provisionDeviceDone

    /**
     * Returns -1 if aborted before or after the prompt. Otherwise it returns the index stored
     * through setSelectedOption. optionsTitle must be at least as long as optionsList, since both
     * are indexed by the same loop.
     */
    @Override
    public int promptForSelectOption(String title,
                                        String messageKey,
                                        String selectedOptionKey,
                                        String[] optionsList,
                                        String[] optionsKey,
                                        String[] optionsTitle) {

        Log.d("com.mideria.mcm", "promptForSelectOption start");

        if (workflowAborted) {
            Log.i("com.mideria.mcm", "promptForSelectOption aborted");
            return -1;
        }//end if

        String promptText = TranslateHelper.translate(hostThread, messageKey);

        int length = optionsList.length;
        String[] translationsArray = new String[length];

        for (int i = 0; i < length; ++i) {
            translationsArray[i] =
                    TranslateHelper.translate(hostThread, optionsTitle[i]);
        }//end for

        // The default cancel text is looked up under messageKey itself. Only the first fixed key
        // below replaces it with a different key.
        String cancelOption = TranslateHelper.translateWithDefault(hostThread,
                messageKey,
                R.string.cancel_mobile_identity_reason);

        if (messageKey.equalsIgnoreCase("890004")){
            cancelOption = TranslateHelper.translateWithDefault(hostThread,
                    "891343",
                    R.string.cancel_mobile_identity_reason);
        }
        else if (messageKey.equals("892013")) {

            // For this key no prompt is shown: option 0 is recorded and returned at once.
            selectedOption = 0;
            return 0;
        }//end else if


        // Preset to -1 so a wake-up without setSelectedOption returns -1.
        selectedOption = -1;
        HostThreadWrapper.getInstance().getHostCallback().promptForSelectOption(cancelOption,
                null,
                promptText,
                selectedOptionKey,
                translationsArray);

        this.lock();

        if (workflowAborted) {
            Log.i("com.mideria.mcm", "promptForSelectOption aborted");
            return -1;
        }//end if


        if( logger.hostLogging() )
        {
            int returnCode = 0;
            logger.writeLog("::SELECT OPTION::\n" + selectedOption);
            logger.writeLog( "::END::" + returnCode);
        }//end if


        Log.d("com.mideria.mcm", "promptForSelectOption finish");
        return selectedOption;
    }//end promptForSelectOption


    /**
     * Returns null if aborted before or after the wait. Otherwise it returns the value stored
     * through setOTP.
     */
    @Override
    public String promptForRetryOTP(int code) {

        Log.d("com.mideria.mcm", "promptForRetryOTP start" );

        if (workflowAborted) {
            Log.i("com.mideria.mcm", "promptForRetryOTP aborted");
            return null;
        }//end if

        // Cleared before the callback and blocking. A wakeup without setOTP returns null.
        response = null;
        HostThreadWrapper.getInstance().getHostCallback().onPromptForRetryOTP( code );

        this.lock();

        if( workflowAborted )
        {
            Log.i("com.mideria.mcm", "promptForRetryOTP aborted");
            return null;
        }//end if

        Log.d("com.mideria.mcm", "promptForRetryOTP finish" );
        return response;

    }//end promptForRetryOTP
}//end HostApplicationHeadless
