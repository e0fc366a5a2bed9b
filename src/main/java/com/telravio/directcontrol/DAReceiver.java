package com.telravio.directcontrol;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import afw.ProvisioningHandler;

import app.knox5.AgentAdminReceiver;
import app.log.LogUtil;

/**
 * The app's device-admin receiver (manifest, res/xml/device_admin.xml): the admin events of
 * AgentAdminReceiver, plus the end of managed provisioning, which ProvisioningHandler carries on.
 */
public class DAReceiver extends AgentAdminReceiver {
    private static final String TAG = "DAReceiver";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DAReceiver.class);
    }

    public static boolean isAdminActive() {
        Context context = IdentityApplication.getInstance();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(getComponentName(context));
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        LogUtil.info(TAG, "onProfileProvisioningComplete");
        new ProvisioningHandler(context).handleProvisioning(intent);
    }
}
