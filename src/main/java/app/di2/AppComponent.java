package app.di2;

import android.content.Context;

import app.api.IdentityApi;
import device.info.DeviceInfo;

/**
 * Application-wide graph giving device info, the core service and the context.
 */
public interface AppComponent {

    DeviceInfo getDeviceInfo();

    IdentityApi getCoreService();

    Context getContext();

    // The form the licence code uses for getDeviceInfo.
    default DeviceInfo getSession() {
        return getDeviceInfo();
    }
}
