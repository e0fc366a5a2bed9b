/*
 * Abstract binding type for the user-search screen, exposing its close button, progress bar, user
 * list, title, search view and action button, and holding the search model, adapter and presenter.
 * The adapter and search model setters are abstract and left to a subclass, while the presenter is
 * stored and returned here with no rebind triggered.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.IdentityRecyclerView;

import app.presenter.CredentialPresenter;
import searchusers.adapter.UserListAdapter;
import searchusers.viewmodel.SearchUsersViewModel;

abstract public class SearchUsersBaseBinding extends ViewDataBinding {

    public final ImageView closebutton;

    public final ProgressBar progressBar;

    public final IdentityRecyclerView userList;

    public final TextView searchUserTitle;

    public final SearchView searchUsers;

    public final Button actionButton;

    protected SearchUsersViewModel mSearchModel;

    protected UserListAdapter mAdapter;

    protected CredentialPresenter mPresenter;

    protected SearchUsersBaseBinding(Object bindingComponent, View root, int localFieldCount,
            ImageView closebutton, ProgressBar progressBar, IdentityRecyclerView userList, TextView searchUserTitle,
            SearchView searchUsers, Button actionButton) {
        super(bindingComponent, root, localFieldCount);
        this.closebutton = closebutton;
        this.progressBar = progressBar;
        this.userList = userList;
        this.searchUserTitle = searchUserTitle;
        this.searchUsers = searchUsers;
        this.actionButton = actionButton;
    }

    public abstract void setAdapter(UserListAdapter adapter);

    public abstract void setSearchModel(SearchUsersViewModel searchModel);

    /**
     * The getters return the last stored value, or null before any setter has run.
     */
    public SearchUsersViewModel getSearchModel() { return mSearchModel; }

    public UserListAdapter getAdapter() { return mAdapter; }

    public CredentialPresenter getPresenter() { return mPresenter; }

    /**
     * Only stores the presenter: no dirty flag and no notification follow, so no view is rebound
     * by this call.
     */
    public void setPresenter(CredentialPresenter presenter) { mPresenter = presenter; }

}
