/*
 * Declares the views and variables of the shared-permissions row binding. The row's views are
 * final fields. Four variables, the item, a show-details flag, a click handler and a name, are
 * stored by subclasses through the abstract setters. SecureItemDetailBindingImpl drives this
 * binding as an include: it sets the item and the name, sets show-details to false on each full
 * rebind, and hides the root when the item is null.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;

import credentials.CredentialViewModel;

public abstract class SharedPermissionsViewBinding extends ViewDataBinding {
    public final ImageButton moreButton;
    public final TextView permissionValue;
    public final TextView startTimeValue;
    public final TextView endTimeValue;
    public final TextView titleView;
    public final ConstraintLayout sharedPermissionsLayout;
    public final View separatorView;
    public final TextView startTimeTitle;
    public final TextView endTimeTitle;
    public final TextView nameText;
    public final ImageView userImage;
    /**
     * This stays null until setSharedPermissionsItem runs, and SecureItemDetailBindingImpl may
     * pass null here as well.
     */
    protected SharedPermissionsItem mSharedPermissionsItem;
    protected Boolean mShowDetails;
    protected CredentialViewModel mClickHandler;
    /**
     * SecureItemDetailBindingImpl sets this from its own sharedPermissionsName, which may be null.
     */
    protected String mSharedPermissionsName;

    protected SharedPermissionsViewBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageButton moreButton, TextView permissionValue, TextView startTimeValue, TextView endTimeValue, TextView titleView, ConstraintLayout sharedPermissionsLayout, View separatorView, TextView startTimeTitle, TextView endTimeTitle, TextView nameText, ImageView userImage) {
        super(_bindingComponent, _root, _localFieldCount);
        this.moreButton = moreButton;
        this.permissionValue = permissionValue;
        this.startTimeValue = startTimeValue;
        this.endTimeValue = endTimeValue;
        this.titleView = titleView;
        this.sharedPermissionsLayout = sharedPermissionsLayout;
        this.separatorView = separatorView;
        this.startTimeTitle = startTimeTitle;
        this.endTimeTitle = endTimeTitle;
        this.nameText = nameText;
        this.userImage = userImage;
    }

    public abstract void setSharedPermissionsItem(SharedPermissionsItem SharedPermissionsItem);

    public abstract void setShowDetails(Boolean ShowDetails);

    public abstract void setClickHandler(CredentialViewModel ClickHandler);

    public abstract void setSharedPermissionsName(String Name);
}
