/*
 * Concrete binding for a secured-item row. It turns a SecuredItemsInfo into card colour, icon,
 * texts and visibilities, and routes four click targets to a SecuredItemsListener. Setters store
 * the item or listener, set a dirty bit and request a rebind. executeBindings later snapshots and
 * clears the bits, updates views only for an item change or a full rebind, and attaches click
 * listeners only on a full rebind. Each click returns through an IndexedClickListener into
 * onItemClick, which reads the current item and listener at click time, so replacing either needs
 * no new listener objects.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.adapter.SecuredItemsListener;
import app.bindings.ViewBindings;
import app.listener2.IndexedClickListener;
import com.telravio.android.rest.data.SecuredItemsInfo;
import com.telravio.mdm.samsung.R;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.card.MaterialCardView;
import adapters.TextBindingAdapter;

public class SecuredItemBindingImpl extends SecuredItemBinding implements IndexedClickListener.IndexedClickCallback {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    /**
     * Each callback is created once in the constructor and wraps this binding plus the id that
     * onItemClick switches on.
     */
    @NonNull
    private final View.OnClickListener mCallback10;
    
    @NonNull
    private final View.OnClickListener mCallback11;
    
    @NonNull
    private final View.OnClickListener mCallback12;
    
    @NonNull
    private final View.OnClickListener mCallback13;
    
    /**
     * Bits: 0x1 means the item changed, 0x2 the listener changed, and 0x4 a full rebind is
     * pending.
     */
    private long mDirtyFlags;
    
    @NonNull
    private final ConstraintLayout mboundView0;
    
    /**
     * The MaterialCardView from slot 3, which serves as the delete click target.
     */
    @NonNull
    private final MaterialCardView mboundView1;
    
    public SecuredItemBindingImpl(final DataBindingComponent dataBindingComponent, final View view) {
        // Thirteen slots, of which only slots 10 to 12 are registered by id in the static block.
        // mapBindings locates the rest without an id entry, and the constructor clears their tags
        // afterwards.
        this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 13, SecuredItemBindingImpl.sIncludes, SecuredItemBindingImpl.sViewsWithIds));
    }
    
    private SecuredItemBindingImpl(final DataBindingComponent dataBindingComponent, final View view, final Object[] array) {
        // Slot 1 becomes ownerCard, while slot 3 is kept here as mboundView1. Both are
        // MaterialCardViews, so swapping them would still compile but would move the delete
        // target.
        super(dataBindingComponent, view, 0, (CardView)array[4], (Guideline)array[12], (TextView)array[8], (ImageView)array[5], (TextView)array[7], (MaterialCardView)array[1], (LinearLayoutCompat)array[11], (ImageButton)array[6], (RelativeLayout)array[2], (SwipeLayout)array[10], (TextView)array[9]);
        this.mDirtyFlags = -1L;
        super.cardView.setTag((Object)null);
        super.descriptionText.setTag((Object)null);
        super.iconImage.setTag((Object)null);
        super.nameText.setTag((Object)null);
        super.ownerCard.setTag((Object)null);
        this.mboundView0 = (ConstraintLayout)array[0];
        this.mboundView0.setTag((Object)null);
        this.mboundView1 = (MaterialCardView)array[3];
        this.mboundView1.setTag((Object)null);
        super.moreButton.setTag((Object)null);
        super.approveLayout.setTag((Object)null);
        super.seeAllText.setTag((Object)null);
        this.setRootTag(view);
        // Ids pick the branch in onItemClick: 1 approveLayout selects, 2 mboundView1
        // deletes, 3 moreButton opens the menu, and 4 seeAllText edits.
        this.mCallback12 = (View.OnClickListener)new IndexedClickListener(this, 4);
        this.mCallback10 = (View.OnClickListener)new IndexedClickListener(this, 1);
        this.mCallback11 = (View.OnClickListener)new IndexedClickListener(this, 2);
        this.mCallback13 = (View.OnClickListener)new IndexedClickListener(this, 3);
        // Runs after all four callbacks exist, so the first pass, which is a full rebind, has them
        // ready to attach.
        this.invalidateAll();
    }
    
    @Override
    public void setItem(@Nullable final SecuredItemsInfo item) {
        super.item = item;
        synchronized (this) {
            this.mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this property before scheduling the rebind. The item bit makes the
        // next pass refresh every item-derived view.
        this.notifyPropertyChanged(11);
        super.requestRebind();
    }
    
    @Override
    public void setListener(@Nullable final SecuredItemsListener listener) {
        super.listener = listener;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        // No view is derived from the listener, so this bit alone leaves the views unchanged.
        // Clicks still use the new listener because onItemClick reads it at click time.
        this.notifyPropertyChanged(12);
        super.requestRebind();
    }
    
    @Override
    public final void onItemClick(final int n, final View view) {
        switch (n) {
            case 1: {
                // Item and listener are read into locals once per click. A null listener drops the
                // click, while a null item is passed through as is.
                final SecuredItemsInfo item = super.item;
                final SecuredItemsListener listener = super.listener;
                if (listener != null) {
                    listener.onItemSelected(item);
                }
                break;
            }
            case 2: {
                final SecuredItemsInfo item2 = super.item;
                final SecuredItemsListener listener2 = super.listener;
                if (listener2 != null) {
                    listener2.onItemDelete(item2);
                }
                break;
            }
            case 3: {
                final SecuredItemsInfo item3 = super.item;
                final SecuredItemsListener listener3 = super.listener;
                if (listener3 != null) {
                    // Only the menu branch forwards the clicked view along with the item.
                    listener3.onItemMenuClick(view, item3);
                }
                break;
            }
            case 4: {
                final SecuredItemsInfo item4 = super.item;
                final SecuredItemsListener listener4 = super.listener;
                if (listener4 != null) {
                    listener4.onItemEdit(item4);
                }
                break;
            }
        }
    }
    
    @Override
    protected void executeBindings() {
        long mDirtyFlags;
        synchronized (this) {
            // Copying and clearing the bits under the lock means a setter that runs during this
            // pass sets fresh bits and gets its own pass instead of being lost.
            mDirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final SecuredItemsInfo item = super.item;
        // These defaults apply when the item is null: null texts and URL, and seeAllElement false.
        // The see-all text is then gone (8), while the owner card and approve layout stay visible
        // (0).
        String imageUrl = null;
        Boolean sharedWithMe = null;
        String description = null;
        String securedItemType = null;
        String name = null;
        int ownerCardVisibility = 0;
        int approveVisibility = 0;
        int seeAllVisibility = 0;
        // 0x1 is the item, 0x4 a full rebind
        if ((mDirtyFlags & 0x5L) != 0x0L) {
            boolean seeAllElement = false;
            if (item != null) {
                imageUrl = item.getImageUrl();
                seeAllElement = item.isSeeAllElement();
                sharedWithMe = item.getSharedWithMe();
                description = item.getDescription();
                securedItemType = item.getSecuredItemType();
                name = item.getName();
            }
            // For example, an item whose isSeeAllElement is true shows the see-all text (0) and
            // hides the owner card (8).
            if (seeAllElement) {
                mDirtyFlags |= 0x10L | 0x100L;
            }
            else {
                mDirtyFlags |= 0x8L | 0x80L;
            }
            seeAllVisibility = seeAllElement ? 0 : 8;
            ownerCardVisibility = seeAllElement ? 8 : 0;
            // safeUnbox turns a null sharedWithMe into false, so an item without a sharing value
            // keeps the approve layout visible; only true hides it (8).
            final boolean g = ViewDataBinding.safeUnbox(sharedWithMe);
            mDirtyFlags |= g ? 64L : 32L;
            if (g) {
                approveVisibility = 8;
            }
        }
        if ((mDirtyFlags & 0x5L) != 0x0L) {
            ViewBindings.setCardColorByType(super.cardView, securedItemType, imageUrl);
            TextBindingAdapter.setText(super.descriptionText, description);
            // The tag is updated to the new URL before setItemImage is called, and this order is
            // kept.
            super.iconImage.setTag((Object)imageUrl);
            ViewBindings.setItemImage(super.iconImage, imageUrl, securedItemType);
            TextBindingAdapter.setText(super.nameText, name);
            super.ownerCard.setVisibility(ownerCardVisibility);
            super.approveLayout.setVisibility(approveVisibility);
            super.seeAllText.setVisibility(seeAllVisibility);
        }
        // Listeners are attached only on a full rebind, which invalidateAll requests. Because the
        // callbacks are final and read state at click time, an item change needs no reattachment.
        if ((mDirtyFlags & 0x4L) != 0x0L) {
            this.mboundView1.setOnClickListener(this.mCallback11);
            super.moreButton.setOnClickListener(this.mCallback13);
            super.approveLayout.setOnClickListener(this.mCallback10);
            super.seeAllText.setOnClickListener(this.mCallback12);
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
            // Replaces the bits rather than ORing them in: 0x4 alone already covers every view,
            // because each mask tested in executeBindings includes it.
            this.mDirtyFlags = 4L;
        }
        this.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        // Nothing observable is registered, so a field change never marks this binding dirty.
        return false;
    }
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.alrovanSwipe, 10);
        // Slots 10 to 12 are the swipe container, action layout and guideline, none of which gets
        // its tag cleared in the constructor.
        SecuredItemBindingImpl.sViewsWithIds.put(R.id.secure_action_layout, 11);
        SecuredItemBindingImpl.sViewsWithIds.put(R.id.guidLine, 12);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
