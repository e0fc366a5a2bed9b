/*
 * Holds the list screen's progress bar, recycler view, add button and toolbar, all set once by a
 * subclass. It also declares two variables, an adapter and a view model, stored in protected
 * fields and bound through the abstract setters.
 */
package app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import app.adapter.ShareInfoAdapter;

import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import alrovan.viewmodel.SecureItemViewViewModel;

public abstract class ListFragmentBinding extends ViewDataBinding {


    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final IdentityRecyclerView recyclerView;
    @NonNull
    public final FloatingActionButton addButton;
    @NonNull
    public final Toolbar toolbar;


    protected ListFragmentBinding(Object bindingComponent, View root, int localFieldCount
        , ProgressBar progressBar
        , IdentityRecyclerView recyclerView
        , FloatingActionButton addButton
        , Toolbar toolbar
        ) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.addButton = addButton;
        this.toolbar = toolbar;
    }

    public abstract void setAdapter(@Nullable ShareInfoAdapter adapter);

    /**
     * ShareItemsBinding reads the title, items and loading state from this view model, so this
     * setter decides what the list shows; null is accepted.
     */
    public abstract void setViewModel(@Nullable SecureItemViewViewModel viewModel);

    @Nullable
    protected SecureItemViewViewModel viewModel;
    @Nullable
    protected ShareInfoAdapter adapter;

}
