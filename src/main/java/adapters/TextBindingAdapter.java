package adapters;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Sets a bound text on a TextView, as the data-binding layouts' "android:text" does: the view is
 * left alone when its text is already the same, so a cursor or selection is not reset.
 */
public final class TextBindingAdapter {
    private TextBindingAdapter() {
    }

    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (TextUtils.equals(oldText, text) || (text == null && oldText.length() == 0)) {
            return;
        }
        view.setText(text);
    }
}
