/*
 * Binds the user-search layout to a search model and an adapter. Setting either variable, or a
 * change in one of three observed LiveData values of the model (selected users, loading state,
 * directories), sets a bit in dirtyFlags and requests a rebind; executeBindings then snapshots and
 * clears the flags and uses masks to re-read and apply only the affected values. Loading drives
 * the progress bar, the list name picks the list's layout manager, the directories become the list
 * items, and the action button is enabled only while at least one user is selected.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.bindings.ViewBindings;

import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.mdm.samsung.R;

import app.credential.CredentialItem;
import searchusers.adapter.UserListAdapter;
import searchusers.viewmodel.SearchUsersViewModel;

import java.util.ArrayList;
import java.util.List;

public class SearchUsersBinding extends SearchUsersBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slots 4 to 6 hold views found by id; the constructor casts them to the close button, the
        // title and the search view.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.closebutton, 4);
        sViewsWithIds.put(R.id.searchUserTitle, 5);
        sViewsWithIds.put(R.id.searchUsers, 6);
    }

    // views
    private final ConstraintLayout rootLayout;

    // State: 0x1 selected users, 0x2 loading, 0x4 directories, 0x8 adapter, 0x10 searchModel, 0x20 invalidate all
    private long dirtyFlags = -1L;

    public SearchUsersBinding(DataBindingComponent bindingComponent, View root) {
        // Seven slots in all, with slot 0 the root ConstraintLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private SearchUsersBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local fields are observed, one for each LiveData registered in executeBindings
        // under ids 0 to 2.
        super(bindingComponent, root, 3
                , (ImageView) bindings[4]
                , (ProgressBar) bindings[2]
                , (IdentityRecyclerView) bindings[1]
                , (TextView) bindings[5]
                , (SearchView) bindings[6]
                , (Button) bindings[3]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Clears the binding tags on the root and the three bound views once mapping is done.
        this.progressBar.setTag(null);
        this.userList.setTag(null);
        this.actionButton.setTag(null);

        setRootTag(root);
        // Starts from the invalidate-all bit, so the first executeBindings applies every value.
        invalidateAll();
    }

    /**
     * Field id 0 is a LiveData value change; it sets the directories bit 0x4 and returns true so a
     * rebind is scheduled.
     */
    private boolean onChangeSearchModelDirectoriesLiveData(androidx.lifecycle.MutableLiveData directoriesLiveData, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSearchModelSelectedUsersLiveData(
            androidx.lifecycle.MutableLiveData<ArrayList<CredentialItem>> selectedUsersLiveData, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSearchModelLoadingLiveData(androidx.lifecycle.MutableLiveData<Boolean> loadingLiveData, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setAdapter(UserListAdapter adapter) {
        // Stores first, then flags 0x8. In executeBindings 0x8 matches only the 0x28 mask, so a
        // new adapter is set on the list without re-reading any model value.
        mAdapter = adapter;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setSearchModel(SearchUsersViewModel searchModel) {
        // Flag 0x10 is part of every model mask (0x31, 0x32, 0x30, 0x34), so a new model re-reads
        // all values and moves each LiveData registration onto the new model's objects.
        mSearchModel = searchModel;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than OR-ing; 0x20 is in every mask, so all bindings run on the next
            // pass.
            dirtyFlags = 0x20L;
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
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copies and clears under the lock, so a change arriving during the pass sets fresh
            // bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Snapshots the variables so one pass works with a single adapter and a single model.
        UserListAdapter adapter = mAdapter;
        SearchUsersViewModel searchModel = mSearchModel;
        boolean androidxDataBindingViewBindingsProgressVisibleSearchModelLoadingValue = false;
        boolean searchModelSelectedUsersSizeInt0;
        List searchModelDirectoriesValue;
        String searchModelListName;

        // 0x37 is the union of the model-dependent masks; with only 0x8 set, the model is not
        // touched at all.
        if ((dirtyFlags & 0x37L) != 0) {
            long selectedUsersFlags = dirtyFlags & 0x31L;
            if (selectedUsersFlags != 0) {
                LiveData<ArrayList<CredentialItem>> searchModelSelectedUsersLiveData = null;
                if (searchModel != null) {
                    // read searchModel.getSelectedUsersLiveData()
                    searchModelSelectedUsersLiveData = searchModel.getSelectedUsersLiveData();
                }
                // Registering under id 0 replaces any earlier observer in that slot; passing null
                // when the model is absent just drops it.
                updateLiveDataRegistration(0, searchModelSelectedUsersLiveData);

                // Example: a value holding two users gives true; a null model, null LiveData, null
                // value or empty list all count as size 0 and give false.
                ArrayList<CredentialItem> searchModelSelectedUsersLiveDataGetValue = null;
                if (searchModelSelectedUsersLiveData != null) {
                    // read searchModel.getSelectedUsersLiveData().getValue()
                    searchModelSelectedUsersLiveDataGetValue = searchModelSelectedUsersLiveData.getValue();
                }

                // read searchModel.getSelectedUsersLiveData().getValue().size() > 0
                searchModelSelectedUsersSizeInt0 = (searchModelSelectedUsersLiveDataGetValue != null
                        ? searchModelSelectedUsersLiveDataGetValue.size() : 0) > 0;
                if (selectedUsersFlags != 0) {
                    if (searchModelSelectedUsersSizeInt0) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
            } else {
                searchModelSelectedUsersSizeInt0 = false;
            }
            if ((dirtyFlags & 0x32L) != 0) {
                LiveData<Boolean> searchModelLoadingLiveData = null;
                if (searchModel != null) {
                    // read searchModel.loadingState()
                    searchModelLoadingLiveData = searchModel.loadingState();
                }
                // safeUnbox turns a missing loading value into false, so the progress bar is
                // treated as not visible until loading reports true.
                updateLiveDataRegistration(1, searchModelLoadingLiveData);

                // read safeUnbox(searchModel.getLoadingLiveData().getValue())
                androidxDataBindingViewBindingsProgressVisibleSearchModelLoadingValue = safeUnbox(
                        searchModelLoadingLiveData != null ? searchModelLoadingLiveData.getValue() : null);
            }
            // The list name comes from a plain getter and is not observed, so it is re-read only
            // when the model changes or on invalidate-all.
            if ((dirtyFlags & 0x30L) != 0 && searchModel != null) {
                // read searchModel.getListName()
                searchModelListName = searchModel.getListName();
            } else {
                searchModelListName = null;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                LiveData searchModelDirectoriesLiveData = null;
                if (searchModel != null) {
                    // read searchModel.getDirectoriesLiveData()
                    searchModelDirectoriesLiveData = searchModel.getDirectoriesLiveData();
                }
                updateLiveDataRegistration(2, searchModelDirectoriesLiveData);

                // The directories value is passed on untyped as a List; a null LiveData yields
                // null items.
                if (searchModelDirectoriesLiveData != null) {
                    // read searchModel.getDirectoriesLiveData().getValue()
                    searchModelDirectoriesValue = (List) searchModelDirectoriesLiveData.getValue();
                } else {
                    searchModelDirectoriesValue = null;
                }
            } else {
                searchModelDirectoriesValue = null;
            }
        } else {
            searchModelSelectedUsersSizeInt0 = false;
            searchModelDirectoriesValue = null;
            searchModelListName = null;
        }
        // Each view update checks its own mask against the snapshot. For example, a loading change
        // sets 0x2, which matches only 0x32, so only the progress bar is updated.
        if ((dirtyFlags & 0x32L) != 0) {
            ViewBindings.setProgressVisible(this.progressBar, androidxDataBindingViewBindingsProgressVisibleSearchModelLoadingValue);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            // On a full rebind this runs before setAdapter and setAdapterItems below, so the
            // layout manager is applied before the adapter and items reach the list.
            ViewBindings.setLayoutManagerForType(this.userList, searchModelListName);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            this.userList.setAdapter(adapter);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            ViewBindings.setAdapterItems(this.userList, searchModelDirectoriesValue);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            this.actionButton.setEnabled(searchModelSelectedUsersSizeInt0);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldID, Object object, int fieldID) {
        // localFieldID matches the registration ids used in executeBindings: 0 selected users, 1
        // loading, 2 directories.
        switch (localFieldID) {
            case 0 :
                return onChangeSearchModelSelectedUsersLiveData((androidx.lifecycle.MutableLiveData) object, fieldID);
            case 1 :
                return onChangeSearchModelLoadingLiveData((androidx.lifecycle.MutableLiveData) object, fieldID);
            case 2 :
                return onChangeSearchModelDirectoriesLiveData((androidx.lifecycle.MutableLiveData) object, fieldID);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
