/*
 * Prepares a device for UMC enrollment by chaining device-admin activation, a license activation
 * and then finishing. onCreate registers a receiver for the two Knox license-status actions and
 * then loads the keys from a JSON file. If loading fails, the activity finishes at once. The
 * device-admin result in onActivityResult starts KLMS or ELM activation, depending on useKlms. An
 * ELM status broadcast ends the activity. A KLMS status broadcast starts Knox ELM activation, and
 * the next ELM status broadcast then ends it.
 */
package com.telravio.directcontrol.umc;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.telravio.directcontrol.DAReceiver;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import activity.behavior.AdminLockBehaviorActivity;

import app.knoxlicense.KnoxLicenseChecker;

import org.json.JSONObject;

import app.log.IoUtils;

/**
 * This is UMC prepare activity. It is going to start Device Admin, ELM and KLMS activation.
 */
public class UMCPreconditionActivity extends AdminLockBehaviorActivity {
    private static final String TAG = "UMCPreconditionActivity";
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;

    private String elmKey;
    private String knoxElmKey;
    private String klmsKey;
    private boolean useKlms = false;

    /**
     * Result and error code are only logged. The chain advances the same way whether an activation
     * succeeded or failed. Intents with no action are ignored.
     */
    private BroadcastReceiver licenseStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            int errorCode;
            if (action == null)
                return;
            if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                String result = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
                Log.i(TAG, "ELM: result=" + result + ", errorCode=" + errorCode);
                handleElmLicenseStatus(UMCPreconditionActivity.this);
            }
            else if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                String result = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
                Log.i(TAG, "KLMS: result=" + result + ", errorCode=" + errorCode);
                handleKnoxLicenseStatus(UMCPreconditionActivity.this);
            }
        }
    };

    /**
     * Moves the chain on from KLMS status to Knox ELM activation.
     */
    static void handleKnoxLicenseStatus(UMCPreconditionActivity umcPreconditionActivity) {
        umcPreconditionActivity.activateKnoxElm();
    }

    static void handleElmLicenseStatus(UMCPreconditionActivity umcPreconditionActivity) {
        umcPreconditionActivity.finishPrecondition();
    }


    private void activateDeviceAdmin() {
        Log.i(TAG, "===> Activate DA");
        ComponentName deviceAdmin = new ComponentName(this, DAReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        // The user's answer arrives in onActivityResult under REQUEST_CODE_ENABLE_ADMIN.
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }

    private void activateElm() {
        Log.i(TAG, "===> Activate ELM");

        KnoxLicenseChecker.activateLicense(this, elmKey);
    }

    private void activateKlms() {
        Log.i(TAG, "===> Activate KLMS");

        KnoxEnterpriseLicenseManager instance = KnoxEnterpriseLicenseManager.getInstance(this);
        instance.activateLicense(klmsKey);
    }

    private void activateKnoxElm() {
        Log.i(TAG, "===> Activate KNOX ELM");

        KnoxLicenseChecker.activateLicense(this, knoxElmKey);
    }

    private void finishPrecondition() {
        Log.i(TAG, "================== UMC Precondition End =====================");
        finish();
    }

    private boolean loadLicenseKeys() {
        try {
            Log.i(TAG, "Fetching license keys.");

            // The file is expected to hold a JSON object with the keys "elm", "knoxelm" and
            // "klms". Only a null read or an exception, such as invalid JSON, makes this method
            // return false.
            byte[] bytes = IoUtils.readBytes("/sdcard/umc.json");
            if (bytes == null) {
                Log.w(TAG, "Read license keys file failed.");
                return false;
            }

            JSONObject jo = new JSONObject(new String(bytes));

            // A missing key becomes an empty string and is only warned about below, so the method
            // still returns true.
            elmKey = jo.optString("elm", "");
            knoxElmKey = jo.optString("knoxelm", "");
            klmsKey = jo.optString("klms", "");
            if (elmKey.isEmpty()) {
                Log.w(TAG, "ELM Key is empty.");
            }
            if (knoxElmKey.isEmpty()) {
                Log.w(TAG, "Knox ELM Key is empty.");
            }
            if (klmsKey.isEmpty()) {
                Log.w(TAG, "KLMS Key is empty");
            }

            return true;
        }
        catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    private void startPrecondition() {
        Log.i(TAG, "================== UMC Precondition Start ===================");
        if (!loadLicenseKeys()) {
            Log.w(TAG, "Cannot fetch license keys.");
            finish();
            return;
        }

        // Start UMC enroll process by activating our deviceAdmin;
        // ELM/KLMS activation follows once the result comes back.

        activateDeviceAdmin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a refused admin request ends the flow early. Every other result, including other
        // request codes, goes on to license activation.
        if (requestCode == REQUEST_CODE_ENABLE_ADMIN && resultCode != RESULT_OK) {
            Log.w(TAG, "Device admin activation was not granted.");
            finishPrecondition();
            return;
        }
        if (useKlms) {
            activateKlms();
        }
        else {
            activateElm();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register receiver to get licence status notification
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        // Registered before startPrecondition, so status broadcasts from the activations it
        // triggers reach this receiver. It is unregistered in onDestroy.
        registerReceiver(licenseStatusReceiver, intentFilter);

        // Start to activate deviceAdmin, ELM, etc
        startPrecondition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(licenseStatusReceiver);
    }
}
