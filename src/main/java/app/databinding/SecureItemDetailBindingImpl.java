/*
 * Binds the secure item detail layout built from two included layouts, a custom fields row and a
 * shared-permissions row; it has no views of its own beyond the root. Each setter stores a
 * variable, sets a pendingFlags bit and requests a rebind. executeBindings turns the bits into
 * visibility changes and setter calls on the includes, then runs both includes' pending bindings
 * so they draw in the same pass. Each include is hidden with GONE when its item is null.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;
import com.telravio.mdm.samsung.R;

public class SecureItemDetailBindingImpl extends SecureItemDetailBinding2 {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are three slots: the root at 0 and the two includes at 1 and 2, both inside the
        // root. No views have ids, so sViewsWithIds is null.
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(
            0,
            new String[]{"customfieldsviewcommon", "secureitemsharedwithcommonview"},
            new int[]{1, 2},
            new int[]{R.layout.customfieldsviewcommon, R.layout.secureitemsharedwithcommonview});
        sViewsWithIds = null;
    }

    private final ConstraintLayout rootLayout;
    // bits: 1 shared include, 2 custom fields include, 4 sharedPermissionsItem, 8 customFieldsItem,
    // 16 showDetails, 32 sharedPermissionsName, 64 full rebind
    private long pendingFlags;

    public SecureItemDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private SecureItemDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Every plain view field of the base class is null in this layout; only
        // customFieldsInclude and sharedPermissionsInclude are set.
        super(bindingComponent, root, 2
            , (CustomFieldsViewBinding) bindings[1], (android.widget.TextView) null
            , (android.widget.TextView) null, (androidx.constraintlayout.widget.Guideline) null
            , (androidx.constraintlayout.widget.Guideline) null, (android.widget.TextView) null
            , (android.widget.TextView) null, (android.widget.TextView) null, (android.view.View) null
            , (android.view.View) null, (androidx.constraintlayout.widget.ConstraintLayout) null
            , (android.view.View) null, (SharedPermissionsViewBinding) bindings[2]
            , (android.widget.TextView) null, (android.widget.TextView) null, (android.widget.ImageView) null
            , (android.widget.TextView) null);
        this.pendingFlags = -1L;
        setContainedBinding(customFieldsInclude);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        // Both includes are registered as contained, so their rebind requests go through this
        // binding.
        setContainedBinding(sharedPermissionsInclude);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            pendingFlags = 64;
        }
        // Both includes are invalidated, so a full rebind also redraws them completely.
        customFieldsInclude.invalidateAll();
        sharedPermissionsInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        // The includes are checked after this binding's own flags, and either one having pending
        // work makes the whole binding pending.
        if (customFieldsInclude.hasPendingBindings()) {
            return true;
        }
        if (sharedPermissionsInclude.hasPendingBindings()) {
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
        // Only variableDown 0 is handled, and it sets bit 1; any other value returns false.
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
            pendingFlags |= 16;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setSharedPermissionsName(String OnShare) {
        mSharedPermissionsName = OnShare;
        synchronized (this) {
            // Example: setSharedPermissionsName alone gives flags 32, which passes only the mask
            // 96, so only the shared include's name is updated.
            pendingFlags |= 32;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags = 0;
        int sharedPermissionsItemShow = 0;
        int customFieldsItemShow = 0;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a setter that runs during binding
            // leaves a fresh bit instead of being lost.
            flags = pendingFlags;
            pendingFlags = 0;
        }
        SharedPermissionsItem sharedPermissionsItem = mSharedPermissionsItem;
        CustomFieldsItem customFieldsItem = mCustomFieldsItem;
        Boolean showDetails = mShowDetails;
        String onShare = mSharedPermissionsName;

        // Mask 68 is bit 4 or the full-rebind bit 64, mask 72 is bit 8 or 64, and mask 80 is bit
        // 16 or 64, so each include setter runs when its variable changed or on a full rebind.
        if ((flags & 68) != 0) {
            boolean hasSharedPermissionsItem = sharedPermissionsItem != null;
            if ((flags & 68) != 0) {
                if (hasSharedPermissionsItem) {
                    flags |= 256;
                } else {
                    flags |= 128;
                }
            }
            // Example: a null shared item gives GONE for the include's root, and the null item is
            // still passed to the include.
            sharedPermissionsItemShow = hasSharedPermissionsItem ? View.VISIBLE : View.GONE;
        }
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
            customFieldsInclude.setCustomFieldsItem(customFieldsItem);
        }
        if ((flags & 80) != 0) {
            // This binding's show-details flag goes only to the custom fields include, where it
            // becomes the show-value flag.
            customFieldsInclude.setShowValue(showDetails);
        }
        if ((flags & 68) != 0) {
            sharedPermissionsInclude.getRoot().setVisibility(sharedPermissionsItemShow);
            sharedPermissionsInclude.setSharedPermissionsItem(sharedPermissionsItem);
        }
        if ((flags & 64) != 0) {
            // On every full rebind, the shared include's own show-details flag is forced to false;
            // setShowDetails on this binding never reaches it.
            sharedPermissionsInclude.setShowDetails(Boolean.FALSE);
        }
        if ((flags & 96) != 0) {
            sharedPermissionsInclude.setSharedPermissionsName(onShare);
        }
        // These run after all of the include setters above, so each include binds with the
        // variables set in this pass; the custom fields row binds first.
        executeBindingsOn(customFieldsInclude);
        executeBindingsOn(sharedPermissionsInclude);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
