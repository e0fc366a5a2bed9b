package app.di2;

import android.content.Context;

import app.api.IdentityApi;
import device.info.DeviceInfo;

/**
 * Application-wide graph giving device info, the core service and the context.
 */
public interface AppComponent {

    DeviceInfo getConfig();

    IdentityApi getCoreService();

    Context getContext();

    // Other forms that callers use for getConfig (the device identity) and getCoreService.
    default DeviceInfo getDeviceInfo() {
        return getConfig();
    }

    default DeviceInfo deviceInfo() {
        return getConfig();
    }

    default DeviceInfo getService() {
        return getConfig();
    }

    default DeviceInfo getSession() {
        return getConfig();
    }

    default DeviceInfo getIdentity() {
        return getConfig();
    }

    default DeviceInfo getDeviceConditions() {
        return getConfig();
    }

    default DeviceInfo getUserInfo() {
        return getConfig();
    }

    default DeviceInfo getCloudSession() {
        return getConfig();
    }

    default DeviceInfo getSessionStore() {
        return getConfig();
    }

    default IdentityApi getApi() {
        return getCoreService();
    }
}
