/*
 * Exposes the views of a list item as final fields set once in the constructor: a title, a
 * subtitle, an icon and the containing RelativeLayout. It declares no variables or setters, so a
 * subclass only has to supply these views.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemBinding extends ViewDataBinding {

    public final TextView titleView;
    public final ImageView iconView;
    public final RelativeLayout itemLayout;
    public final TextView subtitleView;

    protected ListItemBinding(Object bindingComponent, View root, int localFieldCount, TextView titleView, ImageView iconView, RelativeLayout itemLayout, TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.titleView = titleView;
        this.iconView = iconView;
        this.itemLayout = itemLayout;
        this.subtitleView = subtitleView;
    }
}
