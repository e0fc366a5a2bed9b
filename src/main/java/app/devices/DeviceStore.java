/*
 * Contract for device storage: replace the whole set, list it, fetch one device by id, and reload
 * from the backing store.
 */
package app.devices;

import app.device.model.DeviceInfo;

import java.util.List;

public interface DeviceStore {
    void replaceDevices(List<DeviceInfo> devices);

    List<DeviceInfo> getDevices();

    DeviceInfo getDevice(String deviceId);

    void reload();
}
