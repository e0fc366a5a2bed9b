/*
 * Binds the loading layout through a three-slot array, with the root in slot 0, the progress bar
 * in 1 and the text in 2, and the constructor casts each into the parent's fields. With no
 * observed data, the dirty flag only marks a pending pass, which executeBindings clears.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.telravio.mdm.samsung.R;

public class LoadingBindingImpl extends LoadingBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts with every bit set. The constructor's invalidateAll narrows it to 0x1, and
     * hasPendingBindings stays true until the next executeBindings zeroes it.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.progressbar, 1);
        sViewsWithIds.put(R.id.loadingText, 2);
    }

    public LoadingBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private LoadingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (RelativeLayout) bindings[0]
                , (TextView) bindings[2]
                , (ProgressBar) bindings[1]
                );
        // rootLayout is the inherited field just filled from slot 0, so this clears the root's tag
        // before setRootTag replaces it with this binding.
        this.rootLayout.setTag(null);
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
