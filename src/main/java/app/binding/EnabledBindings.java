package app.binding;

import android.widget.CompoundButton;

/**
 * Sets a bound checked state on a check box or switch; an unchanged state is not set again, so
 * the button's change listener is not called for nothing.
 */
public final class EnabledBindings {
    private EnabledBindings() {
    }

    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
