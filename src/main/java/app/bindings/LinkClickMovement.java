/*
 * Routes taps on URL spans in a TextView to a caller-supplied filter before the platform's link
 * handling runs. On finger-up, the touch point is turned into a character offset, the first
 * URLSpan covering that offset is looked up, and its URL is offered to the filter. The default
 * handling runs for every other event and whenever the filter returns false.
 */
package app.bindings;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method that hands the URL of a clicked link span to a {@link UrlFilter} first;
 * if the filter does not accept it, the default link handling runs.
 */
public class LinkClickMovement extends LinkMovementMethod {
    private UrlFilter urlFilter;

    public LinkClickMovement(UrlFilter filter) {
        this.urlFilter = filter;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Touch coordinates are relative to the view, so padding is subtracted and scroll is
            // added to reach the layout's text coordinates before the offset lookup.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                String url = link[0].getURL();
                // Short-circuits, so when the filter accepts the URL the default click handling is
                // skipped.
                return urlFilter.accept(url) || super.onTouchEvent(widget, buffer, event);
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface UrlFilter {
        boolean accept(String url);
    }
}
