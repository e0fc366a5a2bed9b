/*
 * Each call logs the platform API level, then creates a new SystemClipboardWriter, keeps it in the
 * static field and returns it.
 */
package clipboard;

import android.os.Build;

import app.log.LogUtil;

public final class ClipboardProvider {

	private static ClipboardWriter instance;

	public static ClipboardWriter getInstance() {
		LogUtil.info("ClipboardWrapper", "android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		return instance = new SystemClipboardWriter();
	}
}
