/*
 * Binds a toolbar layout whose six views are found by id and passed to the DrawerTitleBinding
 * constructor: the extra toolbar, bell badge, tab button, right toolbar text, toolbar and
 * selectable title. No variables or observed values exist, so executeBindings only clears the
 * dirty flag, while invalidateAll and hasPendingBindings keep the rebind cycle consistent.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.BadgeIcon;
import com.telravio.directcontrol.activity.view.SelectableTitle;
import com.telravio.directcontrol.activity.view.TabNumber;
import com.telravio.mdm.samsung.R;

public class RightToolbarBinding extends DrawerTitleBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Ids take slots 1 to 6; slot 0 is the root RelativeLayout.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.additional_right_toolbar, 1);
        viewsWithIds.put(R.id.bell_badge, 2);
        viewsWithIds.put(R.id.tab_button, 3);
        viewsWithIds.put(R.id.toolbar_right, 4);
        viewsWithIds.put(R.id.toolBar, 5);
        viewsWithIds.put(R.id.main_selectable_title, 6);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;

    public RightToolbarBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: the root plus the six ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    private RightToolbarBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the base constructor, not slot order: slot 6 comes third and slot
        // 4 comes last.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[1]
            , (BadgeIcon) bindings[2]
            , (SelectableTitle) bindings[6]
            , (TabNumber) bindings[3]
            , (Toolbar) bindings[5]
            , (TextView) bindings[4]
            );
        this.rootLayout = (RelativeLayout) bindings[0];
        // Clears the root's binding tag once its slot has been filled.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Schedules the first pass, so hasPendingBindings is true until it runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1, full rebind, is the only flag; it replaces the all-ones starting value.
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
        // No local fields are registered, so no change ever arrives to handle.
        return false;
    }


    @Override
    protected void executeBindings() {
        // With nothing to bind, a pass only clears the flag, which stops hasPendingBindings from
        // returning true.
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
