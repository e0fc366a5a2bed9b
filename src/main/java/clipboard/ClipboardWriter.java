/*
 * Contract for putting a labelled piece of text onto the clipboard.
 */
package clipboard;

public interface ClipboardWriter {

	public void copyText(CharSequence label, CharSequence text);
}
