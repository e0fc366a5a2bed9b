/*
 * Binds one shared-permission row. Four setters store the item, a details flag, a display name and
 * a CredentialViewModel click handler, and each sets its own dirty bit and requests a rebind.
 * executeBindings writes only the views whose inputs changed: it formats the item's times, sets
 * the name texts and shows or hides the more button from the details flag. It attaches the two
 * click listeners only on a full rebind. Clicks return through IndexedClickListener into
 * onItemClick, which passes the current item to onShareRequested or onDeleteShare.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.bindings.ViewBindings;
import app.listener2.IndexedClickListener;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;
import com.telravio.mdm.samsung.R;
import credentials.CredentialViewModel;
import adapters.TextBindingAdapter;

public class SharedPermissionItemBinding extends SharedPermissionsViewBinding implements IndexedClickListener.IndexedClickCallback {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    /**
     * Both click callbacks are built once in the constructor and attached only during a full
     * rebind.
     */
    @NonNull
    private final View.OnClickListener mCallback6;
    
    @NonNull
    private final View.OnClickListener mCallback7;
    
    /**
     * Bits: 0x1 item, 0x2 click handler, 0x4 details flag, 0x8 name and 0x10 full rebind.
     */
    private long mDirtyFlags;
    
    /**
     * Slot 0 of the mapped array, which is the root view.
     */
    @NonNull
    private final RelativeLayout rootLayout;
    
    public SharedPermissionItemBinding(final DataBindingComponent dataBindingComponent, final View view) {
        // Twelve slots, of which id entries register only slots 7 to 11. mapBindings locates the
        // others, and their tags are cleared in the constructor.
        this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 12, SharedPermissionItemBinding.sIncludes, SharedPermissionItemBinding.sViewsWithIds));
    }
    
    private SharedPermissionItemBinding(final DataBindingComponent dataBindingComponent, final View view, final Object[] array) {
        super(dataBindingComponent, view, 0, (ImageButton)array[3], (TextView)array[6], (TextView)array[11], (TextView)array[4], (TextView)array[9], (ConstraintLayout)array[1], (View)array[8], (TextView)array[2], (TextView)array[5], (TextView)array[10], (ImageView)array[7]);
        this.mDirtyFlags = -1L;
        super.moreButton.setTag((Object)null);
        super.permissionValue.setTag((Object)null);
        (this.rootLayout = (RelativeLayout)array[0]).setTag((Object)null);
        super.endTimeValue.setTag((Object)null);
        super.sharedPermissionsLayout.setTag((Object)null);
        super.startTimeTitle.setTag((Object)null);
        super.endTimeTitle.setTag((Object)null);
        this.setRootTag(view);
        // The callback id selects the branch in onItemClick: 2 is the more button and
        // 1 is the row layout.
        this.mCallback6 = (View.OnClickListener)new IndexedClickListener(this, 2);
        this.mCallback7 = (View.OnClickListener)new IndexedClickListener(this, 1);
        // invalidateAll sets bit 0x10, so the first pass writes every view and attaches both
        // listeners.
        this.invalidateAll();
    }
    
    @Override
    public void setShowDetails(@Nullable final Boolean showDetails) {
        super.mShowDetails = showDetails;
        synchronized (this) {
            this.mDirtyFlags |= 0x4L;
        }
        this.notifyPropertyChanged(9);
        super.requestRebind();
    }
    
    @Override
    public void setClickHandler(@Nullable final CredentialViewModel clickHandler) {
        super.mClickHandler = clickHandler;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        // The handler bit changes no view. onItemClick reads mClickHandler at click time, so a new
        // handler takes effect on the next click.
        this.notifyPropertyChanged(12);
        super.requestRebind();
    }
    
    @Override
    public void setSharedPermissionsName(@Nullable final String sharedPermissionsName) {
        super.mSharedPermissionsName = sharedPermissionsName;
        synchronized (this) {
            this.mDirtyFlags |= 0x8L;
        }
        this.notifyPropertyChanged(21);
        super.requestRebind();
    }
    
    @Override
    public void setSharedPermissionsItem(@Nullable final SharedPermissionsItem sharedPermissionsItem) {
        super.mSharedPermissionsItem = sharedPermissionsItem;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        this.notifyPropertyChanged(25);
        super.requestRebind();
    }
    
    @Override
    public final void onItemClick(final int n, final View view) {
        switch (n) {
            case 1: {
                // A null handler drops the click, while the item is passed along even when it is
                // null.
                final CredentialViewModel clickHandler = super.mClickHandler;
                final SharedPermissionsItem sharedPermissionsItem = super.mSharedPermissionsItem;
                if (clickHandler != null) {
                    clickHandler.onShareRequested(sharedPermissionsItem);
                }
                break;
            }
            case 2: {
                final CredentialViewModel clickHandler2 = super.mClickHandler;
                final SharedPermissionsItem sharedPermissionsItem2 = super.mSharedPermissionsItem;
                if (clickHandler2 != null) {
                    clickHandler2.onDeleteShare(sharedPermissionsItem2);
                }
                break;
            }
        }
    }
    
    @Override
    protected void executeBindings() {
        long mDirtyFlags;
        synchronized (this) {
            // Taking and zeroing the bits under the lock lets a setter that runs mid-pass queue
            // another pass instead of being lost.
            mDirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final SharedPermissionsItem sharedPermissionsItem = super.mSharedPermissionsItem;
        final Boolean showDetails = super.mShowDetails;
        final String sharedPermissionsName = super.mSharedPermissionsName;
        String startTime;
        String endTime;
        String name;
        // Item values are read only when an item change or a full rebind is pending. Otherwise the
        // strings stay null and the text views below are left untouched, since they use the same
        // 0x11 mask.
        if ((mDirtyFlags & 0x11L) != 0x0L && sharedPermissionsItem != null) {
            startTime = sharedPermissionsItem.getStartTime();
            endTime = sharedPermissionsItem.getEndTime();
            name = sharedPermissionsItem.getName();
        }
        else {
            startTime = null;
            name = null;
            endTime = null;
        }
        int visibility = 0;
        if ((mDirtyFlags & 0x14L) != 0x0L) {
            // A null showDetails unboxes to false, so the more button is hidden (8) unless details
            // are explicitly true. For example, setShowDetails(true) gives 0 and shows it.
            final boolean detailsShown = ViewDataBinding.safeUnbox(showDetails);
            mDirtyFlags |= detailsShown ? 0x40L : 0x20L;
            if (!detailsShown) {
                visibility = 8;
            }
        }
        // 0x10 marks a full rebind, when the click listeners are attached
        if ((mDirtyFlags & 0x10L) != 0x0L) {
            super.moreButton.setOnClickListener(this.mCallback6);
            super.sharedPermissionsLayout.setOnClickListener(this.mCallback7);
        }
        if ((mDirtyFlags & 0x14L) != 0x0L) {
            super.moreButton.setVisibility(visibility);
        }
        if ((mDirtyFlags & 0x11L) != 0x0L) {
            // If the item is null on a full rebind, all three views receive null strings.
            ViewBindings.setFormattedText(super.permissionValue, endTime);
            TextBindingAdapter.setText(super.startTimeTitle, name);
            ViewBindings.setFormattedText(super.endTimeTitle, startTime);
        }
        if ((mDirtyFlags & 0x18L) != 0x0L) {
            // The display name refreshes on its own bit 0x8 or on a full rebind, independently of
            // the item.
            TextBindingAdapter.setText(super.endTimeValue, sharedPermissionsName);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Setting 0x10 alone covers every branch, because each mask tested in executeBindings
            // includes it.
            this.mDirtyFlags = 16L;
        }
        this.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.userImage, 7);
        SharedPermissionItemBinding.sViewsWithIds.put(R.id.share_seperator_view, 8);
        SharedPermissionItemBinding.sViewsWithIds.put(R.id.passwordPermissionTitle, 9);
        SharedPermissionItemBinding.sViewsWithIds.put(R.id.startTimeTitle, 10);
        SharedPermissionItemBinding.sViewsWithIds.put(R.id.endTimeTitle, 11);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
