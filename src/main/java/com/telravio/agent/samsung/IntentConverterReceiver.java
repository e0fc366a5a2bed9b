package com.telravio.agent.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives broadcasts under an old action and sends them again, within this app, in the form the newer receivers
 * read. Subclasses register one converter per old action.
 */
public abstract class IntentConverterReceiver extends BroadcastReceiver {

    /** Turns an intent of the registered action into the intent to send instead (null sends nothing). */
    public interface IntentConverter {
        Intent convertIntent(Intent inputIntent);
    }

    private final Map<String, IntentConverter> converters = new HashMap<>();

    protected IntentConverterReceiver() {
        registerConverters();
    }

    protected abstract void registerConverters();

    protected void addConverter(String action, IntentConverter converter) {
        converters.put(action, converter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentConverter converter = intent == null ? null : converters.get(intent.getAction());
        Intent converted = converter == null ? null : converter.convertIntent(intent);
        if (converted != null) {
            converted.setPackage(context.getPackageName());
            context.sendBroadcast(converted);
        }
    }
}
