/*
 * Finds the mount points that count as device storage and adds up their total and free bytes
 * through StatFs. getStoragePaths starts from the primary external storage path and adds vfat,
 * tntfs and exfat mounts from /proc/mounts, minus a set of excluded prefixes. It removes the
 * primary path if /proc/mounts lists it with another type or under an excluded prefix, then drops
 * duplicates. Finally it adds the data directory or restores the primary path, depending on
 * whether external storage is emulated. Both capacity methods call getStoragePaths again and skip
 * any path where StatFs fails.
 */
package app.storage;

import android.os.Environment;
import android.os.StatFs;

import app.log.LogUtil;
import app.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public final class DeviceCapacityUtils {

    public static List<String> getStoragePaths() {
        ArrayList<String> paths = new ArrayList<>();
        String external_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (external_storage != null) {
            paths.add(external_storage);
        }
        BufferedReader mountsFile = null;
        try {
            mountsFile = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = mountsFile.readLine()) != null) {
                // Each /proc/mounts line reads "device mountpoint type options ...", so index 1 is
                // the mount point and index 2 the filesystem type; shorter lines are skipped.
                String columns[] = line.split(" +");
                if (columns.length < 3) {
                    continue;
                }
                String mountPoint = columns[1];
                String mountType = columns[2];
                // Only these three types count; a line of any other type, such as ext4, is
                // skipped. If that line is the primary path, the path is removed here, though the
                // emulated case below may add it back.
                if (!mountType.equals("vfat") && !mountType.equals("tntfs") && !mountType.equals("exfat")) {
                    if (mountPoint.equals(external_storage)) {
                        paths.remove(external_storage);
                    }
                    continue;
                }

                // Mounts under these prefixes are skipped even when their type matched above.
                if (mountPoint.startsWith("/mnt/asec")
                        || mountPoint.startsWith("/firmware")
                        || mountPoint.startsWith("/vendor/firmware_mnt")
                        || mountPoint.startsWith("/mnt/secure")
                        || mountPoint.startsWith("/data/mac")
                        || mountPoint.startsWith("/mnt/extsecure")
                        || mountPoint.startsWith("/mnt/extasec")) {
                    if (mountPoint.equals(external_storage)) {
                        paths.remove(external_storage);
                    }
                    continue;
                }
                paths.add(mountPoint);
            }
        } catch (Exception e) {
            // On a read error the paths gathered so far are kept, including the primary path
            // unless a line already removed it.
            LogUtil.warn("DeviceCapacityUtils", "Failed to get mount points, " + e.toString());
        } finally {
            IOUtils.closeQuietly(mountsFile);
        }
        // Removes duplicates while keeping order; for example, the primary path appears twice when
        // /proc/mounts lists it as a vfat mount.
        List<String> result = new ArrayList<>();
        for (String path : paths) {
            if (!result.contains(path)) {
                result.add(path);
            }
        }

        final boolean externalStorageRemovable = Environment.isExternalStorageRemovable();
        final boolean externalStorageEmulated = Environment.isExternalStorageEmulated();

        // When external storage is removable or not emulated, it is separate from internal memory,
        // so the data directory is counted as well. When it is emulated on internal memory, only
        // the primary path is kept, and it is added back even if a mount line removed it above.
        if (!externalStorageEmulated || externalStorageRemovable) { //sdcard removable or not emulated
            result.add(Environment.getDataDirectory().getAbsolutePath());
        } else {
            //sdcard not removable, external storage is emulated on internal memory.
            if (!result.contains(external_storage)) {
                result.add(external_storage);
            }
        }
        return result;
    }

    public static long getTotalCapacity() {
        long total = 0L;
        for (String path : getStoragePaths()) {
            try {
                StatFs externalStorageStats = new StatFs(path);
                long totalBlocks = externalStorageStats.getBlockCount();
                long singleBlockSize = externalStorageStats.getBlockSize();
                // Block count times block size gives bytes; for example, 1,000,000 blocks of 4096
                // bytes add 4,096,000,000. The product is computed in long, so it does not
                // overflow int.
                total += totalBlocks * singleBlockSize;
            } catch (Exception e) {
                // A failing path adds nothing, and the sum continues with the next path.
                LogUtil.warn("DeviceCapacityUtils", "Some error happen in statfs[" + path + "], skip the calculation");
                LogUtil.warnException("DeviceCapacityUtils", e);
            }
        }
        return total;
    }

    public static long getAvailableCapacity() {
        long availCapcity = 0L;
        for (String path : getStoragePaths()) {
            try {
                StatFs externalStorageStats = new StatFs(path);
                long blockSize = externalStorageStats.getBlockSize();
                long availableBlocks = externalStorageStats.getAvailableBlocks();
                // Counts only the blocks available to applications, so the result can be lower
                // than the raw free space.
                availCapcity += availableBlocks * blockSize;
            } catch (Exception e) {
                LogUtil.warn("DeviceCapacityUtils", "Some error happen in statfs[" + path + "], skip the calculation");
                LogUtil.warnException("DeviceCapacityUtils", e);
            }
        }
        return availCapcity;
    }
}
