/*
 * Binds one custom field row. Each typed setter stores its value, sets a bit in pendingFlags and
 * requests a rebind; executeBindings later reads and clears those bits and refreshes only the
 * views tied to the inputs that changed. Clicks come back through onItemClick, which forwards the
 * current item to the click handler's edit or delete method. pendingFlags is only read or written
 * inside synchronized (this), so the setters and the rebind always see one consistent value.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem;
import com.telravio.mdm.samsung.R;

import adapters.TextBindingAdapter;
import app.listener2.IndexedClickListener;
import credentials.CredentialViewModel;

public class CustomFieldsViewBindingImpl extends CustomFieldsViewBinding implements IndexedClickListener.IndexedClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // mapBindings places the views with these ids at slots 8 and 9, and the private
        // constructor casts those slots to keyTitle and valueTitle.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.customfield_name_id, 8);
        sViewsWithIds.put(R.id.customfield_value_id, 9);
    }

    private final RelativeLayout relativeRoot;
    private final ConstraintLayout constraintRoot;
    private final View.OnClickListener nameClickListener;
    private final View.OnClickListener valueClickListener;
    // bits: 1 customFieldsItem, 2 showValue, 4 clickHandler, 8 full rebind
    private long pendingFlags;

    public CustomFieldsViewBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The array length 10 must exceed every slot index the private constructor reads, which go
        // up to 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private CustomFieldsViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[3], (TextView) bindings[4]
            , (TextView) bindings[8], (View) bindings[5]
            , (View) bindings[6], (TextView) bindings[9]
            , (ImageButton) bindings[2], (TextView) bindings[7]);
        // Starting at -1 marks every bit as pending; the invalidateAll call below then replaces it
        // with 8, a full rebind.
        this.pendingFlags = -1L;
        this.nameLabel.setTag(null);
        this.valueText.setTag(null);
        this.separatorTop.setTag(null);
        this.separatorBottom.setTag(null);
        this.visibilityButton.setTag(null);
        this.customFieldsContainer.setTag(null);
        relativeRoot = (RelativeLayout) bindings[0];
        relativeRoot.setTag(null);
        constraintRoot = (ConstraintLayout) bindings[1];
        constraintRoot.setTag(null);
        setRootTag(root);
        // These indices must match the cases in onItemClick: 2 calls onDeleteCustomField, 1 calls
        // onEditCustomField.
        nameClickListener = new IndexedClickListener(this, 2);
        valueClickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning rather than or-ing is enough, because 8 alone passes every mask in
            // executeBindings (9, 10 and 8).
            pendingFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int led, Object variableId, int variableDown) {
        // No observable fields are tracked (local field count 0), so no change is ever handled
        // here.
        return false;
    }

    @Override
    public void setCustomFieldsItem(CustomFieldsItem CustomFieldsItem) {
        mCustomFieldsItem = CustomFieldsItem;
        synchronized (this) {
            // Bit 1 alone later refreshes the key text, the value text and the container
            // visibility, but not the separators or the button.
            pendingFlags |= 1;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setShowValue(Boolean ShowValue) {
        mShowValue = ShowValue;
        synchronized (this) {
            // Example: flags 2 passes the mask 10 but not 9, so only the two separators and the
            // visibility button change.
            pendingFlags |= 2;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void setClickHandler(CredentialViewModel ClickHandler) {
        mClickHandler = ClickHandler;
        synchronized (this) {
            // No mask in executeBindings tests bit 4; the handler is read at click time in
            // onItemClick, so no view has to be redrawn for it.
            pendingFlags |= 4;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags = 0;
        String customFieldsItemValue = null;
        String customFieldsItemKey = null;
        int customFieldsItemCustomFieldsIsHiddenVISIBLEGONE = 0;
        int showValueVISIBLEGONE = 0;
        synchronized (this) {
            // The flags are snapshotted and cleared under the lock, so a setter that runs during
            // binding sets a fresh bit and causes another pass instead of being lost.
            flags = pendingFlags;
            pendingFlags = 0;
        }
        CustomFieldsItem customFieldsItem1 = mCustomFieldsItem;
        Boolean showValue1 = mShowValue;

        // Mask 9 is bit 1 or the full-rebind bit 8. With a null item the key and value stay null
        // and the hidden flag stays false, so the container gets GONE.
        if ((flags & 9) != 0) {
            boolean customFieldsItemCustomFieldsIsHidden = false;
            if (customFieldsItem1 != null) {
                customFieldsItemCustomFieldsIsHidden = customFieldsItem1.getCustomFieldsIsHidden();
                customFieldsItemValue = customFieldsItem1.getCustomFieldsValue();
                customFieldsItemKey = customFieldsItem1.getCustomFieldsKey();
            }
            if ((flags & 9) != 0) {
                if (customFieldsItemCustomFieldsIsHidden) {
                    flags |= 32;
                } else {
                    flags |= 16;
                }
            }
            customFieldsItemCustomFieldsIsHiddenVISIBLEGONE = customFieldsItemCustomFieldsIsHidden ? View.VISIBLE : View.GONE;
        }
        if ((flags & 10) != 0) {
            // safeUnbox turns a null Boolean into false, so an unset show-value hides both
            // separators and the button.
            boolean showValue = safeUnbox(showValue1);
            if ((flags & 10) != 0) {
                if (showValue) {
                    flags |= 128;
                } else {
                    flags |= 64;
                }
            }
            showValueVISIBLEGONE = showValue ? View.VISIBLE : View.GONE;
        }
        if ((flags & 9) != 0) {
            TextBindingAdapter.setText(this.nameLabel, customFieldsItemKey);
            TextBindingAdapter.setText(this.valueText, customFieldsItemValue);
            this.customFieldsContainer.setVisibility(customFieldsItemCustomFieldsIsHiddenVISIBLEGONE);
        }
        if ((flags & 10) != 0) {
            this.separatorTop.setVisibility(showValueVISIBLEGONE);
            this.separatorBottom.setVisibility(showValueVISIBLEGONE);
            this.visibilityButton.setVisibility(showValueVISIBLEGONE);
        }
        // Listeners are attached only on a full rebind, because they are fixed objects that read
        // the current handler and item when clicked.
        if ((flags & 8) != 0) {
            // The visibility button gets index 2 (delete). The row root gets index 1 (edit
            // the field).
            this.visibilityButton.setOnClickListener(nameClickListener);
            this.constraintRoot.setOnClickListener(valueClickListener);
        }
    }

    @Override
    public final void onItemClick(int sourceIndex, View callbackArg_0) {
        boolean clickHandlerJavaLangObjectNull = false;
        // The fields are read at click time, so the latest item and handler set through the
        // setters are used; the item may be null and is passed on as it is.
        CredentialViewModel clickHandler = mClickHandler;
        CustomFieldsItem customFieldsItem = mCustomFieldsItem;

        // Any index other than 1 or 2 does nothing, and a click is ignored when no click handler
        // has been set.
        switch (sourceIndex) {
            case 1: {
                // clickHandler != null
                clickHandlerJavaLangObjectNull = (clickHandler) != (null);
                if (clickHandlerJavaLangObjectNull) {
                    clickHandler.onEditCustomField(customFieldsItem);
                }
                break;
            }
            case 2: {
                // clickHandler != null
                clickHandlerJavaLangObjectNull = (clickHandler) != (null);
                if (clickHandlerJavaLangObjectNull) {
                    clickHandler.onDeleteCustomField(customFieldsItem);
                }
                break;
            }
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
