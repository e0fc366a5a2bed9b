/*
 * Runs one command thread that takes HostMessages from a FIFO queue and hands each to native
 * processMessage; native code also does initialisation, version checks, settings and translation
 * loading. Other threads add work through queueMessage or the start workflow methods, and after
 * construction all queue access is synchronized on this object, with run waiting on it while the
 * queue is empty. A reset goes through addResetCommandThreadToQueue. resetPending then makes run
 * discard non-reset messages until eReset reloads settings from pendingProperties and
 * reinitialises. updateProperties must be called before start, because run reads the default
 * server URL from currentProperties.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.util.DebugLog;
import com.mideria.util.PreferenceStore;
import com.mideria.util.StringUtils2;
import com.mideria.i18n.TranslationStore;
import com.mideria.logging.LoggerAndroid;
import com.mideria.se.ILogger;

import java.util.ArrayList;
import java.util.List;

public class HostThread extends Thread
{
    /**
     * Checked only after an exception in run; when true the loop ends, otherwise it carries on.
     */
    private boolean terminated = false;

    /**
     * FIFO of pending messages guarded by this object's monitor; index 0 is the next message run
     * takes.
     */
    private List<HostMessage> messageQueue = null;

    private ILogger logger = null;

    private boolean headless;
    private HostApplication application;
    private Context context;
    private HostHttp httpClient;
    private HostLog hostLog;
    private Keystore keystore;
    /**
     * Set by updateProperties and read once by loadServerUrl, which then sets it to null.
     */
    private WorkflowProperties currentProperties;
    /**
     * New settings held by addResetCommandThreadToQueue until reloadSettings copies them in.
     */
    private WorkflowProperties pendingProperties;
    private LoggerAndroid androidLogger;

    // The server URL in use, read from the preferences when the thread starts
    private String serverUrl = "";

    private String clientId;
    private String organisationId;
    private String tenantId;

    private String keySize = "256";
    private String locale;
    private String userPin = "qwerty";
    private String devicePin = "3215";
    private String deviceId;
    private String appVersion;
    private String userAgentSuffix;

    /**
     * True only after an initialise that ran with no reset pending and found the client Valid.
     */
    private boolean commandThreadReady = false;

    /**
     * While true, run drops every message except eReset. It is set by a reset request or an
     * invalid client, and cleared by reloadSettings.
     */
    private boolean resetPending;

    public enum HostMode
    {
        eHomeScreen,
        eHomeScreenNoQRCode,
        eUnconfiguredMode,
        eRenewCertMode,
        eCollectMode,
        eChooseMode,
        eGetJobsEmailLaunchMode,
    }

    public enum CommsState
    {
        CommsOk,
        CommsConnecting,
        CommsFail,
    }

    /**
     * context keeps the application context rather than the one passed in. The headless flag picks
     * which HostApplication is created, and creating HostHttp installs its cookie manager as the
     * process default.
     */
    public HostThread(Context appContext, String keySize, Keystore keystore, ILogger logger, Boolean headless)
    {
        this.context = appContext.getApplicationContext();
        this.keySize = keySize;
        this.headless = headless;
        this.logger = logger;
        messageQueue = new ArrayList<HostMessage>();
        messageQueue.clear();

        androidLogger = new LoggerAndroid();

        if (headless)
        {
            application = new HostApplicationHeadless(this, logger, appContext);
        }
        else
        {
            application = new HostApplicationUI(this, logger, appContext);
        }

        httpClient = new HostHttp(this, logger, context);
        hostLog = new HostLog(this, logger);

        this.keystore = keystore;

        resetPending = false;
    }

    /**
     * Stored under main_url, the key loadServerUrl reads when the thread next starts.
     */
    private void saveMainUrl(String mainUrl)
    {
        PreferenceStore.putString(context, "main_url", mainUrl);
    }

    private final native void checkVersioning();
    private final native void getSettingsAndPolicies();

    public final native boolean loadTranslations(String language, String clientId);
    public final native String getTranslations();
    public final native String getDefaultTranslation(String key);
    public final native String getTranslation(String key);
    public final native void setTranslations(String xmlString);

    public static native boolean doesPINMeetPolicy(String pin,
                                                   String puk,
                                                   String previousPin,
                                                   boolean[] containsLowerCaseResult,
                                                   boolean[] containsUpperCaseResult,
                                                   boolean[] containsNumericResult,
                                                   boolean[] containsOtherResult,
                                                   boolean[] differentFromPreviousResult,
                                                   boolean[] containsPukResult,
                                                   boolean[] repeatingCharsResult,
                                                   boolean[] incrementingOrDecrementingResult);

    public final native void updateLogFiles();
    public final native void init(String url, String keySize, String clientId, String deviceId, String language,
                                  String appVersion, String tenantId, boolean headless);

    public final native boolean hasAtLeastOneSendSoapRequestFailure();

    public final native boolean processMessage(int messageId, String param1, String param2, String param3);
    public final native boolean authenticateUserPin();
    public final native void abortRetryingNetworkConnection();

    /**
     * @return true if the client validity has been established, false otherwise
     */
    public static boolean isClientEstablished()
    {
        return ClientValidity.getCurrent() != ClientValidity.NotEstablished;
    }

    public static boolean isClientValid()
    {
        return ClientValidity.getCurrent() == ClientValidity.Valid;
    }

    /**
     * Drops queued work except reset messages, walking from the end so removals do not shift
     * indices still to visit, then queues eAbort. For example, [eGetJobs, eReset, ePinUnblock]
     * becomes [eReset, eAbort].
     */
    public final synchronized void abort()
    {
        DebugLog.debug(new Object[]{"HostThread abort called"});
        for (int i = messageQueue.size() - 1; i >= 0; i--)
        {
            if (messageQueue.get(i).getType() != HostMessageType.eReset)
            {
                messageQueue.remove(i);
            }
        }
        queueMessage(HostMessageType.eAbort, "", null, null);
    }

    /**
     * Native init receives the current settings before the version check, settings fetch and
     * translation load, and ClientValidity is read only after those calls.
     */
    private void initialise()
    {
        commandThreadReady = false;

        init(serverUrl, keySize, clientId, deviceId, locale, appVersion, tenantId, headless);

        Intent intent = new Intent("CommandThreadInitialisationStarted");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        checkVersioning();

        getSettingsAndPolicies();

        initialiseTranslations();

        ClientValidity clientValidity = ClientValidity.getCurrent();

        // Skip broadcasting the state change while a reset is pending
        if (!resetPending)
        {
            Log.d("HostThread", "Broadcasting CommandThreadInitialisationStateChange");
            Intent initialisationComplete = new Intent("CommandThreadInitialisationStateChange");
            LocalBroadcastManager.getInstance(context).sendBroadcast(initialisationComplete);

            // commandThreadReady stays false when a reset is pending or the client is not Valid,
            // since it was cleared at the start.
            commandThreadReady = (clientValidity == ClientValidity.Valid);
        }

        if (clientValidity == ClientValidity.Invalid)
        {
            // This server can't be used with this client; ignore messages until the next reset
            Log.e("com.mideria.mcm", "Client is invalid (too old?) to be used with MyID Server: " + serverUrl);
            resetPending = true;
        }
    }

    /**
     * Requires pendingProperties set by addResetCommandThreadToQueue, and takes serverUrl from the
     * properties rather than from preferences. resetPending is cleared before initialise so its
     * broadcast runs, and initialise may set it again for an invalid client.
     */
    private void reloadSettings()
    {
        serverUrl = pendingProperties.getServerUrl();
        locale = pendingProperties.getLocale();

        userPin = pendingProperties.getUserPin();
        devicePin = pendingProperties.getDevicePin();
        organisationId = pendingProperties.getOrganisationId();
        clientId = pendingProperties.getClientId();
        deviceId = pendingProperties.getDeviceId();
        appVersion = pendingProperties.getAppVersion();
        userAgentSuffix = pendingProperties.getUserAgentSuffix();
        tenantId = pendingProperties.getTenantId();

        if ((serverUrl==null) || (serverUrl.isEmpty()))
        {
            Log.i("com.mideria.mcm", "No Server URL set");
        }
        resetPending = false;
        initialise();
    }

    /**
     * Logs, then clears the application's workflow-aborted flag before each new workflow.
     */
    private void markWorkflowStarted()
    {
        logger.writeLog("setWorkflowStarted");
        application.clearWorkflowAborted();
    }

    /**
     * Precondition: currentProperties was set by updateProperties, otherwise getServerUrl throws.
     * A saved main_url wins over the properties' URL, which is only the default, and the chosen
     * URL is written back to the properties before the reference is dropped.
     */
    private void loadServerUrl()
    {
        // Initialise the Server URL
        serverUrl = PreferenceStore.getString(context, "main_url", currentProperties.getServerUrl());
        if ((serverUrl==null) || (serverUrl.isEmpty()))
        {
            Log.i("com.mideria.mcm", "No Server URL set");
        }
        currentProperties.setServerUrl(serverUrl);
        currentProperties = null;

        Intent intent = new Intent("CommandThreadInitialisationReadURL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public final void run()
    {
        loadServerUrl();
        // The preference default can itself be null, so serverUrl becomes an empty string before
        // native init receives it.
        if (serverUrl == null) serverUrl = "";

        application.init();
        httpClient.init();
        hostLog.init(logger.getLoggingLevel());

        DebugLog.info("__ host thread params", "", keySize, clientId, deviceId, locale, userAgentSuffix);

        Object[] logParams = {"LoggerAndroid init(): ", androidLogger.init()};
        DebugLog.info(logParams);

        initialise();

        while (true)
        {
            try
            {
                HostMessageType message;
                String param1;
                String param2;
                String param3;

                synchronized (this)
                {
                    if (messageQueue.isEmpty())
                    {
                        // wait releases the monitor so queueMessage and abort can add messages,
                        // and queueMessage's notifyAll wakes this thread.
                        wait();
                    }

                    HostMessage hostMessage = messageQueue.get(0);
                    message = hostMessage.getType();
                    param1 = hostMessage.getParam1();
                    param2 = hostMessage.getParam2();
                    param3 = hostMessage.getParam3();
                    // The head is removed while the monitor is still held, so each message is
                    // taken exactly once even if abort runs at the same time.
                    messageQueue.remove(0);
                }

                // Null parameters become empty strings, so the native call always receives
                // non-null strings.
                if (param1 == null)
                {
                    param1 = "";
                }

                if (param2 == null)
                {
                    param2 = "";
                }

                if (param3 == null)
                {
                    param3 = "";
                }

                logParams = new Object[]{"Message id = " + message};
                DebugLog.debug(logParams);

                logParams = new Object[]{"Message param3 = ", param3};
                DebugLog.debug(logParams);

                switch (message)
                {
                    // eReset is handled even while resetPending is set, since it is the message
                    // that clears it.
                    case eReset:
                        DebugLog.debug(new Object[]{"reset called from HostThread: " + message});
                        reloadSettings();
                        break;
                    default:
                        if (resetPending)
                        {
                            // Throw away everything until the reset message is processed
                        }
                        else
                        {
                            logParams = new Object[]{"processMessage called from HostThread: ", message, param3};
                            DebugLog.debug(logParams);

                            // Native code identifies messages by enum ordinal, so the order of the
                            // HostMessageType constants is part of that contract.
                            processMessage(message.ordinal(), param1, param2, param3);
                        }
                        break;
                }
            }
            catch (InterruptedException ie)
            {
                // An interrupt, or any Throwable in the branch below, is logged, and the loop
                // continues with the next message unless terminated is true.
                logParams = new Object[]{"InterruptedException: " + ie.getMessage()};
                DebugLog.error(logParams);

                if (terminated) break;
            }
            catch (Throwable t)
            {
                logParams = new Object[]{"CommandThread exception: " + t.getMessage()};
                DebugLog.error(logParams);

                if (terminated) break;
            }
        }
    }

    public final synchronized void queueMessage(HostMessageType messageId, String param1)
    {
        queueMessage(messageId, param1, null, null);
    }

    /**
     * Appends at the tail and wakes the waiting run loop; callers may be on any thread.
     */
    public final synchronized void queueMessage(HostMessageType messageId, String param1, String param2, String param3)
    {
        Object[] logParams = {"queueMessage called: " + messageId};
        DebugLog.debug(logParams);

        HostMessage message = new HostMessage(messageId, param1, param2, param3);
        messageQueue.add(message);
        notifyAll();
    }

    /**
     * Calls the wrapper's listener synchronously on the caller's thread, before the start methods
     * queue their message.
     */
    void dispatchMessage(final HostMessageType type)
    {
        HostThreadWrapper.getInstance().getMessageListener().onMessage(type);
    }

    /**
     * Each start method runs in this order: notify the listener, clear the aborted flag, blank the
     * session cookie so the next request starts a new session, then queue the work for run.
     */
    public void startGetJobsWorkflow(String param1)
    {
        Object[] logParams = {"startGetJobsWorkflow"};
        DebugLog.debug(logParams);

        dispatchMessage(HostMessageType.eGetJobs);
        markWorkflowStarted();
        clearHttpSession();
        queueMessage(HostMessageType.eGetJobs, param1);
    }

    /**
     * The PINs and organisation are kept in fields, so getUserPin and getDevicePin return them,
     * and are also sent as the three message parameters.
     */
    void startProvisionDeviceWorkflow(WorkflowProperties properties)
    {
        markWorkflowStarted();
        clearHttpSession();

        userPin = properties.getUserPin();
        devicePin = properties.getDevicePin();
        organisationId = properties.getOrganisationId();

        DebugLog.debug("startProvisionDeviceWorkflow", organisationId);
        queueMessage(HostMessageType.eProvisionDevice, userPin, devicePin, organisationId);
    }

    public void startRemoteUnlockPinWorkflow()
    {
        Object[] logParams = {"startRemoteUnlockPinWorkflow"};
        DebugLog.debug(logParams);

        // Stop retrying the network connection while the client is not established
        if (!isClientEstablished())
        {
            abortRetryingNetworkConnection();
        }

        dispatchMessage(HostMessageType.eRemotePinUnlock);
        markWorkflowStarted();
        getApplication().clearRemoteUnlockPinData();
        getApplication().showProgressView();
        clearHttpSession();
        queueMessage(HostMessageType.eRemotePinUnlock, "");
    }

    /**
     * Clear any existing session cookie so that the next request starts a new session.
     */
    public final void clearHttpSession() {
        getHttp().clearSessionCookie();
    }

    public void startUnblockPinWorkflow()
    {
        Object[] logParams = {"startUnblockPinWorkflow"};
        DebugLog.debug(logParams);

        dispatchMessage(HostMessageType.ePinUnblock);
        markWorkflowStarted();
        clearHttpSession();
        queueMessage(HostMessageType.ePinUnblock, "");
    }

    /**
     * A successful native load is saved for later use. On failure the last saved XML, if any, is
     * pushed into native code, so earlier translations stay available.
     */
    public void initialiseTranslations()
    {
        boolean result = loadTranslations(locale, clientId);
        if (result)
        {
            String xmlString = getTranslations();
            if (StringUtils2.isNotEmpty(xmlString))
            {
                TranslationStore.save(context, xmlString);
            }
        }
        else
        {
            String xmlString = TranslationStore.load(context);
            if (StringUtils2.isNotEmpty(xmlString))
            {
                setTranslations(xmlString);
            }
        }
    }

    public HostHttp getHttp()
    {
        return httpClient;
    }

    public HostApplication getApplication()
    {
        return application;
    }

    public boolean isHeadless()
    {
        return headless;
    }

    public LoggerAndroid getAndroidLogger()
    {
        return androidLogger;
    }

    public String getUserPin()
    {
        return userPin;
    }

    public String getDevicePin()
    {
        return devicePin;
    }

    public String getUserAgentSuffix() { return userAgentSuffix; }
    public String getAppVersion() { return appVersion;}

    /**
     * resetPending is set before queueing, so run drops messages already queued or queued later
     * until eReset is processed. Saving the URL means the next thread start reads it from
     * preferences in loadServerUrl.
     */
    public void addResetCommandThreadToQueue(WorkflowProperties newProperties)
    {
        Log.d("com.mideria.mcm", "HostThread.addResetCommandThreadToQueue");

        resetPending = true;
        // Interrupt any retry attempts
        abortRetryingNetworkConnection();

        // Keep the new properties for when the reset message is processed
        pendingProperties = newProperties;

        queueMessage(HostMessageType.eReset, "Reset");

        // Persist the new server URL
        saveMainUrl(pendingProperties.getServerUrl());
    }

    /**
     * Copies every setting except the server URL, which loadServerUrl takes from currentProperties
     * later; call this before the thread starts.
     */
    public void updateProperties(WorkflowProperties properties)
    {
        locale = properties.getLocale();
        userPin = properties.getUserPin();
        devicePin = properties.getDevicePin();
        organisationId = properties.getOrganisationId();
        clientId = properties.getClientId();
        deviceId = properties.getDeviceId();
        appVersion = properties.getAppVersion();
        userAgentSuffix = properties.getUserAgentSuffix();
        tenantId = properties.getTenantId();

        currentProperties = properties;
    }

    public boolean getCommandThreadReady()
    {
        return commandThreadReady;
    }
}
