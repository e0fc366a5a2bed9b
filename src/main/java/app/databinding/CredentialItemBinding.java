/*
 * Binds one credential row. Item text and the checked state flow from setItem and from an observed
 * LiveData into the views during executeBindings, guided by dirty bits: 0x1 checked value, 0x2
 * item, 0x4 presenter, 0x8 full rebind. Clicks arrive through two IndexedClickListener instances
 * that call back into onItemClick with index 1 or 2. The presenter and item are read at click
 * time, not captured when bound.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.binding.EnabledBindings;
import adapters.TextBindingAdapter;
import app.credential.CredentialItem;
import app.listener2.IndexedClickListener;
import app.presenter.CredentialPresenter;

/**
 * Credential row. A click on the row or on the checkbox passes the current item to
 * presenter.onUserSelected.
 */
public class CredentialItemBinding extends CredentialBinding implements IndexedClickListener.IndexedClickCallback{

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * With no id map, every bound view is found by its binding tag, and the constructor clears
     * each of those tags afterwards.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds = null;
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener primaryClickListener;
    @Nullable
    private final android.view.View.OnClickListener secondaryClickListener;

    public CredentialItemBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots, matching the casts below: 0 root, 1 checkbox, 2 title, 3 detail.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }
    private CredentialItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, slot 0, for the item's checked LiveData that executeBindings registers.
        super(bindingComponent, root, 1
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            , (CheckBox) bindings[1]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.detailText.setTag(null);
        this.titleText.setTag(null);
        this.checkBox.setTag(null);
        setRootTag(root);
        // listeners
        primaryClickListener = new IndexedClickListener(this, 1);
        // The indices 1 and 2 select the matching case in onItemClick, the row listener using 1
        // and the checkbox listener using 2.
        secondaryClickListener = new IndexedClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit, which still passes both the 0xb and 0xa masks, so
                // the first pass binds everything.
                dirtyFlags = 0x8L;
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
                return onChangeChecked((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeChecked(androidx.lifecycle.MutableLiveData<java.lang.Boolean> CheckedObj, int fieldId) {
        // A checked LiveData change sets 0x1. In executeBindings that passes the 0xb mask but not
        // 0xa, so only the checkbox is rebound and the texts are left alone.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    @Override
    public void setItem(@Nullable CredentialItem Item) {
        this.item = Item;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        // Callbacks registered on this binding hear of property id 11 before the rebind is
        // scheduled.
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setPresenter(@Nullable CredentialPresenter Presenter) {
        this.presenter = Presenter;
        synchronized(this) {
            // No mask in executeBindings tests 0x4, so a new presenter changes no view; it is only
            // read when a click arrives.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int i, android.view.View view) {
        switch(i) {
            case 1: {
                // presenter != null
                boolean presenterJavaLangObjectNull = false;
                // presenter
                CredentialPresenter presenter = this.presenter;
                // item
                CredentialItem item = this.item;


                presenterJavaLangObjectNull = (presenter) != (null);
                // A click with no presenter is dropped, while a null item is still passed on
                // whenever a presenter is set.
                if (presenterJavaLangObjectNull) {




                    presenter.onUserSelected(item);
                }
                break;
            }
            case 2: {
                // presenter != null
                boolean presenterJavaLangObjectNull = false;
                // presenter
                CredentialPresenter presenter = this.presenter;
                // item
                CredentialItem item = this.item;


                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {




                    presenter.onUserSelected(item);
                }
                break;
            }
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying then clearing under the lock means a setter or LiveData change during this
            // pass sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // field item
        CredentialItem item = this.item;
        java.lang.String itemDetail = null;
        java.lang.String itemTitle = null;
        int itemDetailVisibility = 0;
        boolean viewModelCheckedAndroidDatabindingLibBaseObservableFieldsGetter = false;
        LiveData viewModelChecked = null;

        // 0xb covers checked, item and full rebind. Example: setItem leaves 0x2; 0x2 & 0xb is 2,
        // so this block runs, and 0x2 & 0xa is 2, so the texts are refreshed too.
        if ((dirtyFlags & 0xbL) != 0) {

            if ((dirtyFlags & 0xaL) != 0) {
                int itemDetailLength = 0;

                if (item != null) {
                    // read item.getDetail()
                    itemDetail = item.getDetail();
                    // read item.getTitle()
                    itemTitle = item.getTitle();
                }

                // A null or empty detail leaves the length at 0 and hides the view with GONE; a
                // detail of "ab" gives length 2 and VISIBLE.
                if (itemDetail != null) {
                    // read item.getDetail().length()
                    itemDetailLength = itemDetail.length();
                }


                // read (item.getDetail().length()) > (0)
                boolean itemDetailNotEmpty = (itemDetailLength) > (0);
                if((dirtyFlags & 0xaL) != 0) {
                    if(itemDetailNotEmpty) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }


                // read (item.getDetail().length()) > (0) ? View.VISIBLE : View.GONE
                itemDetailVisibility = ((itemDetailNotEmpty) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
                // The checked LiveData is read from the item again on every pass through this
                // block, so replacing the item moves the observation to the new item's LiveData.
                if (item != null) {
                    // read item.getChecked()
                    viewModelChecked = item.getChecked();
                }
            // Registering in slot 0 replaces any earlier observer. With a null item the LiveData
            // is null, the slot is cleared and the checkbox value unboxes to false.
            updateLiveDataRegistration(0, viewModelChecked);


                // read the value of item.getChecked()
                viewModelCheckedAndroidDatabindingLibBaseObservableFieldsGetter = ViewDataBinding.safeUnbox(viewModelChecked != null ? (Boolean) viewModelChecked.getValue() : null);
        }
        // Listeners are attached only on a full rebind; because they read presenter and item at
        // click time, later setter calls need no reattachment.
        if ((dirtyFlags & 0x8L) != 0) {
            this.rootLayout.setOnClickListener(primaryClickListener);
            this.checkBox.setOnClickListener(secondaryClickListener);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextBindingAdapter.setText(this.detailText, itemDetail);
            this.detailText.setVisibility(itemDetailVisibility);
            TextBindingAdapter.setText(this.titleText, itemTitle);
        }
        if ((dirtyFlags & 0xbL) != 0) {
            EnabledBindings.setChecked(this.checkBox, viewModelCheckedAndroidDatabindingLibBaseObservableFieldsGetter);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): checked
        flag 1 (0x2L): item
        flag 2 (0x4L): presenter
        flag 3 (0x8L): full rebind
        flag 4 (0x10L): item.getDetail().length() > 0 ? View.VISIBLE : View.GONE
        flag 5 (0x20L): item.getDetail().length() > 0 ? View.VISIBLE : View.GONE
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
