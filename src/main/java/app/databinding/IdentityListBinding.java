/*
 * Declares the views of the identity list screen along with two bindable variables: a
 * SecuredItemsAdapter listener and an AlroVanListViewModel. A concrete subclass stores these
 * variables through the abstract setters. The views are fixed at construction, while both
 * variables start null and can be replaced through their setters.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SecuredItemsAdapter;
import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import alrovan.viewmodel.AlroVanListViewModel;

public abstract class IdentityListBinding extends ViewDataBinding {
    @NonNull
    public final View topView;
    @NonNull
    public final FloatingActionButton addButton;
    @NonNull
    public final IdentityRecyclerView identityList;
    @NonNull
    public final TextView emptyText;
    @NonNull
    public final MaterialCardView filterCard;
    @NonNull
    public final SwipeRefreshLayout refreshLayout;
    @NonNull
    public final MaterialCardView searchCard;
    @NonNull
    public final SearchView searchView;
    /**
     * Both variables stay null until their setters are called, and null is an allowed value.
     */
    @Nullable
    protected SecuredItemsAdapter listener;
    @Nullable
    protected AlroVanListViewModel viewModel;

    /**
     * Takes the views in a different order from the fields: topView, searchCard and filterCard,
     * then the button, empty text, refresh layout, search view and list. Subclasses must follow
     * this list, not the declarations.
     */
    protected IdentityListBinding(final Object o, final View view, final int n, final View topView, final MaterialCardView searchCard, final MaterialCardView filterCard, final FloatingActionButton addButton, final TextView emptyText, final SwipeRefreshLayout refreshLayout, final SearchView searchView, final IdentityRecyclerView identityList) {
        super(o, view, n);
        this.topView = topView;
        this.addButton = addButton;
        this.emptyText = emptyText;
        this.filterCard = filterCard;
        this.refreshLayout = refreshLayout;
        this.searchCard = searchCard;
        this.searchView = searchView;
        this.identityList = identityList;
    }

    public abstract void setListener(@Nullable final SecuredItemsAdapter p0);

    public abstract void setViewModel(@Nullable final AlroVanListViewModel p0);
}
