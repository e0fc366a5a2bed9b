/*
 * Binds the badge list-item layout. mapBindings fills four slots: the root plus the icon, name and
 * badge views located by id. The constructor passes these to ListItemBinding in that class's
 * parameter order. No variables are bound, so a binding pass only clears the pending flag.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.mdm.samsung.R;

public class BadgeItemBinding extends ListItemBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    private static final SparseIntArray sViewsWithIds;
    
    private long mDirtyFlags;
    
    public BadgeItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // Four slots: slot 0 is the root, and slots 1 to 3 are assigned in the static block.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, BadgeItemBinding.sIncludes, BadgeItemBinding.sViewsWithIds));
    }
    
    private BadgeItemBinding(final DataBindingComponent bindingComponent, final View root, final Object[] array) {
        // Argument order differs from slot order. The badge_text view in slot 3 goes first, and
        // the root RelativeLayout in slot 0 goes third.
        super(bindingComponent, root, 0, (TextView)array[3], (ImageView)array[1], (RelativeLayout)array[0], (TextView)array[2]);
        this.mDirtyFlags = -1L;
        super.itemLayout.setTag((Object)null);
        this.setRootTag(root);
        this.invalidateAll();
    }
    
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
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
            // Bit 2 is the only flag this class sets outside the constructor, and any nonzero
            // value makes hasPendingBindings return true.
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.icon_image, 1);
        BadgeItemBinding.sViewsWithIds.put(R.id.name_text, 2);
        BadgeItemBinding.sViewsWithIds.put(R.id.badge_text, 3);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
