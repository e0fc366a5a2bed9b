/*
 * Binds the main drawer layout: a root RelativeLayout holding a DrawerLayout and a progress bar,
 * with a title layout, a content layout and a left-drawer layout included as child bindings. The
 * children are registered as contained, and each lifecycle call here is passed on to all three:
 * invalidating marks them dirty, the pending check asks each in turn, and executing runs each one.
 * Its own dirty flags drive no views, so executing only clears them before running the children.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telravio.mdm.samsung.R;

public class MainDrawerBinding extends MainActivityBinding  {

    private static final ViewDataBinding.IncludedLayouts mIncludes;
    private static final SparseIntArray mViewsWithIds;
    static {
        // Include table for six slots: slot 0 (the root) includes the title at slot 2; slot 1 (the
        // DrawerLayout) includes the content at slot 3 and the left drawer at slot 4; slot 5 is
        // the progress bar found by id.
        mIncludes = new ViewDataBinding.IncludedLayouts(6);
        mIncludes.setIncludes(0, new String[] {"maindrawer_title"}, new int[] {2}, new int[] {R.layout.maindrawer_title});
        mIncludes.setIncludes(1, new String[] {"maindrawer_content", "view_left_drawer"},
                new int[] {3, 4},
                new int[] {R.layout.maindrawer_content, R.layout.view_left_drawer});
        mViewsWithIds = new SparseIntArray();
        mViewsWithIds.put(R.id.progress_bar_afw, 5);
    }
    // views
    private final RelativeLayout contentLayout;

    private final DrawerContentBaseBinding contentBinding;

    // State: 0x1 title binding, 0x2 left drawer binding, 0x4 invalidate all
    private long mDirtyFlags = -1L;

    public MainDrawerBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, mIncludes, mViewsWithIds));
    }

    private MainDrawerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are declared, matching the two ids handled in onFieldChange.
        super(bindingComponent, root, 2
                , (DrawerLayout) bindings[1]
                , (DrawerTitleBinding) bindings[2]
                , (DrawerContentBinding) bindings[4]
                , (ProgressBar) bindings[5]
        );
        this.drawerLayout.setTag(null);
        // Registers each child as contained, so a rebind requested by a child is routed through
        // this binding.
        setContainedBinding(this.userInfoLayout);
        setContainedBinding(this.drawerContent);
        this.contentLayout = (RelativeLayout) bindings[0];
        this.contentLayout.setTag(null);
        // The content child is held here as the drawer content base type, apart from the fields
        // the parent constructor sets.
        this.contentBinding = (DrawerContentBaseBinding) bindings[3];
        setContainedBinding(this.contentBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        // Children are invalidated as well, so hasPendingBindings stays true until executeBindings
        // has run all of them.
        userInfoLayout.invalidateAll();
        contentBinding.invalidateAll();
        drawerContent.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Own flags are checked first; the children are asked only when this binding itself has
        // nothing pending.
        if (userInfoLayout.hasPendingBindings()) {
            return true;
        }
        if (contentBinding.hasPendingBindings()) {
            return true;
        }
        if (drawerContent.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Flags are cleared before the children run, in the order title, content, left drawer.
        executeBindingsOn(userInfoLayout);
        executeBindingsOn(contentBinding);
        executeBindingsOn(drawerContent);
    }

    @Override
    protected boolean onFieldChange(int localFieldID, Object object, int fieldID) {
        switch (localFieldID) {
            case 0 :
                return onChangeTitleBinding((DrawerTitleBinding) object, fieldID);
            case 1 :
                return onChangeContentBinding((DrawerContentBinding) object, fieldID);
        }
        return false;
    }
    /**
     * Sets 0x1 only for field id 0 and returns true so a rebind is requested; any other id is
     * ignored and returns false.
     */
    private boolean onChangeTitleBinding(DrawerTitleBinding TitleBinding, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * The content child counterpart: field id 0 sets 0x2, anything else is ignored.
     */
    private boolean onChangeContentBinding(DrawerContentBinding ContentBinding, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
