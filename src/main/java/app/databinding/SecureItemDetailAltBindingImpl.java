/*
 * Binds a secure item detail layout whose sharing details are laid out inline. Only the custom
 * fields layout is included, and sharedPermissionsInclude is passed as null. Each setter stores a
 * variable, marks a pendingFlags bit and requests a rebind. executeBindings fills and shows the
 * permission, name and time views from the shared-permissions item, hides the custom fields
 * include when there is no item, and passes the item and show-details flag down to the include. It
 * then runs the include's own pending bindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;
import com.telravio.mdm.samsung.R;

import adapters.TextBindingAdapter;
import app.bindings.ViewBindings;

public class SecureItemDetailAltBindingImpl extends SecureItemDetailBinding2 {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are 17 slots: the root at 0, views found by binding tag at 1 to 5, the custom
        // fields include at 6, and the views with ids at 7 to 16. The include sits inside the root
        // at slot 0.
        sIncludes = new ViewDataBinding.IncludedLayouts(17);
        sIncludes.setIncludes(
            0,
            new String[]{"customfieldsviewcommon"},
            new int[]{6},
            new int[]{R.layout.customfieldsviewcommon});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.userImage, 7);
        sViewsWithIds.put(R.id.moreDetails, 8);
        sViewsWithIds.put(R.id.share_seperator_view, 9);
        sViewsWithIds.put(R.id.guidLineOne, 10);
        sViewsWithIds.put(R.id.guidLineTwo, 11);
        sViewsWithIds.put(R.id.passwordPermissionTitle, 12);
        sViewsWithIds.put(R.id.seperator_view_one, 13);
        sViewsWithIds.put(R.id.seperator_view_two, 14);
        sViewsWithIds.put(R.id.startTimeTitle, 15);
        sViewsWithIds.put(R.id.endTimeTitle, 16);
    }

    private final ConstraintLayout rootLayout;
    // bits: 1 shared include, 2 custom fields include, 4 sharedPermissionsItem, 8 customFieldsItem,
    // 16 showDetails, 64 full rebind
    private long pendingFlags;

    public SecureItemDetailAltBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }

    private SecureItemDetailAltBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 2 gives two observed fields, matching led 0 (the shared include)
        // and led 1 (the custom fields include) in onFieldChange.
        super(bindingComponent, root, 2
            , (CustomFieldsViewBinding) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[16]
            , (Guideline) bindings[10]
            , (Guideline) bindings[11]
            , (TextView) bindings[8]
            , (TextView) bindings[3]
            , (TextView) bindings[12]
            , (View) bindings[13], (View) bindings[14]
            , (ConstraintLayout) bindings[1]
            , (View) bindings[9], (SharedPermissionsViewBinding) null
            , (TextView) bindings[4], (TextView) bindings[15]
            , (ImageView) bindings[7], (TextView) bindings[2]);
        this.pendingFlags = -1L;
        // setContainedBinding makes this binding the include's container, so the include's rebind
        // requests go through this binding rather than running on their own.
        setContainedBinding(customFieldsInclude);
        this.endTimeValue.setTag(null);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        this.permissionValue.setTag(null);
        this.detailsLayout.setTag(null);
        this.startTimeValue.setTag(null);
        this.nameText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            pendingFlags = 64;
        }
        // The include is invalidated too, so a full rebind also redraws every view of the custom
        // fields row.
        customFieldsInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        // Pending work in the include counts as pending here, because executeBindings runs it
        // through executeBindingsOn.
        if (customFieldsInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int led, Object variableId, int variableDown) {
        switch (led) {
            case 0: {
                return onChangeSharedPermissionsInclude((SharedPermissionsViewBinding) variableId, variableDown);
            }
            case 1: {
                return onChangeCustomFieldsInclude((CustomFieldsViewBinding) variableId, variableDown);
            }
        }
        return false;
    }

    private boolean onChangeSharedPermissionsInclude(SharedPermissionsViewBinding sharedPermissionsInclude, int variableDown) {
        // variableDown 0 sets bit 1 and returns true; any other value is not handled and returns
        // false.
        if (variableDown == 0) {
            synchronized (this) {
                pendingFlags |= 1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeCustomFieldsInclude(CustomFieldsViewBinding customFieldsInclude, int variableDown) {
        if (variableDown == 0) {
            synchronized (this) {
                pendingFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setSharedPermissionsItem(SharedPermissionsItem SharedPermissionsItem) {
        mSharedPermissionsItem = SharedPermissionsItem;
        synchronized (this) {
            pendingFlags |= 4;
        }
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    public void setCustomFieldsItem(CustomFieldsItem CustomFieldsItem) {
        mCustomFieldsItem = CustomFieldsItem;
        synchronized (this) {
            pendingFlags |= 8;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setShowDetails(Boolean ShowDetails) {
        mShowDetails = ShowDetails;
        synchronized (this) {
            // Example: flags 16 passes only the mask 80, so only the include's show-value flag is
            // updated.
            pendingFlags |= 16;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    // This layout does not bind the name, so it is only stored.
    @Override
    public void setSharedPermissionsName(String OnShare) {
        this.mSharedPermissionsName = OnShare;
    }

    @Override
    protected void executeBindings() {
        long flags = 0;
        String sharedPermissionsItemName = null;
        String sharedPermissionsItemPermission = null;
        String sharedPermissionsItemStartTime = null;
        String sharedPermissionsItemEndTime = null;
        int sharedPermissionsItemShow = 0;
        int customFieldsItemShow = 0;
        // The flags are read and cleared under the same lock as the setters, so a change made
        // during binding keeps its bit for the next pass.
        synchronized (this) {
            flags = pendingFlags;
            pendingFlags = 0;
        }
        SharedPermissionsItem sharedPermissionsItem = mSharedPermissionsItem;
        CustomFieldsItem customFieldsItem = mCustomFieldsItem;
        Boolean showDetails = mShowDetails;

        // Mask 68 is bit 4 or the full-rebind bit 64. A null shared-permissions item leaves all
        // four strings null and hides detailsLayout with GONE.
        if ((flags & 68) != 0) {
            boolean hasSharedPermissionsItem = sharedPermissionsItem != null;
            if ((flags & 68) != 0) {
                if (hasSharedPermissionsItem) {
                    flags |= 256;
                } else {
                    flags |= 128;
                }
            }
            if (sharedPermissionsItem != null) {
                sharedPermissionsItemPermission = sharedPermissionsItem.getPermission();
                sharedPermissionsItemStartTime = sharedPermissionsItem.getStartTime();
                sharedPermissionsItemEndTime = sharedPermissionsItem.getEndTime();
                sharedPermissionsItemName = sharedPermissionsItem.getName();
            }
            sharedPermissionsItemShow = hasSharedPermissionsItem ? View.VISIBLE : View.GONE;
        }
        // Mask 72 is bit 8 or 64; a null custom fields item hides the include's root with GONE.
        if ((flags & 72) != 0) {
            boolean hasCustomFieldsItem = customFieldsItem != null;
            if ((flags & 72) != 0) {
                if (hasCustomFieldsItem) {
                    flags |= 1024;
                } else {
                    flags |= 512;
                }
            }
            customFieldsItemShow = hasCustomFieldsItem ? View.VISIBLE : View.GONE;
        }
        if ((flags & 72) != 0) {
            customFieldsInclude.getRoot().setVisibility(customFieldsItemShow);
            // Setting the include's item only marks it dirty; the include draws it when
            // executeBindingsOn runs at the end of this method.
            customFieldsInclude.setCustomFieldsItem(customFieldsItem);
        }
        if ((flags & 80) != 0) {
            customFieldsInclude.setShowValue(showDetails);
        }
        if ((flags & 68) != 0) {
            // The start and end times go through ViewBindings.setFormattedText, while the
            // permission and the name go through TextBindingAdapter.setText.
            ViewBindings.setFormattedText(endTimeValue, sharedPermissionsItemEndTime);
            TextBindingAdapter.setText(permissionValue, sharedPermissionsItemPermission);
            detailsLayout.setVisibility(sharedPermissionsItemShow);
            ViewBindings.setFormattedText(startTimeValue, sharedPermissionsItemStartTime);
            TextBindingAdapter.setText(nameText, sharedPermissionsItemName);
        }
        // Runs the include's pending bindings in this same pass, after all of its variables above
        // have been set, so both parts update together.
        executeBindingsOn(customFieldsInclude);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
