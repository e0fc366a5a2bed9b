/*
 * Provides small file helpers that log I/O failures as warnings instead of throwing. readBytes
 * loads a whole file into memory and closes its streams through closeQuietly. deleteFile does
 * nothing for a null path or a missing file.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class IoUtils {
    /**
     * Null is ignored and close failures are only logged, so this can be called in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w("IOUtils", e.getMessage());
            }
        }
    }

    public static void deleteFile(String filePath) {
        LogUtil.debug("IOUtils", "filePath : " + filePath);
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static byte[] readBytes(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // A missing or unreadable file makes this constructor throw FileNotFoundException,
            // which is an IOException. The catch then logs it and the method returns null.
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            // The finally block still runs after this return and closes both streams before the
            // array reaches the caller.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Log.w("IOUtils", e.getMessage());
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(byteArrayOutputStream);
        }
        return null;
    }
}
