/*
 * A LinearLayout that inflates info_text and holds two text views, an info label and a content
 * value. Each view's text and appearance can come from XML attributes or setters. init looks up
 * both views and stores the context that setContentText(int) uses to resolve strings, so it runs
 * before any setter.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;


public class InfoText extends LinearLayout {
    private TextView contentView;
    private Context context;
    private TextView infoView;

    public InfoText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    private void applyTextAppearance(TextView textView, int textAppearanceId) {
        textView.setTextAppearance(textAppearanceId);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.info_text, this, true);
        this.context = context;

        contentView = findViewById(R.id.info_content_text);
        infoView = findViewById(R.id.info_info_text);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoText);
            // The same local is reused for the content text, and each text is applied only when
            // its attribute is present.
            String text = a.getString(R.styleable.InfoText_infoText);
            if (text != null) {
                this.setInfoText(text);
            }

            text = a.getString(R.styleable.InfoText_contentText);
            if (text != null) {
                this.setContentText(text);
            }

            // Resource id 0 means no appearance was given for that view.
            int textAppearance = a.getResourceId(R.styleable.InfoText_infoTextAppearance, 0);
            if (textAppearance > 0)
                applyTextAppearance(infoView, textAppearance);

            textAppearance = a.getResourceId(R.styleable.InfoText_contentTextAppearance, 0);
            if (textAppearance > 0)
                applyTextAppearance(contentView, textAppearance);

            a.recycle();
        }
    }

    public void setContentText(int resId) {
        // Only non-negative ids are resolved through the stored context; a negative value leaves
        // the current text.
        if (resId >= 0)
            setContentText(context.getString(resId));
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }

    public void setInfoText(String text) {
        infoView.setText(text);
    }

    public void setInfoTextStyle(int textAppearance) {
        applyTextAppearance(infoView, textAppearance);
    }

    public void setContentEllipsis(TextUtils.TruncateAt at, int maxLines) {
        // Both settings act together: with END and 2 lines, the content is cut after its second
        // line and ends in an ellipsis.
        this.contentView.setEllipsize(at);
        this.contentView.setMaxLines(maxLines);
    }

}
