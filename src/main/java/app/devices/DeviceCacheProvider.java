/*
 * Lazily creates the one shared DeviceStore. It checks for null again inside the lock on the
 * DeviceCache class, so a caller that waited on the lock does not create a second store.
 */
package app.devices;

public class DeviceCacheProvider {
    private static DeviceStore instance;

    public static DeviceStore getInstance() {
        if (instance == null) {
            synchronized (DeviceCache.class) {
                if (instance == null) {
                    instance = new DeviceCache();
                }
            }
        }
        return instance;
    }
}
