// Stand-in for the third-party Exchange client app's agent service, which can't be had (see the class comment).
package com.mdm.android.aidl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import aidl.AgentResult;
import aidl.AgentService;
import aidl.ExchangeRegistrationResult;
import aidl.IExchangeService;

/**
 * STAND-IN for the third-party Exchange client's agent service (the com.nitrodesk.*.nitroid app,
 * service com.mdm.android.aidl.MDMAgentService), which can't be had. It keeps one Exchange account
 * in memory, answers the XML AgentCommands that exchange.ExchangeConfigXml builds (getpolicies,
 * configure, SetUserConfiguration, wipe) and calls the registered client back through
 * aidl.IExchangeService (doRegister after registerClient, notifyAccountCreated after configure).
 */
public class MDMAgentService extends Service {

    /** The registered client, its account (Configure attributes) and its last user configuration. */
    private ExchangeRegistrationResult client;
    private Element account;
    private String userConfiguration;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final AgentService.Stub binder = new AgentService.Stub() {
        @Override
        public AgentResult registerClient(ExchangeRegistrationResult request) {
            if (request == null || request.clientPackage == null || request.clientServiceClass == null) {
                return new AgentResult(1, "client package and service are required");
            }
            client = request;
            request.registrationStatus = 1;
            request.message = "registered " + request.clientName;
            callClient(request, null);
            return new AgentResult(0, "registration started");
        }

        @Override
        public AgentResult doCommand(String xml) {
            Element command;
            try {
                command = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Command").item(0);
            } catch (Exception e) {
                return new AgentResult(4, "bad command: " + e.getMessage());
            }
            if (command == null) {
                return new AgentResult(4, "no command");
            }
            if (client == null) {
                return new AgentResult(1, "client not registered");
            }
            String type = command.getAttribute("type");
            if ("getpolicies".equals(type)) {
                Element a = account;
                return new AgentResult(0, String.format("<?xml version='1.0' encoding='utf-8'?><Configuration userid='%s' email='%s' server='%s' domain='%s' deviceid='%s'/>",
                        attr(a, "userid"), attr(a, "email"), attr(a, "server"), attr(a, "domain"), attr(a, "deviceid")));
            } else if ("configure".equals(type)) {
                account = (Element) command.getElementsByTagName("Configure").item(0);
                if (account == null) {
                    return new AgentResult(2, "no Configure element");
                }
                callClient(null, account.getAttribute("correlationid"));
                return new AgentResult(0, "configuring");
            } else if ("SetUserConfiguration".equals(type)) {
                if (account == null) {
                    return new AgentResult(2, "no account configured");
                }
                userConfiguration = xml;
                return new AgentResult(0, "policies set");
            } else if ("wipe".equals(type)) {
                account = null;
                userConfiguration = null;
                return new AgentResult(0, "wiped");
            }
            return new AgentResult(3, "unknown command " + type);
        }
    };

    private static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name).replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
    }

    /** Binds the client's service and hands it the registration result, or the account created. */
    private void callClient(final ExchangeRegistrationResult registration, final String accountCreated) {
        Intent intent = new Intent().setComponent(new ComponentName(client.clientPackage, client.clientServiceClass));
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IExchangeService callback = IExchangeService.Stub.asInterface(service);
                    if (registration != null) {
                        callback.doRegister(registration);
                    } else {
                        callback.notifyAccountCreated(accountCreated);
                    }
                } catch (RemoteException e) {
                    // the client is gone; nothing to report to
                } finally {
                    unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }
}
