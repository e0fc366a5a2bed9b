/*
 * Binds the item edit form. Its single variable, notes, is passed to ViewBindings visibility
 * helpers for the switch, the five input layouts and the action text whenever it changes or a full
 * rebind runs. The action text gets one IndexedClickListener, attached on full rebind, whose
 * callback onItemClick flips the switch. No values are observed, so onFieldChange always returns
 * false.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.bindings.ViewBindings;
import app.listener2.IndexedClickListener;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;
import com.google.android.material.textfield.TextInputLayout;

public class EditItemFormBinding extends EditItemBinding implements IndexedClickListener.IndexedClickCallback{

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Views with ids sit in slots 8 to 14; slots 1 to 7 are bound views found by their tags,
        // and slot 0 is the root.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolBar, 8);
        viewsWithIds.put(R.id.et_username, 9);
        viewsWithIds.put(R.id.et_password, 10);
        viewsWithIds.put(R.id.et_notes, 11);
        viewsWithIds.put(R.id.notesLimit, 12);
        viewsWithIds.put(R.id.et_customFieldTitle, 13);
        viewsWithIds.put(R.id.et_customFieldValue, 14);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final TextView actionText;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener actionClickListener;

    public EditItemFormBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 slots cover indices 0 to 14.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 15, includes, viewsWithIds));
    }
    private EditItemFormBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, because notes is a plain String and nothing is observed.
        super(bindingComponent, root, 0
            , (IdentityEditText) bindings[13]
            , (IdentityEditText) bindings[14]
            , (IdentityEditText) bindings[11]
            , (IdentityEditText) bindings[10]
            , (IdentityEditText) bindings[9]
            , (Switch) bindings[6]
            , (TextInputLayout) bindings[4]
            , (TextInputLayout) bindings[5]
            , (TextInputLayout) bindings[3]
            , (TextInputLayout) bindings[2]
            , (TextInputLayout) bindings[1]
            , (TextView) bindings[12]
            , (Toolbar) bindings[8]
            );
        // These tags marked the bound views during mapping and are cleared once the slots are
        // filled.
        this.toggleSwitch.setTag(null);
        this.passwordLayout.setTag(null);
        this.usernameLayout.setTag(null);
        this.notesLayout.setTag(null);
        this.customTitleLayout.setTag(null);
        this.customValueLayout.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The action text in slot 7 is kept private, so only this class reaches it, not callers of
        // EditItemBinding.
        this.actionText = (TextView) bindings[7];
        this.actionText.setTag(null);
        setRootTag(root);
        // listeners
        actionClickListener = new IndexedClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is full rebind and passes both the 0x3 and the 0x2 masks, so the first pass
                // sets visibilities and attaches the listener.
                dirtyFlags = 0x2L;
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
        return false;
    }
    @Override
    public void setNotes(@Nullable String Notes) {
        this.notes = Notes;
        synchronized(this) {
            // 0x1 passes only the 0x3 mask, so a new notes value reruns the visibility calls
            // without reattaching the listener.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int i, android.view.View view) {
        // a click on the action text flips the switch
        CompoundButton toggle = this.toggleSwitch;
        // The index i is not checked; only the action text carries this callback.
        if (toggle != null) {
            toggle.isChecked();
            Switch toggleSwitch = this.toggleSwitch;
            // Each click inverts the current state: a checked switch becomes unchecked, and an
            // unchecked one becomes checked.
            toggleSwitch.setChecked(!toggleSwitch.isChecked());
        }
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Taking and clearing the flags under the lock lets a setNotes call made during this
            // pass schedule a new one.
            this.dirtyFlags = 0;
        }
        String notes = this.notes;

        // Every visibility helper receives the same notes value; which views end up shown is
        // decided inside ViewBindings.
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindings.setCustomFieldsVisibility(this.toggleSwitch, notes);
            ViewBindings.setCredentialsVisibility(this.passwordLayout, notes);
            ViewBindings.setCredentialsVisibility(this.usernameLayout, notes);
            ViewBindings.setNotesVisibility(this.notesLayout, notes);
            ViewBindings.setCustomFieldsVisibility(this.customTitleLayout, notes);
            ViewBindings.setCustomFieldsVisibility(this.customValueLayout, notes);
            ViewBindings.setCustomFieldsVisibility(this.actionText, notes);
        }
        // The listener never changes, so it is set only on full rebind.
        if ((dirtyFlags & 0x2L) != 0) {
            this.actionText.setOnClickListener(this.actionClickListener);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): notes
        flag 1 (0x2L): full rebind
    flag mapping end*/

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
