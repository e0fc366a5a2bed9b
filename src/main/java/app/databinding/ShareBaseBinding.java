/*
 * Abstract binding type for the share screen, exposing its heading, three edit texts, two input
 * layouts, yes and no radio buttons with their group and label, a caption, a hint and a toolbar.
 * It also holds a share view model and a detail model, whose setters are abstract so a subclass
 * decides how a new model is stored and rebound.
 */
package app.databinding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.google.android.material.textfield.TextInputLayout;

import credentials.viewmodel.ShareViewModel;
import alrovan.viewmodel.AlroVanShareViewModel;

abstract public class ShareBaseBinding extends ViewDataBinding {

    public final TextView heading;

    public final IdentityEditText nameInput;

    public final IdentityEditText valueInput;

    public final IdentityEditText noteInput;

    public final TextInputLayout nameLayout;

    public final TextInputLayout valueLayout;

    public final RadioButton optionYes;

    public final RadioButton optionNo;

    public final TextView optionLabel;

    public final RadioGroup optionGroup;

    public final TextView captionLabel;

    public final TextView hintLabel;

    public final Toolbar toolbar;

    /**
     * Bound variables, null until a subclass setter stores them; the subclass binding code reads
     * them from these fields.
     */
    protected ShareViewModel viewModel;

    protected AlroVanShareViewModel detailModel;

    /**
     * Only setters are declared; no getters exist, so the models are read back only through the
     * protected fields.
     */
    public abstract void setViewModel(ShareViewModel viewModel);
    public abstract void setDetailModel(AlroVanShareViewModel detailModel);
    /**
     * Each argument is stored unchecked, so which view a field refers to depends entirely on what
     * the subclass passes in that position.
     */
    protected ShareBaseBinding(Object bindingComponent, View root, int localFieldCount,
            android.widget.TextView heading, com.telravio.directcontrol.utilities.ui.IdentityEditText nameInput, com.telravio.directcontrol.utilities.ui.IdentityEditText valueInput,
            com.telravio.directcontrol.utilities.ui.IdentityEditText noteInput, com.google.android.material.textfield.TextInputLayout nameLayout,
            com.google.android.material.textfield.TextInputLayout valueLayout, android.widget.RadioButton optionYes, android.widget.RadioButton optionNo, android.widget.TextView optionLabel,
            android.widget.RadioGroup optionGroup, android.widget.TextView captionLabel, android.widget.TextView hintLabel, androidx.appcompat.widget.Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.heading = heading;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
        this.noteInput = noteInput;
        this.nameLayout = nameLayout;
        this.valueLayout = valueLayout;
        this.optionYes = optionYes;
        this.optionNo = optionNo;
        this.optionLabel = optionLabel;
        this.optionGroup = optionGroup;
        this.captionLabel = captionLabel;
        this.hintLabel = hintLabel;
        this.toolbar = toolbar;
    }

}
