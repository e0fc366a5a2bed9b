/*
 * Binds the barcode scanner layout, which includes the loading_progressbar layout as a nested
 * LoadingBinding. The included binding is tied to this one through setContainedBinding, observed
 * as local field 0, invalidated along with it and executed inside its executeBindings. A single
 * pass here therefore also brings the loading layout up to date.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.telravio.mdm.samsung.R;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

public class BarcodeScannerImplBinding extends BarcodeScannerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Three slots in all: the include sits inside slot 0, the root, and its binding fills slot
        // 1 under the loading_progressbar layout.
        includes = new ViewDataBinding.IncludedLayouts(3);
        includes.setIncludes(0
            , new String[] {"loading_progressbar"}
            , new int[] {1}
            , new int[] {R.layout.loading_progressbar});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.barcode_scanner, 2);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;

    public BarcodeScannerImplBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }
    private BarcodeScannerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves the slot through which changes in loadingInclude reach
        // onFieldChange.
        super(bindingComponent, root, 1
            , (CompoundBarcodeView) bindings[2]
            , (LoadingBinding) bindings[1]
            );
        // Registers this binding as the container of loadingInclude, so rebind requests from the
        // include are routed through this binding.
        setContainedBinding(loadingInclude);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-rebind bit; 0x1 is set only when the include reports a change.
                dirtyFlags = 0x2L;
        }
        loadingInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included layout also counts, even when this binding's own flags are
        // clear.
        if (loadingInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLoadingInclude((LoadingBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoadingInclude(LoadingBinding LoadingInclude, int fieldId) {
        // Field id 0 is the whole-object change id; any other id is ignored and returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
        // Runs the include's pending bindings now, in this same pass, instead of on its own
        // schedule.
        executeBindingsOn(loadingInclude);
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loadingInclude
        flag 1 (0x2L): full rebind
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
