package com.telravio.directcontrol.knox.mcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.g_2;
import androidx.core.app.i_2;

import app.log.LogUtil;
import identity.sdk.ServiceIdRegistry;
import localauth.LocalAuthManager;

public class MCMLocalAuthService extends g_2 {
    private static final String TAG = MCMLocalAuthService.class.getSimpleName();

    public static void startService(Context context, Intent intent) {
        LogUtil.debug(TAG, "starting service");
        int sessionId = ServiceIdRegistry.serviceIds.get(TAG);
        i_2.d(context, MCMLocalAuthService.class, sessionId, intent);
    }

    @Override
    protected void g(Intent intent) {
        LogUtil.debug(TAG, "Start MCMLocalAuthService");
        LocalAuthManager authManager = LocalAuthManager.getInstance();
        authManager.start(this);
        LogUtil.debug(TAG, "End MCMLocalAuthService");
    }
}
