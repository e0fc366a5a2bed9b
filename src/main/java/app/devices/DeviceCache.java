/*
 * Keeps device records in memory, keyed by device id and mirrored in the database device table.
 * replaceDevices rewrites both the map and the table from one list. reload rebuilds the map from
 * the database. The getters read only the map and never touch the database.
 */
package app.devices;

import app.database.DBAdapter;
import app.device.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCache implements DeviceStore {
    /**
     * reload swaps in a whole new map instead of changing this one.
     */
    private ConcurrentHashMap<String, DeviceInfo> devices;

    DeviceCache() {
        devices = new ConcurrentHashMap<>();
    }

    private synchronized void indexDevices(final List<DeviceInfo> devices) {
        // Clearing first drops devices missing from the new list; a later entry with the same id
        // overwrites an earlier one.
        this.devices.clear();
        for (DeviceInfo deviceInfo : devices) {
            this.devices.put(deviceInfo.getDeviceId(), deviceInfo);
        }
    }

    private synchronized void persistDevices(final List<DeviceInfo> devices) {
        final DBAdapter database = DBAdapter.getInstance();
        // Deleting every row before saving leaves the table holding exactly the new list.
        database.deleteAll("device");
        for (DeviceInfo deviceInfo : devices) {
            database.saveDevice(deviceInfo);
        }
    }

    @Override
    public synchronized void replaceDevices(List<DeviceInfo> devices) {
        if (devices == null) {
            // A null list is treated as empty, which clears both the map and the table.
            devices = new ArrayList<>();
        }
        indexDevices(devices);
        persistDevices(devices);
    }

    @Override
    public List<DeviceInfo> getDevices() {
        // Returns a new list, so callers can change it without affecting the cache.
        return new ArrayList<>(devices.values());
    }

    @Override
    public DeviceInfo getDevice(final String deviceId) {
        return devices.get(deviceId);
    }

    @Override
    public void reload() {
        // Discards the in-memory state and takes the database contents as they are.
        devices = new ConcurrentHashMap<>(DBAdapter.getInstance().getDevices());
    }
}
