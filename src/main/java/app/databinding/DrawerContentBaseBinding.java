/*
 * Abstract parent for drawer content layouts, holding the two frames and divider view they expose;
 * subclasses map their own views and pass them up, and SingleFrameBinding passes null for
 * secondaryFrame and divider.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

abstract public class DrawerContentBaseBinding extends ViewDataBinding {

    public final View divider;

    public final FrameLayout primaryFrame;

    public final FrameLayout secondaryFrame;

    protected DrawerContentBaseBinding(Object bindingComponent, View root, int localFieldCount, android.widget.FrameLayout primaryFrame, android.widget.FrameLayout secondaryFrame, android.view.View divider) {
        super(bindingComponent, root, localFieldCount);
        this.primaryFrame = primaryFrame;
        this.secondaryFrame = secondaryFrame;
        this.divider = divider;
    }

}
