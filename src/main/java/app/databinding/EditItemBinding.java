/*
 * Holds the views of the item edit form, all passed in once by a subclass: five text inputs, five
 * input layouts, a switch, a notes limit label and a toolbar. The only variable is notes, kept in
 * a protected field and set through the abstract setNotes.
 */
package app.databinding;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class EditItemBinding extends ViewDataBinding {


    @NonNull
    public final IdentityEditText customTitleEdit;
    @NonNull
    public final IdentityEditText customValueEdit;
    @NonNull
    public final IdentityEditText notesEdit;
    @NonNull
    public final IdentityEditText passwordEdit;
    @NonNull
    public final IdentityEditText usernameEdit;
    @NonNull
    public final Switch toggleSwitch;
    @NonNull
    public final TextInputLayout passwordLayout;
    @NonNull
    public final TextInputLayout usernameLayout;
    @NonNull
    public final TextInputLayout notesLayout;
    @NonNull
    public final TextInputLayout customTitleLayout;
    @NonNull
    public final TextInputLayout customValueLayout;
    @NonNull
    public final TextView notesLimitText;
    @NonNull
    public final Toolbar toolbar;


    /**
     * Arguments are matched by position: etCustomFieldTitle and etCustomFieldValue fill
     * customTitleEdit and customValueEdit, and notesLimit fills notesLimitText, so a subclass must
     * keep this order.
     */
    protected EditItemBinding(Object bindingComponent, View root, int localFieldCount
        , IdentityEditText etCustomFieldTitle
        , IdentityEditText etCustomFieldValue
        , IdentityEditText notesEdit
        , IdentityEditText passwordEdit
        , IdentityEditText usernameEdit
        , Switch toggleSwitch
        , TextInputLayout passwordLayout
        , TextInputLayout usernameLayout
        , TextInputLayout notesLayout
        , TextInputLayout customTitleLayout
        , TextInputLayout customValueLayout
        , TextView notesLimit
        , Toolbar toolbar
        ) {
        super(bindingComponent, root, localFieldCount);
        this.customTitleEdit = etCustomFieldTitle;
        this.customValueEdit = etCustomFieldValue;
        this.notesEdit = notesEdit;
        this.passwordEdit = passwordEdit;
        this.usernameEdit = usernameEdit;
        this.toggleSwitch = toggleSwitch;
        this.passwordLayout = passwordLayout;
        this.usernameLayout = usernameLayout;
        this.notesLayout = notesLayout;
        this.customTitleLayout = customTitleLayout;
        this.customValueLayout = customValueLayout;
        this.notesLimitText = notesLimit;
        this.toolbar = toolbar;
    }

    /**
     * In EditItemFormBinding this value is handed to every ViewBindings visibility call in
     * executeBindings; null is accepted.
     */
    public abstract void setNotes(@Nullable String Notes);

    /**
     * Read only when bindings execute; may be null.
     */
    @Nullable
    protected String notes;

}
