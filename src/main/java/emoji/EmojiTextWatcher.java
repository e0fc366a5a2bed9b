/*
 * Watches edits to an EditText and runs EmojiCompat over newly inserted text, or, when the library
 * is not ready yet, registers a callback that reprocesses the whole field once initialization
 * finishes. onTextChanged picks the action from EmojiCompat's load state, and reprocess handles
 * full-text passes while keeping the selection. The callback is created lazily, holds the field
 * only weakly, and is reused so that setEnabled can unregister it.
 */
package emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher{
  private int maxEmojiCount = Integer.MAX_VALUE;
  private int emojiCount = 0;
  private final EditText editText;
  private final boolean ignoreUnloaded;
  private boolean enabled;

  private EmojiCompat.InitCallback callback;

  EmojiTextWatcher(final EditText editText, final boolean ignoreUnloaded) {
    this.editText = editText;
    this.ignoreUnloaded = ignoreUnloaded;
    this.enabled = true;
  }
  /**
   * One callback per watcher, so repeated registrations hand EmojiCompat the same object and
   * setEnabled can remove it.
   */
  private EmojiCompat.InitCallback getCallback() {
    if (callback == null) {
      callback = new WeakEditTextCallback(editText);
    }
    return callback;
  }
  static void reprocess(final EditText editText, final int emojiReplaceStrategy) {
    // Only the value 1 gets past this guard; WeakEditTextCallback passes exactly that and
    // setEnabled passes the current load state, while a detached field or a null from a cleared
    // weak reference is left alone.
    if (emojiReplaceStrategy != 1 || editText == null || !editText.isAttachedToWindow()) {
      return;
    }
    final Editable text = editText.getEditableText();
    // Selection is captured before the text is processed and restored
    // afterwards.
    final int cursorPosition = Selection.getSelectionStart(text);
    final int selectionEnd = Selection.getSelectionEnd(text);
    EmojiCompat.get().process(text);
    // Selection.getSelectionStart and getSelectionEnd return -1 when the text has no selection,
    // and then nothing is restored.
    if (cursorPosition >= 0 && selectionEnd >= 0) {
      Selection.setSelection(text, cursorPosition, selectionEnd);
    }
  }
  private boolean shouldSkip() {
    // Skips when disabled, or when EmojiCompat is not configured unless ignoreUnloaded is set.
    return !enabled ||
      (!ignoreUnloaded && !EmojiCompat.isConfigured());
  }
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    if (editText.isInEditMode()) {
      return;
    }
    // before <= count keeps out edits that shrink the text: replacing 2 characters with 5 is
    // processed over start..start+5, while deleting 3 (before 3, count 0) is skipped.
    if (!shouldSkip()
      && before <= count
      && charSequence instanceof Spannable) {
      final int emojiReplaceStrategy = EmojiCompat.get().getLoadState();
      // States 3 and 0 defer the work to the callback, state 1 processes just the changed span,
      // and any other state does nothing.
      switch (emojiReplaceStrategy) {
        case 3: {
          EmojiCompat.get().registerInitCallback(getCallback());
        break;
      }
        case 1: {
          final Spannable spannable = (Spannable) charSequence;
          EmojiCompat.get().process(
            spannable, start, start + count, maxEmojiCount, emojiCount);
            break;
          }
        case 0: {
            EmojiCompat.get().registerInitCallback(getCallback());
        break;
      }
      }
    }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Acts only on a real change; any registered callback is dropped first, and enabling reprocesses
   * the whole text if the load state is 1 at that moment.
   */
  public void setEnabled(boolean isEnabled) {
    if (enabled != isEnabled) {
      if (callback != null){
        EmojiCompat.get().unregisterInitCallback(callback);
      }
      enabled = isEnabled;
      if (isEnabled) {
        reprocess(editText, EmojiCompat.get().getLoadState());
      }
    }
  }
  /**
   * Keeps a weak reference to the passed textView and does emoji processing after emoji
   * initialization, if the weak reference wasn't cleared.
   */
  private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
    private final Reference<EditText> editTextRef;
    WeakEditTextCallback(final EditText editText) {
      editTextRef = new WeakReference<>(editText);
    }

    @Override
    public void onInitialized() {
      super.onInitialized();
      reprocess(editTextRef.get(), 1);
    }
  }
}
