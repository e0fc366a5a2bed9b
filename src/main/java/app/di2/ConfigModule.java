/*
 * Builds a DeviceInfo snapshot by querying device, storage, Knox and work-profile helpers for the
 * given Context.
 */
package app.di2;

import android.content.Context;

import device.info.DeviceInfo;
import app.security.AfwUtils;
import app.security.DeviceUtils;
import app.security.StorageUtils;

public class ConfigModule {

    public DeviceInfo createConfig(Context context) {
        // Every property is read at call time, so the result reflects the device at first request;
        // once DaggerAppComponent caches it through DoubleCheck, later changes such as a new
        // encryption state are not seen.
        DeviceInfo.DeviceInfoBuilder builder = new DeviceInfo.DeviceInfoBuilder()
                .setDeviceId(DeviceUtils.getDeviceUdid(context))
                .setEncrypted(StorageUtils.isEncrypted(context))
                .setPrimaryUser(DeviceUtils.isPrimaryUser(context))
                .setImei(DeviceUtils.getImei(context))
                .setPhoneCapable( DeviceUtils.isPhoneCapable(context))
                .setNfcAvailable(DeviceUtils.isNfcAvailable(context))
                .setKnoxApiLevel(DeviceUtils.getKnoxApiLevel())
                .setManagedUsersSupported(DeviceUtils.supportsManagedUsers(context))
                .setAfwMode(AfwUtils.isAfwMode(context))
                .setKnoxMdmVersion(DeviceUtils.getKnoxMdmVersion(context))
                .setKnoxVersion(DeviceUtils.getKnoxVersion());
        return new DeviceInfo(context, builder);
    }
}
