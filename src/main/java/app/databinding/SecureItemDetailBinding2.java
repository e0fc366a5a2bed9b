/*
 * Holds every view field that either secure item detail layout may have, plus the four variables
 * the setters store, so both implementations share one type. The two subclasses fill different
 * subsets of the fields. SecureItemDetailAltBindingImpl supplies the inline views and the custom
 * fields include, but passes null for sharedPermissionsInclude. SecureItemDetailBindingImpl
 * supplies only the two includes and passes null for every other view field. Code holding this
 * type has to know which subclass it has before it uses a view field.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;

public abstract class SecureItemDetailBinding2 extends ViewDataBinding {
    public final CustomFieldsViewBinding customFieldsInclude;
    public final TextView endTimeValue;
    public final TextView endTimeTitle;
    public final Guideline guidelineOne;
    public final Guideline guidelineTwo;
    public final TextView moreDetailsView;
    public final TextView permissionValue;
    public final TextView passwordPermissionTitle;
    public final View separatorOne;
    public final View separatorTwo;
    public final ConstraintLayout detailsLayout;
    public final View shareSeparator;
    /**
     * This is null in SecureItemDetailAltBindingImpl, which lays the shared-permissions views out
     * inline; only SecureItemDetailBindingImpl provides it.
     */
    public final SharedPermissionsViewBinding sharedPermissionsInclude;
    public final TextView startTimeValue;
    public final TextView startTimeTitle;
    public final ImageView userImage;
    public final TextView nameText;
    protected SharedPermissionsItem mSharedPermissionsItem;
    protected CustomFieldsItem mCustomFieldsItem;
    /**
     * Both subclasses pass this down as the custom fields include's show-value flag.
     */
    protected Boolean mShowDetails;
    /**
     * Both subclasses store this name, but only SecureItemDetailBindingImpl marks a rebind for it
     * and passes it to its shared-permissions include.
     */
    protected String mSharedPermissionsName;

    protected SecureItemDetailBinding2(Object _bindingComponent, View _root, int _localFieldCount, CustomFieldsViewBinding customFieldsInclude, TextView endTimeValue, TextView endTimeTitle, Guideline guidelineOne, Guideline guidelineTwo, TextView moreDetailsView, TextView permissionValue, TextView passwordPermissionTitle, View separatorOne, View separatorTwo, ConstraintLayout detailsLayout, View shareSeparator, SharedPermissionsViewBinding sharedPermissionsInclude, TextView startTimeValue, TextView startTimeTitle, ImageView userImage, TextView nameText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.customFieldsInclude = customFieldsInclude;
        this.endTimeValue = endTimeValue;
        this.endTimeTitle = endTimeTitle;
        this.guidelineOne = guidelineOne;
        this.guidelineTwo = guidelineTwo;
        this.moreDetailsView = moreDetailsView;
        this.permissionValue = permissionValue;
        this.passwordPermissionTitle = passwordPermissionTitle;
        this.separatorOne = separatorOne;
        this.separatorTwo = separatorTwo;
        this.detailsLayout = detailsLayout;
        this.shareSeparator = shareSeparator;
        this.sharedPermissionsInclude = sharedPermissionsInclude;
        this.startTimeValue = startTimeValue;
        this.startTimeTitle = startTimeTitle;
        this.userImage = userImage;
        this.nameText = nameText;
    }

    public abstract void setSharedPermissionsItem(SharedPermissionsItem SharedPermissionsItem);

    public abstract void setCustomFieldsItem(CustomFieldsItem CustomFieldsItem);

    public abstract void setShowDetails(Boolean ShowDetails);

    public abstract void setSharedPermissionsName(String OnShare);
}
