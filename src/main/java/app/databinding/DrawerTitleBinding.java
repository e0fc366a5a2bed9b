/*
 * Abstract binding type for the drawer title layout, exposing its container, badge, selectable
 * title, tab number, toolbar and title label as public final views that a concrete subclass
 * supplies through the constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.BadgeIcon;
import com.telravio.directcontrol.activity.view.SelectableTitle;
import com.telravio.directcontrol.activity.view.TabNumber;

abstract public class DrawerTitleBinding extends ViewDataBinding {

    public final LinearLayout container;

    public final BadgeIcon badgeIcon;

    public final SelectableTitle selectableTitle;

    public final TabNumber tabNumber;

    public final Toolbar toolbar;

    public final TextView titleLabel;

    /**
     * Stores each view exactly as given with no null checks, so a view passed as null stays null
     * for callers; localFieldCount goes straight to ViewDataBinding as the number of observed
     * fields.
     */
    protected DrawerTitleBinding(Object bindingComponent, View root, int localFieldCount, android.widget.LinearLayout container, com.telravio.directcontrol.activity.view.BadgeIcon badgeIcon, com.telravio.directcontrol.activity.view.SelectableTitle selectableTitle, com.telravio.directcontrol.activity.view.TabNumber tabNumber, androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView titleLabel) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.badgeIcon = badgeIcon;
        this.selectableTitle = selectableTitle;
        this.tabNumber = tabNumber;
        this.toolbar = toolbar;
        this.titleLabel = titleLabel;
    }

}
