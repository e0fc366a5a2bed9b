/*
 * Binds a layout whose root RelativeLayout holds two frames and a shadow view, handing them to the
 * drawer content base as primaryFrame, secondaryFrame and divider. The layout has no variables and
 * no observed fields, so the dirty flag only records that an initial bind is due, and
 * executeBindings clears it.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.mdm.samsung.R;

public class ContentFrameBinding extends DrawerContentBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts mIncludes = null;
    private static final SparseIntArray mViewsWithIds;
    static {
        // Maps view ids to slots in the array that mapBindings fills; slots 1 to 3 here must match
        // the casts in the private constructor, and slot 0 is the root.
        mViewsWithIds = new SparseIntArray();
        mViewsWithIds.put(R.id.content_frame_right, 1);
        mViewsWithIds.put(R.id.content_frame, 2);
        mViewsWithIds.put(R.id.right_panel_shadow, 3);
    }
    // views
    private final RelativeLayout contentLayout;

    // State
    private long dirtyFlags = -1L;

    public ContentFrameBinding(DataBindingComponent bindingComponent, View root) {
        // Scans the inflated tree into four slots: the root plus the three id-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, mIncludes, mViewsWithIds));
    }

    private ContentFrameBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, since nothing is observed; content_frame (slot 2) becomes
        // primaryFrame, content_frame_right (slot 1) secondaryFrame and right_panel_shadow (slot
        // 3) divider.
        super(bindingComponent, root, 0
                , (FrameLayout) bindings[2]
                , (FrameLayout) bindings[1]
                , (View) bindings[3]
        );
        this.contentLayout = (RelativeLayout) bindings[0];
        // Clears the binding tag that mapBindings used to locate the root.
        this.contentLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns the single bit rather than OR-ing it; executeBindings clears it again
            // without touching any view.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldID, Object object, int fieldID) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
