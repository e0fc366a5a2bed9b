/*
 * Shows a preference row whose widget is an image button, whose background and visibility may be
 * set before or after the row is bound. The setters store the value and apply it to the current
 * ImageView if one exists, and onBindView applies the stored values on every bind. Binding also
 * caps the title at two ellipsized lines and spreads a multi-line summary over the summary view
 * and the summary_more container.
 */
package asynctask;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Preference with an image button widget; a multi-line summary is shown
 * as its first line plus extra marquee lines.
 */
public class ImageButtonPreference extends Preference {

    /**
     * 0 means no background was chosen, and onBindView then leaves the layout's own background.
     */
    private int buttonBackgroundRes;
    /**
     * Defaults to 0, which is View.VISIBLE, so the button shows unless it is hidden explicitly.
     */
    private int buttonVisibility;
    /**
     * Null until the first onBindView; replaced on each bind with the button of the row just
     * bound.
     */
    private ImageView buttonImageView;
    private Context context;

    public ImageButtonPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.image_button_preference);
        setLayoutResource(R.layout.marquee_preference);
        this.context = context;
    }

    public void setButtonBackgroundRes(int resid) {
        buttonBackgroundRes = resid;
        if (buttonImageView != null) {
            buttonImageView.setBackgroundResource(resid);
            buttonImageView.postInvalidate();
        }
    }

    public void setButtonVisibility(int visibility) {
        buttonVisibility = visibility;
        if (buttonImageView != null) {
            buttonImageView.setVisibility(visibility);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        buttonImageView = view.findViewById(R.id.preference_image_button);
        if (buttonBackgroundRes != 0) {
            buttonImageView.setBackgroundResource(buttonBackgroundRes);
        }
        ViewGroup row = (ViewGroup) view;
        // Blocks focus from reaching the button and other children, so the row itself keeps focus.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        buttonImageView.setVisibility(buttonVisibility);
        String separator = System.getProperty("line.separator");
        // StringUtils.split returns null for a null summary and drops empty pieces, so with "\n"
        // as separator "A\n\nB" yields ["A", "B"]: "A" goes to the summary view and "B" becomes
        // one extra line.
        String[] summaryLines = StringUtils.split((String) getSummary(),separator);
        TextView titleview = view.findViewById(android.R.id.title);
        if (titleview !=null) {
            titleview.setMaxLines(2);
            titleview.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (summaryLines == null) {
            return;
        }

        TextView summaryView = view.findViewById(android.R.id.summary);
        if (summaryView !=null) {
            // A TextView's marquee only scrolls while the view is selected.
            summaryView.setSelected(true);
        }

        final int size = summaryLines.length;
        // A one-line summary is left exactly as the base class bound it.
        if (size>1) {
            if (summaryView != null) {
                String firstLine = summaryLines[0];
                if (firstLine != null)
                    summaryView.setText(firstLine);
            }

            LinearLayout summaryMore = view.findViewById(R.id.summary_more);
            if (summaryMore != null && context !=null) {

                // Rows are rebound repeatedly, so the old extra lines are removed first or they
                // would pile up on each bind.
                summaryMore.removeAllViews();
                String line;
                for (int i = 1; i < size; i++) {
                    line = summaryLines[i];
                    if (line != null) {
                        TextView lineView = new TextView(context);
                        lineView.setText(summaryLines[i]);
                        lineView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        lineView.setTextAppearance(context,android.R.style.TextAppearance_Small);
                        // -1 makes the marquee repeat without end.
                        lineView.setMarqueeRepeatLimit(-1);
                        lineView.setSingleLine(true);
                        lineView.setSelected(true);
                        summaryMore.addView(lineView, new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
            }

        }

    }
}
