package com.telravio.agent.samsung.knox;

import android.content.Context;
import android.content.Intent;

import identity.sdk.ServiceIdRegistry;

/**
 * The Knox 2 (API level 11 and up) form of KnoxIntentService, with its own job id.
 */
public class Knox2IntentService extends KnoxIntentService {
    private static final String TAG = "Knox2IntentService";

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, Knox2IntentService.class, ServiceIdRegistry.serviceIds.get(TAG), intent);
    }

    public static void startService(Context context, Intent intent) {
        enqueueWork(context, intent);
    }
}
