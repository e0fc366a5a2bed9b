/*
 * Binds the drawer layout and the two layouts included inside its main container. The static
 * tables make mapBindings build a twelve-slot array: slot 0 is the root, slot 1 the container,
 * slots 2 and 3 the included bindings, and slots 4 to 11 views found by id. Pending state,
 * invalidation and execution all cascade to both child bindings, so the drawer counts as up to
 * date only when both children are too.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.telravio.directcontrol.activity.view.NonScrollableListView;
import com.telravio.mdm.samsung.R;

public class DrawerContentBindingImpl extends DrawerContentBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout mainContainer;
    private final AuthenticatorBinding authenticatorLayout;
    private final UserInfoBinding userInfo;
    private long mDirtyFlags = -1L;

    static {
        // Slot 1 holds the includes: user_info goes to slot 2 and authenticator_layout to slot 3,
        // with their layout resources in the same order, so the three arrays must stay aligned.
        sIncludes = new IncludedLayouts(12);
        sIncludes.setIncludes(1, new String[] {"user_info", "authenticator_layout"}, new int[] {2, 3}
                , new int[] {R.layout.user_info, R.layout.authenticator_layout});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.left_drawer_list, 4);
        sViewsWithIds.put(R.id.bottomContainer, 5);
        sViewsWithIds.put(R.id.containerSettings, 6);
        sViewsWithIds.put(R.id.icon_setting, 7);
        sViewsWithIds.put(R.id.text_settings, 8);
        sViewsWithIds.put(R.id.containerLock, 9);
        sViewsWithIds.put(R.id.icon_lock, 10);
        sViewsWithIds.put(R.id.text_lock, 11);
    }

    public DrawerContentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private DrawerContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (LinearLayout) bindings[5]
                , (LinearLayout) bindings[9]
                , (LinearLayout) bindings[6]
                , (ImageView) bindings[10]
                , (ImageView) bindings[7]
                , (RelativeLayout) bindings[0]
                , (NonScrollableListView) bindings[4]
                , (TextView) bindings[11]
                , (TextView) bindings[8]
                );
        this.rootLayout.setTag(null);
        this.mainContainer = (LinearLayout) bindings[1];
        this.mainContainer.setTag(null);
        this.userInfo = (UserInfoBinding) bindings[2];
        setContainedBinding(this.userInfo);
        this.authenticatorLayout = (AuthenticatorBinding) bindings[3];
        setContainedBinding(this.authenticatorLayout);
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
        // A clean parent still reports pending work while either included layout has its own dirty
        // state.
        if (userInfo.hasPendingBindings()) {
            return true;
        }
        if (authenticatorLayout.hasPendingBindings()) {
            return true;
        }

        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        // Children are invalidated first, so when this binding's pass runs, executeBindings finds
        // them dirty and rebinds them too.
        userInfo.invalidateAll();
        authenticatorLayout.invalidateAll();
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
        // Runs each included binding's pending work inside this pass, in include order: user info
        // first, then the authenticator.
        executeBindingsOn(userInfo);
        executeBindingsOn(authenticatorLayout);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
