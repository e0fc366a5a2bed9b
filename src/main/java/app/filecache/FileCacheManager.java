/*
 * Caches bitmaps as files in the app-private caches directory and reads them back. addFile and
 * queryFile both name the stored file by the SHA-1 hash of the given name, so the same name always
 * reaches the same file. The name's extension picks JPEG or PNG compression when saving.
 */
package app.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.log.LogUtil;
import app.security.HashUtils;
import app.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileCacheManager {

    public static void addFile(Context context, String fileName, Bitmap fileBitmapData) {
        LogUtil.debug("FileCachManager", "addFile-start");
        if (fileBitmapData == null) {
            LogUtil.debug("FileCachManager", "the icon bitmap data is null, the icon file has not been saved...");
        } else {
            File cacheDir = cacheDir(context);
            String extension = "";
            int i = fileName.lastIndexOf('.');
            // Without a dot the extension stays empty, which compressFormatFor maps to PNG; the
            // file is still written.
            if (i < 0) {
                LogUtil.debug("FileCachManager", "file : " + fileName + " has no suffix, addFile-end");
            } else {
                extension = fileName.substring(i + 1);
            }

            File file = new File(cacheDir.getAbsolutePath() + "/" + fileNameFor(fileName));
            FileOutputStream fos = null;
            try {
                // FileOutputStream truncates an existing file, so a second add under the same name
                // replaces the earlier bitmap.
                fos = new FileOutputStream(file);
                // Quality 100 only affects JPEG; PNG is lossless and ignores the quality value.
                fileBitmapData.compress(compressFormatFor(extension), 100, fos);
                fos.flush();
                LogUtil.debug("FileCachManager", "file " + fileName + " save success");
            } catch (IOException e) {
                LogUtil.debugException("FileCachManager", e);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
                LogUtil.debug("FileCachManager", "addFile-end");
            }
        }
    }

    // Cached files are stored under a hash of the original name.
    private static String fileNameFor(String name) {
        return HashUtils.sha1(name.getBytes());
    }

    private static Bitmap.CompressFormat compressFormatFor(String fileExt) {
        // Example: photo.JPEG gives JPEG through the case-insensitive check, while icon.webp or an
        // empty extension gives PNG.
        return !"jpg".equalsIgnoreCase(fileExt) && !"jpeg".equalsIgnoreCase(fileExt) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    private static File cacheDir(Context context) {
        // getDir creates the directory when it does not exist yet.
        File result = context.getDir("caches", Context.MODE_PRIVATE);
        return result;
    }

    public static Bitmap queryFile(Context context, String fileName) {
        LogUtil.debug("FileCachManager", "queryFile-start");
        File cacheDir = cacheDir(context);
        File file = new File(cacheDir.getAbsolutePath() + "/" + fileNameFor(fileName));
        if (!file.exists()) {
            LogUtil.debug("FileCachManager", "file " + fileName + " not exist, queryFile-end");
            return null;
        } else {
            LogUtil.debug("FileCachManager", "file " + fileName + " exist, queryFile-end");
            // decodeFile returns null when the file cannot be decoded, so callers see null both
            // for a miss and for an unreadable file.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }
}
