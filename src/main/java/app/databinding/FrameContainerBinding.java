/*
 * Binds a layout whose root frame holds one inner frame container. mapBindings fills a two-slot
 * array; the inner frame in slot 1 goes to FrameLayoutBinding's constructor, and the root in slot
 * 0 is kept here. Nothing is observed or bound from data, so the flag is pending after
 * invalidateAll and clear after executeBindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;

import com.telravio.mdm.samsung.R;

public class FrameContainerBinding extends FrameLayoutBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final FrameLayout frameContainer;
    private long mDirtyFlags = -1L;

    static {
        // flContainer is the only view located by id; the root is read from slot 0 without an id
        // entry.
        sViewsWithIds.put(R.id.flContainer, 1);
    }

    public FrameContainerBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FrameContainerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (FrameLayout) bindings[1]
                );
        this.frameContainer = (FrameLayout) bindings[0];
        // Clears the tag the root carried after inflation, before setRootTag stores this binding
        // on the view.
        this.frameContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
