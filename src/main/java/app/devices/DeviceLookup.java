/*
 * Looks up one device by id in the shared device store and hands the result to a callback through
 * the given handler. The lookup runs on the calling thread and only the delivery is posted. The
 * callback receives null when the id is not in the store.
 */
package app.devices;

import android.os.Handler;

import app.device.model.DeviceInfo;

public class DeviceLookup {
    private Handler handler;
    private DeviceCallback callback;
    private String deviceId;
    private DeviceStore store;

    public DeviceLookup(final Handler handler, final DeviceCallback callback, String deviceId) {
        this.callback = callback;
        this.store = DeviceCacheProvider.getInstance();
        this.deviceId = deviceId;
        this.handler = handler;
    }

    public void loadAndDeliver() {
        final DeviceInfo device = store.getDevice(deviceId);
        // Because the delivery is posted, the callback runs later on the handler's looper even
        // when loadAndDeliver is called on that same thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDeviceLoaded(device);
            }
        });
    }
}
