/*
 * Connects the authenticator layout to the fields of AuthenticatorBinding. The public constructor
 * has ViewDataBinding.mapBindings collect the views into twelve slots, and the private constructor
 * casts each slot into its base-class parameter. The layout declares no variables or observed
 * values, so executeBindings only clears the dirty flag and onFieldChange always returns false.
 * invalidateAll and hasPendingBindings still run the usual rebind cycle.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.telravio.mdm.samsung.R;

public class AuthenticatorOtpBinding extends AuthenticatorBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array; slot 0 is not listed because it
        // holds the root layout.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.authenticator_toggle_layout, 1);
        viewsWithIds.put(R.id.key_image, 2);
        viewsWithIds.put(R.id.toggle_arrow_image, 3);
        viewsWithIds.put(R.id.authenticator_text_view, 4);
        viewsWithIds.put(R.id.authenticator_loading, 5);
        viewsWithIds.put(R.id.authenticator_status, 6);
        viewsWithIds.put(R.id.authenticator_text, 7);
        viewsWithIds.put(R.id.btnSubmitAuthOtp, 8);
        viewsWithIds.put(R.id.authenticatior_status_layout, 9);
        viewsWithIds.put(R.id.more_info_button, 10);
        viewsWithIds.put(R.id.authenticator_time_text, 11);
    }

    public AuthenticatorOtpBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the slot count, the root at 0 plus ids 1 to 11 above; a new id needs its own slot
        // and a larger count.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewsWithIds));
    }
    private AuthenticatorOtpBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[9]
            , (LinearLayout) bindings[0]
            , (ProgressBar) bindings[5]
            , (TextView) bindings[6]
            , (TextView) bindings[7]
            , (LinearLayout) bindings[4]
            , (TextView) bindings[11]
            , (RelativeLayout) bindings[1]
            , (TextView) bindings[8]
            , (ImageView) bindings[2]
            , (ImageView) bindings[10]
            , (ImageView) bindings[3]
            );
        // Clears the binding tag on the root layout once its slot has been filled.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks a full rebind, so hasPendingBindings reports true until the first executeBindings
        // runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1, full rebind, is the only flag; assigning instead of OR-ing also replaces
                // the all-ones starting value.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): full rebind
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
