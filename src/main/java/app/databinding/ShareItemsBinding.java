/*
 * Binds the share list screen to a SecureItemViewViewModel and a ShareInfoAdapter. Setters and the
 * two observed LiveData values, items and loading, set dirty bits: 0x1 items, 0x2 loading, 0x4
 * adapter, 0x8 view model and 0x10 full rebind. executeBindings then reads only what those bits
 * require: the view name for the layout manager, the item list for the recycler view, the loading
 * flag for the progress bar, and the adapter.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.adapter.ShareInfoAdapter;

import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.mdm.samsung.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import app.bindings.ViewBindings;
import alrovan.viewmodel.SecureItemViewViewModel;

public class ShareItemsBinding extends ListFragmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Ids take slots 3 and 4; slots 1 and 2, the recycler view and the progress bar, are found
        // by their binding tags.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolBar, 3);
        viewsWithIds.put(R.id.shareSecureItem, 4);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public ShareItemsBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }
    private ShareItemsBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: slot 0 observes the items LiveData and slot 1 observes the loading
        // LiveData.
        super(bindingComponent, root, 2
            , (ProgressBar) bindings[2]
            , (IdentityRecyclerView) bindings[1]
            , (FloatingActionButton) bindings[4]
            , (Toolbar) bindings[3]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 passes every mask in executeBindings, so the first pass binds all four
                // targets.
                dirtyFlags = 0x10L;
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
        switch (localFieldId) {
            case 0 :
                return onChangeItems((LiveData) object, fieldId);
            case 1 :
                return onChangeLoading((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeItems(LiveData ldObj, int fieldId) {
        // Field id 0 is the whole-object change id; the items bit 0x1 then makes the next pass
        // push the list again.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoading(androidx.lifecycle.MutableLiveData<java.lang.Boolean> LoadingObj, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    @Override
    public void setAdapter(@Nullable ShareInfoAdapter Adapter) {
        this.adapter = Adapter;
        synchronized(this) {
            // 0x4 matches only the 0x14 mask, so a new adapter is set on the recycler view without
            // rereading the view model.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable SecureItemViewViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // 0x8 passes the 0x18, 0x19 and 0x1a masks, so a new view model has its title, items
            // and loading reread, and both observers move to its LiveData.
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Flags are copied and cleared under the lock, so changes arriving during the pass
            // schedule another one.
            this.dirtyFlags = 0;
        }
        ShareInfoAdapter adapter = this.adapter;
        SecureItemViewViewModel vm = this.viewModel;
        List itemsVmItemsVmAndroidxLifecycleLiveDataItemsNull = null;
        String titleValue = null;
        LiveData itemsVmItems = null;
        boolean viewModelLoadingAndroidDatabindingLibBaseObservableFieldsGetter = false;
        LiveData viewModelLoading = null;

        // 0x1b covers items, loading, view model and full rebind; an adapter change alone (0x4)
        // skips every read here.
        if ((dirtyFlags & 0x1bL) != 0) {

            // The title value comes from getViewName and is later passed to
            // setLayoutManagerForType.
            if ((dirtyFlags & 0x18L) != 0) {
                if (vm != null) {
                    // read vm.title
                    titleValue = vm.getViewName();
                }
            }

            if ((dirtyFlags & 0x19L) != 0) {
                if (vm != null) {
                    // read vm.items
                    itemsVmItems = vm.getSectionsLiveData();
                }
                // Re-registering slot 0 replaces the previous observer. With no view model the
                // LiveData is null, the slot is cleared, and the list passed on is null.
                updateLiveDataRegistration(0, itemsVmItems);

                // read the value of vm.items
                itemsVmItemsVmAndroidxLifecycleLiveDataItemsNull = itemsVmItems != null ? (List) itemsVmItems.getValue() : null;
            }

            if ((dirtyFlags & 0x1aL) != 0) {
                if (vm != null) {
                    // read vm.loading
                    viewModelLoading = vm.getLoading();
                }
                // Slot 1 works the same way; a missing view model or value unboxes to false for
                // the progress bar.
                updateLiveDataRegistration(1, viewModelLoading);

                // read the value of vm.loading
                viewModelLoadingAndroidDatabindingLibBaseObservableFieldsGetter = ViewDataBinding.safeUnbox(viewModelLoading != null ? (Boolean) viewModelLoading.getValue() : null);
            }
        }
        // Example: a loading emission sets 0x2; 0x2 & 0x1a is 2, so only the progress bar is
        // updated, while 0x2 & 0x19 and 0x2 & 0x18 are both 0.
        if ((dirtyFlags & 0x1aL) != 0) {
            ViewBindings.setProgressVisible(this.progressBar, viewModelLoadingAndroidDatabindingLibBaseObservableFieldsGetter);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            ViewBindings.setLayoutManagerForType(this.recyclerView, titleValue);
        }
        // The adapter is set before the items call below, so when both bits are set in one pass
        // the new adapter is already on the view when the list is passed.
        if ((dirtyFlags & 0x14L) != 0) {
            this.recyclerView.setAdapter(adapter);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            ViewBindings.setAdapterItems(this.recyclerView, itemsVmItemsVmAndroidxLifecycleLiveDataItemsNull);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): items
        flag 1 (0x2L): loading
        flag 2 (0x4L): adapter
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): full rebind
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
