/*
 * Receives one device looked up by id, or null when the store has no device with that id.
 */
package app.devices;

import app.device.model.DeviceInfo;

public interface DeviceCallback {
    void onDeviceLoaded(DeviceInfo deviceInfo);
}
