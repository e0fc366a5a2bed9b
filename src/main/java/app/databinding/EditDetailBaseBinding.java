/*
 * Abstract binding type for an edit-detail screen: it exposes the layout's views as public final
 * fields and keeps the bound variables (two strings, two view models and two Boolean flags) in
 * protected fields. Subclasses supply the views through the constructor and implement the abstract
 * setters, while the binding code reads the variables from the protected fields. Only shareable
 * and editable have getters here, and those read the fields directly.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import credentials.CredentialViewModel;
import alrovan.viewmodel.SecureItemCreateEditViewModel;

abstract public class EditDetailBaseBinding extends ViewDataBinding {

    public final ImageView avatar;

    public final Barrier inputBarrier;

    public final CardView card;

    public final ImageView icon;

    public final TextView label;

    public final LinearLayoutCompat infoRow;

    public final TextView valueLabel;

    public final TextView hintLabel;

    public final TextView statusLabel;

    public final IdentityEditText nameInput;

    public final IdentityEditText emailInput;

    public final IdentityEditText phoneInput;

    public final IdentityEditText addressInput;

    public final IdentityEditText notesInput;

    public final ImageView actionIcon;

    public final TextView actionLabel;

    public final LinearLayoutCompat actionPanel;

    public final RelativeLayout startPanel;

    public final TextView startLabel;

    public final RelativeLayout endPanel;

    public final RelativeLayout footerPanel;

    public final TextView footerLabel;

    public final IdentityEditText searchInput;

    public final FloatingActionButton saveButton;

    public final TextView saveLabel;

    public final LinearLayoutCompat bottomRow;

    public final Toolbar toolbar;

    public final TextView primaryText;

    public final TextView secondaryText;

    /**
     * Bound variables live here so subclass binding code can read them; nothing in this class
     * writes them.
     */
    protected String title;

    protected CredentialViewModel viewModel;

    protected String subtitle;

    /**
     * Returns the stored wrapper as is, so it is null until a setter implementation assigns a
     * value.
     */
    public Boolean getShareable() {
        return shareable;
    }
    /**
     * getShareable reads only the field, so an implementation that does not assign shareable
     * leaves the getter returning the old value.
     */
    public abstract void setShareable(Boolean shareable);

    public Boolean getEditable() {
        return editable;
    }
    /**
     * The same contract as setShareable applies: getEditable sees only what the implementation
     * stores in editable.
     */
    public abstract void setEditable(Boolean editable);

    /**
     * Boxed Boolean, so null is a possible third state; a caller that unboxes it must check for
     * null first.
     */
    protected Boolean shareable;

    protected Boolean editable;

    protected SecureItemCreateEditViewModel itemModel;

    /**
     * No getters exist for these four, so the protected fields are the only place their values can
     * be read back.
     */
    public abstract void setViewModel(CredentialViewModel viewModel);
    public abstract void setTitle(String title);
    public abstract void setSubtitle(String subtitle);
    public abstract void setItemModel(SecureItemCreateEditViewModel itemModel);
    /**
     * Parameter order differs from field declaration order: icon comes before card, and
     * inputBarrier follows notesInput. A subclass must therefore pass views by this signature, not
     * by the field list; each argument is stored unchecked.
     */
    protected EditDetailBaseBinding(Object bindingComponent, View root, int localFieldCount,
            android.widget.ImageView avatar, android.widget.ImageView icon, androidx.cardview.widget.CardView card, android.widget.TextView label,
            androidx.appcompat.widget.LinearLayoutCompat infoRow, android.widget.TextView valueLabel, android.widget.TextView hintLabel,
            android.widget.TextView statusLabel, com.telravio.directcontrol.utilities.ui.IdentityEditText nameInput, com.telravio.directcontrol.utilities.ui.IdentityEditText emailInput,
            com.telravio.directcontrol.utilities.ui.IdentityEditText phoneInput, com.telravio.directcontrol.utilities.ui.IdentityEditText addressInput,
            com.telravio.directcontrol.utilities.ui.IdentityEditText notesInput, androidx.constraintlayout.widget.Barrier inputBarrier, android.widget.ImageView actionIcon, android.widget.TextView actionLabel,
            androidx.appcompat.widget.LinearLayoutCompat actionPanel, android.widget.RelativeLayout startPanel, android.widget.TextView startLabel, android.widget.RelativeLayout endPanel,
            android.widget.RelativeLayout footerPanel, android.widget.TextView footerLabel, com.telravio.directcontrol.utilities.ui.IdentityEditText searchInput,
            com.google.android.material.floatingactionbutton.FloatingActionButton saveButton, android.widget.TextView saveLabel, androidx.appcompat.widget.LinearLayoutCompat bottomRow,
            androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView primaryText, android.widget.TextView secondaryText) {
        super(bindingComponent, root, localFieldCount);
        this.avatar = avatar;
        this.icon = icon;
        this.card = card;
        this.label = label;
        this.infoRow = infoRow;
        this.valueLabel = valueLabel;
        this.hintLabel = hintLabel;
        this.statusLabel = statusLabel;
        this.nameInput = nameInput;
        this.emailInput = emailInput;
        this.phoneInput = phoneInput;
        this.addressInput = addressInput;
        this.notesInput = notesInput;
        this.inputBarrier = inputBarrier;
        this.actionIcon = actionIcon;
        this.actionLabel = actionLabel;
        this.actionPanel = actionPanel;
        this.startPanel = startPanel;
        this.startLabel = startLabel;
        this.endPanel = endPanel;
        this.footerPanel = footerPanel;
        this.footerLabel = footerLabel;
        this.searchInput = searchInput;
        this.saveButton = saveButton;
        this.saveLabel = saveLabel;
        this.bottomRow = bottomRow;
        this.toolbar = toolbar;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

}
