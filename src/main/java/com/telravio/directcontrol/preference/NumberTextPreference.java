/*
 * Stores an int in an EditTextPreference instead of a string. getText and setText convert between
 * the two, and setValue persists the int and notifies dependents only when their disabled state
 * changes. The range and error strings come from styleable attributes or from the setters.
 * showDialog replaces the positive button's listener, so the value is committed only after
 * validateInput passes, and a text watcher turns the button off while the field is empty. A
 * summary given in XML is treated as a format pattern filled with the current value.
 */
package com.telravio.directcontrol.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import app.log.LogUtil;
import com.telravio.mdm.samsung.R;

/**
 * @brief EditTextPreference that edits and persists an integer value within a range
 */
public class NumberTextPreference extends EditTextPreference {

    /**
     * Captured once, at construction, and later used as a format pattern by getSummary.
     */
    private String originalSummary;
    /**
     * In-memory copy of the persisted int; it is 0 until onSetInitialValue or setValue runs.
     */
    private int value;

    private String minError;
    private String maxError;
    private String invalidNumberError;
    private int minValue;
    private int maxValue;
    /**
     * Kept so that reopening the dialog removes the previous watcher, because EditTextPreference
     * reuses the same EditText for every dialog.
     */
    private TextWatcher emptyTextWatcher;

    public NumberTextPreference(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    /**
     * Called by every constructor after super; attrs is null for the single-argument constructor,
     * so the defaults apply. An absent error attribute leaves that string null.
     */
    private void readAttributes(Context context, AttributeSet attrs,
                                int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberTextPreference, defStyle, defStyleRes);
        // The range defaults to 0 through Integer.MAX_VALUE.
        minValue = a.getInt(R.styleable.NumberTextPreference_minValue, 0);
        maxValue = a.getInt(R.styleable.NumberTextPreference_maxValue, Integer.
                MAX_VALUE);
        invalidNumberError = a.getString(R.styleable.NumberTextPreference_invalidNumberError);
        minError = a.getString(R.styleable.NumberTextPreference_minValueError);
        maxError = a.getString(R.styleable.NumberTextPreference_maxValueError);
        a.recycle();
        CharSequence summary = super.getSummary();
        originalSummary = summary == null ? null : summary.toString();
        // A number input type without the signed or decimal flags requests a digits-only keyboard.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Parsing as a long lets a value beyond int range, such as "3000000000", be reported with
     * maxError rather than as invalid. Only non-digits or values beyond long range reach the
     * NumberFormatException branch. Empty input is reported with minError.
     */
    private boolean validateInput() {
        try {
            if (TextUtils.isEmpty(getEditText().getText())) {
                getEditText().setError(minError);
                return false;
            }
            long deviceValue = Long.parseLong(getEditText().getText().toString());
            if (deviceValue < minValue) {
                getEditText().setError(minError);
                return false;
            } else if (deviceValue > maxValue) {
                getEditText().setError(maxError);
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            LogUtil.warnException("NumberTextPreference", e);
            getEditText().setError(invalidNumberError);
            return false;
        }
    }

    public int getValue() {
        return value;
    }

    public void setMaxError(String error) {
        maxError = error;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinError(String error) {
        minError = error;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    /**
     * shouldDisableDependents is sampled before and after the change, and dependents are notified
     * only when the result differs.
     */
    public void setValue(int value) {
        final boolean wasBlocking = shouldDisableDependents();
        this.value = value;
        persistInt(value);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * For example, the summary "Every %d minutes" with a value of 15 shows "Every 15 minutes";
     * without an XML summary, super's summary is used.
     */
    @Override
    public CharSequence getSummary() {
        if (originalSummary == null) {
            return super.getSummary();
        } else {
            return String.format(originalSummary, getValue());
        }
    }

    public NumberTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs, 0, 0);
    }

    public NumberTextPreference(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context,attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NumberTextPreference(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context,attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reports the stored int as text, so text-based EditTextPreference code sees the current
     * number.
     */
    @Override
    public String getText() {
        return Integer.toString(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, falling back to the current value.
        return a.getInt(index, value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the persisted int, falling back to value; otherwise the Integer from
        // onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    /**
     * Text that is not a valid int is logged and ignored, leaving the value unchanged.
     */
    @Override
    public void setText(String text) {
        try {
            setValue(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            LogUtil.warnException("NumberTextPreference", e);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // The button exists only once super has shown the dialog, so its listener is replaced
        // afterwards. On invalid input the dialog stays open with the error on the field. Valid
        // input runs the preference's own onClick with BUTTON_POSITIVE before dismissing, so the
        // close counts as a positive one.
        super.showDialog(state);
        final View positiveButton = ((AlertDialog) getDialog()).getButton(
                AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    getEditText().setError(null);
                    NumberTextPreference.this.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
                    getDialog().dismiss();
                }
            }
        });
        // Clears an error left from the previous time the dialog was shown.
        getEditText().setError(null);
        if (emptyTextWatcher != null) {
            getEditText().removeTextChangedListener(emptyTextWatcher);
        }
        emptyTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The button state changes only on an edit, so it starts enabled even when the
                // field opens empty.
                if (TextUtils.isEmpty(s)) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        getEditText().addTextChangedListener(emptyTextWatcher);
    }
}
