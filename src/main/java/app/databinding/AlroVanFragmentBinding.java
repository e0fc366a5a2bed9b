/*
 * Keeps a list screen's views in step with an AlroVanListViewModel and a SecuredItemsAdapter by
 * tracking changes in a bit mask and applying them in one pass. The constructor resolves nine
 * views, hands them to IdentityListBinding and forces a first full bind. executeBindings registers
 * five LiveData slots of the view model. When one of them changes, onFieldChange sets that slot's
 * bit, and the two setters set their own bits. executeBindings then snapshots and clears the mask
 * and updates only the views whose inputs are marked, with the mask read and written under the
 * binding's own lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SecuredItemsAdapter;
import app.bindings.ViewBindings;
import alrovan.viewmodel.AlroVanListViewModel;

import com.telravio.android.rest.data.SecuredItemsInfo;
import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.mdm.samsung.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class AlroVanFragmentBinding extends IdentityListBinding  {

    /**
     * There are no included layouts, so mapBindings gets null here and resolves only the tagged
     * views and the ids below.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sAlroVanInfo;

    /**
     * Maps view ids to slots in the array that mapBindings fills. Views found by id land in slots
     * 6, 7 and 8, after slots 0 to 5, which hold the root and the views the bindings update.
     */
    @NonNull
    private static final SparseIntArray sViewsWithIds;

    /**
     * Slot 0 of the mapped array, the layout's root.
     */
    @NonNull
    private final ConstraintLayout rootLayout;

    static {
        sAlroVanInfo = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.createPassword, 6);
        sViewsWithIds.put(R.id.createNote, 7);
        sViewsWithIds.put(R.id.blurryView, 8);
    }

    /**
     * Bits 0x1 to 0x10 mark the five LiveData slots, 0x20 the listener, 0x40 the view model and
     * 0x80 a full rebind. The field starts with all bits set, and the constructor's invalidateAll
     * replaces that with 0x80 alone.
     */
    private long dirtyFlags = -1L;

    public AlroVanFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine is the size of the slot array mapBindings fills, so it must cover the highest slot
        // used, 8.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sAlroVanInfo, sViewsWithIds));
    }

    private AlroVanFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] objects) {
        // The 5 is the number of local observable slots, matching the registrations 0 to 4 made in
        // executeBindings. The objects array is indexed by the slot numbers from sViewsWithIds and
        // from the layout's binding tags.
        super(bindingComponent, root, 5
                , (View) objects[8]
                , (MaterialCardView) objects[7]
                , (MaterialCardView) objects[6]
                , (FloatingActionButton) objects[5]
                , (TextView) objects[4]
                , (SwipeRefreshLayout) objects[2]
                , (SearchView) objects[1]
                , (IdentityRecyclerView) objects[3]
        );
        // mapBindings found these views by their binding tags, and clearing the tags leaves the
        // views without those markers.
        this.addButton.setTag(null);
        this.rootLayout = (ConstraintLayout) objects[0];
        this.rootLayout.setTag(null);
        this.emptyText.setTag(null);
        this.refreshLayout.setTag(null);
        this.searchView.setTag(null);
        this.identityList.setTag(null);
        // Tags the root with this binding so the binding can be found from the view. invalidateAll
        // then schedules the first bind with every input marked dirty.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any set bit, including the 0x80 set at construction, means executeBindings still has
        // work to do.
        synchronized (this) {
            if (dirtyFlags != 0L)
                return true;
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. 0x80 alone is enough because every update mask in
            // executeBindings includes it, so all views refresh on the next pass.
            dirtyFlags = 128L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateLiveDataRegistration in executeBindings:
        // slot 0 holds getLoadingLiveData, 1 getCreateEnabled, 2 getNoDataLiveData, 3
        // getItemsLiveData and 4 getSectionsLiveData. Returning true tells the base class a rebind
        // is needed, and an unknown slot returns false.
        switch(localFieldId) {
            case 0 :
                return onChangeFilter((MutableLiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeIsLoading((LiveData<Boolean>) object, fieldId);
            case 2 :
                return onChangeIsRefreshing((LiveData<Boolean>) object, fieldId);
            case 3 :
                return onChangeItems((LiveData<List<SecuredItemsInfo>>) object, fieldId);
            case 4 :
                return onChangeSearchText((LiveData) object, fieldId);
        }
        return false;
    }

    private boolean onChangeFilter(MutableLiveData<Boolean> liveData, int fieldId) {
        // fieldId 0 means the LiveData's value changed as a whole, and any other id is ignored.
        // The bit 0x1 set here later drives refreshLayout.setRefreshing.
        if (fieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIsLoading(LiveData<Boolean> liveData, int fieldId) {
        // Bit 0x2 later decides addButton's visibility.
        if (fieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIsRefreshing(LiveData<Boolean> liveData, int fieldId) {
        // Bit 0x4 later decides emptyText's visibility.
        if (fieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItems(LiveData<List<SecuredItemsInfo>> liveData, int fieldId) {
        // Bit 0x8 later decides searchView's visibility from the item count.
        if (fieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSearchText(LiveData liveData, int fieldId) {
        // Bit 0x10 later pushes the sections list into identityList.
        if (fieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setListener(SecuredItemsAdapter listener) {
        // The adapter is stored first and then flagged with 0x20. Only the setAdapter step (mask
        // 160) reads that bit, so none of the view model values are recomputed for it.
        this.listener = listener;
        synchronized(this) {
            this.dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setViewModel(AlroVanListViewModel viewModel) {
        // Bit 0x40 is in every mask of executeBindings except the adapter one, so a new view model
        // re-reads and re-registers all five LiveData slots.
        this.viewModel = viewModel;
        synchronized(this) {
            this.dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so a change arriving during the pass sets a fresh bit
        // and gets its own rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        List<SecuredItemsInfo> viewModelItems = null;
        List viewModelSections = null;
        boolean viewModelCreateEnabled = false;
        boolean viewModelNoData = false;
        int viewModelCreateEnabledViewVISIBLEViewGONE = 0;
        int viewModelNoDataViewVISIBLEViewGONE = 0;
        int viewModelItemsViewGONEViewVISIBLE = 0;
        boolean viewModelIsRefreshing = false;
        String viewModelItemLayoutManagerType = null;
        SecuredItemsAdapter listener = this.listener;
        AlroVanListViewModel viewModel = this.viewModel;
        LiveData<Boolean> viewModelRefreshLiveData = null;
        LiveData<Boolean> viewModelCreateEnabled1 = null;
        LiveData<Boolean> viewModelNoDataLiveData = null;
        LiveData<List<SecuredItemsInfo>> viewModelItemsLiveData1 = null;
        LiveData viewModelSectionsLiveData = null;
        boolean viewModelItemsLiveDataListSize0 = false;
        // 223 is every bit except the listener's 0x20, so when only the adapter changed, no
        // LiveData is read.
        if ((dirtyFlags & 223L) != 0) {
            // 193 = 0x80 | 0x40 | 0x1. Re-registering slot 0 moves the observer to the current
            // view model's LiveData. With no view model the slot is registered with null and the
            // value stays false.
            if ((dirtyFlags & 193L) != 0) {
                if (viewModel != null) {
                    viewModelRefreshLiveData = viewModel.getLoadingLiveData();
                }
                updateLiveDataRegistration(0, (LiveData<?>) viewModelRefreshLiveData);
                if (viewModelRefreshLiveData != null) {
                    // safeUnbox turns a null value into false, so a LiveData not yet set leaves
                    // the refresh indicator off.
                    viewModelIsRefreshing = ViewDataBinding.safeUnbox((Boolean) viewModelRefreshLiveData.getValue());
                }
            }
            if ((dirtyFlags & 194L) != 0) {
                if (viewModel != null) {
                    viewModelCreateEnabled1 = viewModel.getCreateEnabled();
                }
                updateLiveDataRegistration(1, (LiveData<?>) viewModelCreateEnabled1);
                if (viewModelCreateEnabled1 != null) {
                    viewModelCreateEnabled = ViewDataBinding.safeUnbox(viewModelCreateEnabled1.getValue());
                }
                // The bits added in these branches go only into the local copy, because the field
                // was already cleared above.
                if ((dirtyFlags & 194L) != 0) {
                    if(viewModelCreateEnabled) {
                        dirtyFlags |= 512L;
                    } else {
                        dirtyFlags |= 256L;
                    }
                }
                // For example, createEnabled true gives View.VISIBLE for addButton, while false or
                // unset gives View.GONE.
                viewModelCreateEnabledViewVISIBLEViewGONE = viewModelCreateEnabled ? View.VISIBLE : View.GONE;
            }
            // 192 = 0x80 | 0x40. The layout manager type comes from a plain getter, not a
            // LiveData, so it is read again only on a full bind or a new view model.
            if ((dirtyFlags & 192L) != 0) {
                if (viewModel != null)  {
                    viewModelItemLayoutManagerType = viewModel.getItemListName();
                }
            }
            if ((dirtyFlags & 196L) != 0) {
                if (viewModel != null) {
                    viewModelNoDataLiveData = viewModel.getNoDataLiveData();
                }
                updateLiveDataRegistration(2, (LiveData<?>) viewModelNoDataLiveData);
                if (viewModelNoDataLiveData != null) {
                    viewModelNoData = ViewDataBinding.safeUnbox((Boolean) viewModelNoDataLiveData.getValue());
                }
                if ((dirtyFlags & 196L) != 0) {
                    if(viewModelNoData) {
                        dirtyFlags |= 2048L;
                    } else {
                        dirtyFlags |= 1024L;
                    }
                }
                viewModelNoDataViewVISIBLEViewGONE = viewModelNoData ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 200L) != 0) {
                if (viewModel != null) {
                    viewModelItemsLiveData1 = viewModel.getItemsLiveData();
                }
                updateLiveDataRegistration(3, (LiveData<?>) viewModelItemsLiveData1);
                int viewModelItemsLiveDataListSize = 0;
                if (viewModelItemsLiveData1 != null) {
                    viewModelItems = viewModelItemsLiveData1.getValue();
                    viewModelItemsLiveDataListSize = viewModelItems != null ? viewModelItems.size() : 0;
                }
                // For example, a list of 3 items gives true and makes searchView VISIBLE. An empty
                // list, a null value or no view model gives GONE.
                viewModelItemsLiveDataListSize0 = viewModelItemsLiveDataListSize > 0;
                if ((dirtyFlags & 200L) != 0) {
                    if(viewModelItemsLiveDataListSize0) {
                        dirtyFlags |= 8192L;
                    } else {
                        dirtyFlags |= 4096L;
                    }
                }
                viewModelItemsViewGONEViewVISIBLE = viewModelItemsLiveDataListSize0 ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 208L) != 0) {
                if (viewModel != null) {
                    viewModelSectionsLiveData = viewModel.getSectionsLiveData();
                }
                // Slot 4 takes the raw LiveData type, and its value is cast to a plain List before
                // it reaches setAdapterItems.
                updateLiveDataRegistration(4, viewModelSectionsLiveData);
                if (viewModelSectionsLiveData != null) {
                    viewModelSections = (List) viewModelSectionsLiveData.getValue();
                }
            }
        }
        // Each view step below reuses the mask of the value it reads, so a view is touched only
        // when its input was computed in this pass.
        if ((dirtyFlags & 194L) != 0) {
            this.addButton.setVisibility(viewModelCreateEnabledViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 196L) != 0) {
            this.emptyText.setVisibility(viewModelNoDataViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 193L) != 0) {
            this.refreshLayout.setRefreshing(viewModelIsRefreshing);
        }
        if ((dirtyFlags & 200L) != 0) {
            this.searchView.setVisibility(viewModelItemsViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 192L) != 0) {
            // This step runs before setAdapter and setAdapterItems in this method. With no view
            // model, the type passed on is null.
            ViewBindings.setLayoutManagerForType(this.identityList, viewModelItemLayoutManagerType);
        }
        if ((dirtyFlags & 160L) != 0) {
            // 160 = 0x80 | 0x20, so the adapter is attached on a full bind or after setListener,
            // and it may be null.
            this.identityList.setAdapter(listener);
        }
        if ((dirtyFlags & 208L) != 0) {
            // With no view model or no value, null is handed to setAdapterItems.
            ViewBindings.setAdapterItems(this.identityList, viewModelSections);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
