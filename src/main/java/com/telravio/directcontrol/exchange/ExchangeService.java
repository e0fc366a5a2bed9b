/*
 * Exposes a binder interface to the Exchange agent and turns each event call into a broadcast
 * restricted to this app's package, where ExchangeReceiver picks it up. The event calls return
 * their AgentResult right after sending the broadcast, without waiting for the event to be
 * handled.
 */
package com.telravio.directcontrol.exchange;

import aidl.AgentResult;
import aidl.ExchangeRegistrationResult;
import aidl.IExchangeService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import app.log.LogUtil;

/**
 * Bound service through which the Exchange agent reports registration and
 * configuration events; each call is rebroadcast inside this app.
 */
public final class ExchangeService extends Service {

    public ExchangeService() {
        LogUtil.debug("ExchangeService", "ExchangeService-Begin");
        LogUtil.debug("ExchangeService", "ExchangeService-End");
    }

    @Override
    public IBinder onBind(Intent intent) {

        LogUtil.debug("ExchangeService", "Received Client service BIND request");
        // Every bind request gets the same stub, whatever the intent holds.
        return binder;

    }

    private final IExchangeService.Stub binder = new IExchangeService.Stub() {
        @Override
        public AgentResult requestConfig() throws RemoteException {
            // A config request always gets code 0.
            AgentResult result = new AgentResult(0, "success");

            // Broadcast the event to the rest of our codebase
            Intent intent = new Intent("com.telravio.directcontrol.exchange.REQUEST_CONFIG");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            return result;
        }

        @Override
        public AgentResult cancelRegistration(String string) throws RemoteException {
            // Returns null and sends no broadcast.
            return null;
        }

        @Override
        public AgentResult doRegister(ExchangeRegistrationResult res) throws RemoteException {
            LogUtil.debug("ExchangeService", "doRegister-Begin");
            LogUtil.debug("ExchangeService", res.message);
            AgentResult result = null;
            // Status 1 gets code 0 and any other status gets code 1. The full registration parcel
            // is broadcast in both cases.
            if (1 == res.registrationStatus) {
                result = new AgentResult(0, "Registration done");
            } else {
                result = new AgentResult(1, "Signature check failed");
            }

            // Broadcast the event to the rest of our codebase
            Intent intent = new Intent("com.telravio.directcontrol.exchange.TOUCHDOWN_REGISTRATION");
            intent.putExtra("result", res);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            LogUtil.debug("ExchangeService", "doRegister-End");

            return result;
        }

        @Override
        public AgentResult notifyAccountCreated(String params) throws RemoteException {
            AgentResult result = null;

            // A null params string gets code 3 instead of 0. The broadcast is still sent, carrying
            // params under "result" even when it is null.
            if (params != null) {
                result = new AgentResult(0, "Configuration complete request");
            } else {
                result = new AgentResult(3, "Configuration complete request");
            }

            // Broadcast the event to the rest of our codebase
            Intent intent = new Intent("com.telravio.directcontrol.exchange.ACCOUNT_CREATED");
            intent.putExtra("result", params);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            return result;
        }
    };
}
