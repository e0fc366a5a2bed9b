/*
 * A CardView that inflates image_text_button and exposes setters for its container, image and text
 * views. init reads optional styled attributes for the image, image size, text, text appearance,
 * orientation and text padding. It applies each one only when it is present or positive. The
 * one-argument constructor passes null attributes, which keeps the inflated layout's defaults.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.telravio.mdm.samsung.R;


public class ImageTextButton extends CardView {
    LinearLayout container;
    ImageView imageView;
    TextView textView;

    public ImageTextButton(Context context) {
        super(context);
        this.init(context, null);
    }

    /** 
     * Inflate a view from XML
     */
    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    private void applyTextAppearance(TextView textView, int textAppearanceId) {
        textView.setTextAppearance(textAppearanceId);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_text_button, this, true);

        container = findViewById(R.id.image_text_layout);
        imageView = findViewById(R.id.image_text_image);
        textView = findViewById(R.id.image_text_text);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
            Drawable image = a.getDrawable(R.styleable.ImageTextButton_image);
            // A missing drawable leaves the layout's image untouched.
            if (image != null)
                setImage(image);
            int imageWidth = a.getDimensionPixelSize(R.styleable.ImageTextButton_imageWidth, 0);
            int imageHeight = a.getDimensionPixelSize(R.styleable.ImageTextButton_imageHeight, 0);
            if (imageWidth > 0 || imageHeight > 0) {
                // A size given on one axis keeps the other at WRAP_CONTENT; for example,
                // imageWidth 48px alone gives 48 by WRAP_CONTENT. The new params replace any
                // margins or weight from the layout file.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth > 0 ? imageWidth : LinearLayout.LayoutParams.WRAP_CONTENT, 
                        imageHeight > 0 ? imageHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            
            String text = a.getString(R.styleable.ImageTextButton_text);
            if (text != null) { 
                setText(text);
            }

            // Resource id 0 means no appearance was given.
            int textAppearance = a.getResourceId(R.styleable.ImageTextButton_textAppearance, 0);
            if (textAppearance > 0)
                this.applyTextAppearance(textView, textAppearance);

            // -1 marks an unset orientation, so the inflated container keeps its own.
            int orientation = a.getInt(R.styleable.ImageTextButton_orientation, -1);
            if (orientation >= 0)
                this.setLayoutOrientation(orientation);
            
            int textPadding = a.getDimensionPixelSize(R.styleable.ImageTextButton_textPadding, 0);
            // With HORIZONTAL orientation the padding goes on the text's left. Otherwise,
            // including when no orientation was set, it goes on top. The other sides keep the text
            // view's current padding.
            if (textPadding > 0) {
                if (orientation == LinearLayout.HORIZONTAL) {
                    setTextPadding(textPadding, textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
                } else {
                    setTextPadding(textView.getPaddingLeft(), textPadding, textView.getPaddingRight(), textView.getPaddingBottom());
                }
            }
            
            a.recycle();
        }
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        textView.setPadding(left, top, right, bottom);
    }

    public void setHeight(int height) {
        // Relies on the container already having layout params, which it gets from being inflated
        // into this view.
        ViewGroup.LayoutParams p = container.getLayoutParams();
        p.height = height;
        container.setLayoutParams(p);
    }

    public void setImage(Drawable image) {
        imageView.setImageDrawable(image);
    }

    public void setLayoutOrientation(int orientation) {
        container.setOrientation(orientation);
    }
    
    public void setText(int resId) {
        textView.setText(resId);
    }
    
    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * TextView.setTextColor reads this int as a color value.
     */
    public void setTextColor(int resId) {
        textView.setTextColor(resId);
    }

    /**
     * The int is widened to float and read by TextView.setTextSize as a size in scaled pixels.
     */
    public void setTextSize(int resId) {
        textView.setTextSize(resId);
    }
}
