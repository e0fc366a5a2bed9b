/*
 * Registers three action-keyed converters with the base receiver, and each one builds a new Intent
 * under a different action from an incoming Knox broadcast. The container-creation converter
 * rebuilds the nested "intent" bundle and carries over only its "code" and "requestId" ints. The
 * two kiosk-result converters copy the incoming Intent whole and change only its action.
 */
package com.telravio.agent.samsung;

import android.content.Intent;
import android.os.Bundle;

/**
 * This is converter to convert intent from com.samsung.knox.container.creation.status
 * to com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS, and the Knox kiosk mode results to the
 * kiosk actions that DeviceKioskService handles (extras kept).
 */
public class TelravioKnoxIntentConverterReceiver extends IntentConverterReceiver {

    @Override
    protected void registerConverters()
    {
        addConverter("com.samsung.knox.container.creation.status", new IntentConverter() {

            @Override
            public Intent convertIntent(final Intent inputIntent) {

                Intent tmpIntent = new Intent("com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS");
                Bundle intentBundle = inputIntent.getBundleExtra("intent");

                Bundle outputBundle = new Bundle();
                // If the incoming bundle is missing, an empty bundle is still attached, so readers
                // always find an "intent" extra. A present bundle that lacks a key yields 0 for
                // it, because Bundle.getInt defaults to 0.
                if (intentBundle != null) {
                    outputBundle.putInt("code", intentBundle.getInt("code"));
                    outputBundle.putInt("requestId", intentBundle.getInt("requestId"));
                }
                tmpIntent.putExtra("intent", outputBundle);

                return tmpIntent;
            }
        });
        addConverter("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT", new IntentConverter() {
            @Override
            public Intent convertIntent(final Intent inputIntent) {
                // The copy constructor keeps the extras, data and flags. Only the copy's action is
                // replaced, and the incoming Intent is left unchanged.
                return new Intent(inputIntent).setAction("com.telravio.directcontrol.action.KIOSK.MODE.ENABLE.RESULT");
            }
        });
        addConverter("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT", new IntentConverter() {
            @Override
            public Intent convertIntent(final Intent inputIntent) {
                // Actions are matched as exact strings, so this value must stay
                // character-for-character identical to the action the receiving side filters on.
                return new Intent(inputIntent).setAction("com.telravio.directcontrol.action.KIOSK.MODE.DISBALE.RESULT");
            }
        });
    }
}
