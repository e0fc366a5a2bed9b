package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.telravio.mdm.samsung.R;


/**
 * @class WarningProgressBar
 * @brief ProgressBar which support warning model
 */

public class WarningProgressBar extends ProgressBar {

    private Drawable normalDrawable, warningDrawable;
    private float warningPoint;
    private OnWarningChangedListener warningListener;

    public WarningProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public WarningProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WarningProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Indices are positions in the R.styleable.WarningProgressBar array, so reordering that
        // array changes which value each read returns.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WarningProgressBar);
        normalDrawable = typedArray.getDrawable(R.styleable.WarningProgressBar_normalDrawable);
        warningDrawable = typedArray.getDrawable(R.styleable.WarningProgressBar_warningDrawable);
        // With the default 0, only a progress of 0 or less counts as warning.
        warningPoint = typedArray.getFloat(R.styleable.WarningProgressBar_warningPoint, 0.0f);
        typedArray.recycle();
    }

    /**
     * set ProgressBar warning point's ratio(value between 0 and 1)
     */
    public void setWarningPoint(float ratio) {
        // Takes effect at the next setProgress call; the drawable is not re-evaluated here.
        this.warningPoint = ratio;
    }

    /**
     * set drawable displayed at warning
     */
    public void setWarningProgressDrawable(Drawable drawable) {
        this.warningDrawable = drawable;
    }

    /**
     * set ProgressBar's progress, if not above warningPoint, set warning style
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Inclusive: with max 100 and point 0.2, progress 20 is a warning. A max of 0 gives
        // Infinity or NaN, both of which fall to normal.
        if (progress * 1.0f / getMax() <= warningPoint) {
            setProgressDrawable(warningDrawable);
            // Fires on every setProgress call, not only when the state flips.
            if (warningListener != null) {
                warningListener.onWarningChanged(true);
            }
        } else {
            setProgressDrawable(normalDrawable);
            if (warningListener != null) {
                warningListener.onWarningChanged(false);
            }
        }
    }

    /**
     * Register a callback to be invoked when this WarningProgressBar enter or exit warning
     */
    public void setOnWarningChangedListener(OnWarningChangedListener listener) {
        warningListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when warning state changed
     */
    public interface OnWarningChangedListener {
        /**
         * Called when warning state changed
         *
         * @param isInWarning TRUE if in warning state
         */
        void onWarningChanged(boolean isInWarning);

    }
}
