package com.telravio.agent.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.knox.KnoxSeLinuxStub;
import app.knox.SeLinuxPolicyImpl;
import app.knox5.KnoxApiLevel;
import app.knox5.LegacyAgentService;

/**
 * The agent's service in this app's own package, bound by SamsungAgentManager once a Knox licence is valid:
 * BIND_SAFE_SERVICE gets the device policy binder (AgentService), BIND_KNOX_SERVICE the container/SELinux binder
 * (KnoxAgentService; the SEAMS one below Knox 3.0). Each binder checks its caller itself.
 */
public class SAFEAgentService extends Service {
    private static final String BIND_SAFE_SERVICE = "com.telravio.agent.samsung.action.BIND_SAFE_SERVICE";
    private static final String BIND_KNOX_SERVICE = "com.telravio.agent.samsung.action.BIND_KNOX_SERVICE";

    private IBinder safeBinder;
    private IBinder knoxBinder;

    @Override
    public synchronized IBinder onBind(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (BIND_SAFE_SERVICE.equals(action)) {
            if (safeBinder == null) {
                safeBinder = new LegacyAgentService(getApplicationContext());
            }
            return safeBinder;
        }
        if (BIND_KNOX_SERVICE.equals(action)) {
            if (knoxBinder == null) {
                knoxBinder = KnoxApiLevel.isApiLevelAtLeast24()
                        ? new KnoxSeLinuxStub(getApplicationContext())
                        : new SeLinuxPolicyImpl(getApplicationContext());
            }
            return knoxBinder;
        }
        return null;
    }
}
