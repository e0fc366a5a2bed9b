/*
 * Ties the app's receivers and account listener to this device admin service's lifetime: creation
 * registers both through ReceiverManager and destruction unregisters both, so they are active
 * exactly while the service exists.
 */
package com.telravio.directcontrol.deviceadminservices;

import app.admin.ReceiverManager;
import app.log.LogUtil;

public class DeviceAdminService extends android.app.admin.DeviceAdminService {
    private static final String TAG = DeviceAdminService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(TAG, "service created");
        ReceiverManager.registerReceivers(getApplicationContext());
        ReceiverManager.registerAccountListener(getApplicationContext());
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, "service destroyed");
        ReceiverManager.unregisterReceivers(getApplicationContext());
        ReceiverManager.unregisterAccountListener();
    }




}
