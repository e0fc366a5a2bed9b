package com.telravio.directcontrol;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.log.LogUtil;

/**
 * Base job service class
 */
public abstract class BaseJobService extends JobIntentService {
    public static final String LOG_TAG = "a";

    /**
     * Start a specific service
     * @param context: context
     * @param clazz: the class to be started
     * @param jobId: job id
     * @param intent: intent contains data that passed to the job service
     */
    public static void startService(Context context, Class clazz, int jobId,  Intent intent) {
        LogUtil.debug(LOG_TAG, "starting service: " + clazz);
        enqueueWork(context, clazz, jobId, intent);
    }

    /**
     * Final, so subclasses do their work in handleIntent. Any Exception from it is logged and
     * swallowed here and never propagates out of this method.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
        try {
            handleIntent(intent);
        } catch(Exception e) {
            LogUtil.error(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handle the intent
     * @param intent intent passed to the job service
     */
    protected abstract void handleIntent(Intent intent);
}
