/*
 * Closes streams while ignoring null and logging any IOException, and reads a whole file into
 * memory, using that close step to release both streams whether or not reading fails.
 */
package app.util;

import app.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class IOUtils {

	/** close a closeable quietly */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ioe) {
			LogUtil.warn("IOUtils", ioe.getMessage());
		}
	}


	public static byte[] readFileToBytes(File fileName) {
		FileInputStream fIn = null;
		ByteArrayOutputStream bos = null;
		try {
			fIn = new FileInputStream(fileName);
			bos = new ByteArrayOutputStream();
	        byte[] buf = new byte[1024];
	        int read = 0;
	        // Only the count actually read is copied, so for a 1324-byte file the last 300-byte
	        // read adds no stale bytes.
	        while ((read=fIn.read(buf)) != -1) {
	            bos.write(buf, 0, read);
	        }

	        return bos.toByteArray();

		} catch (FileNotFoundException e) {
			LogUtil.warn("IOUtils", e.getMessage());
		} catch (IOException ioe) {
			LogUtil.warn("IOUtils", ioe.getMessage());
		} finally {
		    closeQuietly(fIn);
		    closeQuietly(bos);
		}

		// Reached only after a caught exception, so null means a missing or unreadable file, while
		// an empty file gives an empty array.
		return null;
	}
}
