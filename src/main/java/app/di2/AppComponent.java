package app.di2;

import android.content.Context;

import app.api.CoreServiceApi;
import device.info.DeviceInfo;

/**
 * Application-wide graph giving device info, the core service and the context.
 */
public interface AppComponent {

    DeviceInfo getConfig();

    CoreServiceApi getCoreService();

    Context getContext();
}
