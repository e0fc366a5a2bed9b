/*
 * Queued work that starts local authentication. startService enqueues the intent under the job id
 * registered for this class's simple name. onHandleWork ignores the intent's contents and starts
 * LocalAuthManager with this service as context.
 */
package com.telravio.directcontrol.knox.mcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.log.LogUtil;
import identity.sdk.ServiceIdRegistry;
import localauth.LocalAuthManager;

public class MCMLocalAuthService extends JobIntentService {
    private static final String TAG = MCMLocalAuthService.class.getSimpleName();

    public static void startService(Context context, Intent intent) {
        LogUtil.debug(TAG, "starting service");
        // The Integer is unboxed, so a missing registry entry throws NullPointerException.
        int sessionId = ServiceIdRegistry.serviceIds.get(TAG);
        enqueueWork(context, MCMLocalAuthService.class, sessionId, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        LogUtil.debug(TAG, "Start MCMLocalAuthService");
        LocalAuthManager authManager = LocalAuthManager.getInstance();
        authManager.start(this);
        LogUtil.debug(TAG, "End MCMLocalAuthService");
    }
}
