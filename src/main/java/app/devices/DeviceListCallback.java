/*
 * Callback for loading a device list, with separate methods for an error message, the loaded list
 * and completion.
 */
package app.devices;

import app.device.model.DeviceInfo;

import java.util.List;

public interface DeviceListCallback {
    void onFailure(String error);

    void onDevicesLoaded(List<DeviceInfo> deviceList);

    void onFinished();
}
