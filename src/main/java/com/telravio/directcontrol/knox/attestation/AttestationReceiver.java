/*
 * Handles the Knox attestation result broadcast and ignores any other action or a null intent. A
 * result of 0 hands the attestation data blob and the nonce saved under "ATTESTATION_NONCE" to
 * AttestationUtil.verifyBlob, which checks them in the background. A result of -3 records
 * NotSupported and reports it to the cloud, and any other value records Unknown.
 */
package com.telravio.directcontrol.knox.attestation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;
import app.prefs.PrefUtils;

import org.apache.commons.lang3.StringUtils;

public final class AttestationReceiver extends BroadcastReceiver {
    private static final String TAG = AttestationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context mContext, Intent mIntent) {
        if (mIntent == null || !StringUtils.equals(mIntent.getAction(), "com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT")) {
            LogUtil.warn(TAG, "Unknown action received!!!");
            return;
        }

        LogUtil.debug(TAG, "onReceive called");
        // Integer.MIN_VALUE is the default, so a broadcast with no result extra falls through to
        // the Unknown branch.
        int result = mIntent.getIntExtra("com.samsung.android.knox.intent.extra.RESULT", Integer.MIN_VALUE);
        LogUtil.debug(TAG, "attestation result obtained:" + result);
        if (result == 0) {
            // success
            byte[] blob = mIntent.getByteArrayExtra("com.samsung.android.knox.intent.extra.ATTESTATION_DATA");
            AttestationUtil.verifyBlob(blob, PrefUtils.getString("ATTESTATION_NONCE", ""));
        } else if (result == -3) {
            // The preference holds the enum ordinal, so reordering AttestationResult would change
            // what values already stored mean.
            PrefUtils.setInt("ATTESTATION_RESULT",AttestationUtil.AttestationResult.NotSupported.ordinal());
            AttestationUtil.setAttestationNotSupported();
        } else {
            PrefUtils.setInt("ATTESTATION_RESULT", AttestationUtil.AttestationResult.Unknown.ordinal());
        }
    }
}
