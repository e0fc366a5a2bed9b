/*
 * Binds a tab toolbar layout whose toolbar, selectable title, bell badge and tab button are found
 * by id and passed to the DrawerTitleBinding constructor. Nothing is bound or observed, so
 * executeBindings only clears the dirty flag and onFieldChange always returns false.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.BadgeIcon;
import com.telravio.directcontrol.activity.view.SelectableTitle;
import com.telravio.directcontrol.activity.view.TabNumber;
import com.telravio.mdm.samsung.R;

public class ToolbarTabBinding extends DrawerTitleBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Ids take slots 1 to 4; slot 0 is the root LinearLayout.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolBar, 1);
        viewsWithIds.put(R.id.main_selectable_title, 2);
        viewsWithIds.put(R.id.bell_badge, 3);
        viewsWithIds.put(R.id.tab_button, 4);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout;

    public ToolbarTabBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: the root plus the four ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }
    private ToolbarTabBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The first and last arguments are null where RightToolbarBinding passes a LinearLayout
        // and a TextView, since this layout maps no ids for them; any base-class use of those two
        // arguments gets null from this binding.
        super(bindingComponent, root, 0
            , null
            , (BadgeIcon) bindings[3]
            , (SelectableTitle) bindings[2]
            , (TabNumber) bindings[4]
            , (Toolbar) bindings[1]
            , null
            );
        this.rootLayout = (LinearLayout) bindings[0];
        // Once mapping has filled slot 0, the root's binding tag is no longer needed and is
        // cleared.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1, full rebind, is the only flag, and it replaces the all-ones starting value.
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
        // No local fields are registered, so there is nothing to react to.
        return false;
    }


    @Override
    protected void executeBindings() {
        // A pass has nothing to bind and only clears the flag, which ends hasPendingBindings' true
        // result.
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
