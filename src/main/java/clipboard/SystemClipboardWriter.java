/*
 * Writes plain text to the Android system clipboard, using the clipboard service that is fetched
 * from the application instance once, at construction.
 */
package clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.telravio.directcontrol.IdentityApplication;

public final class SystemClipboardWriter implements ClipboardWriter {

	private ClipboardManager clipboardManager;

	public SystemClipboardWriter() {
		clipboardManager = (ClipboardManager) IdentityApplication.getInstance()
				.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void copyText(CharSequence label, CharSequence text) {
		// The new clip replaces the whole primary clip, with label as its description and text as
		// the copied content.
		ClipData clipData = ClipData.newPlainText(label, text);
		clipboardManager.setPrimaryClip(clipData);
	}
}
