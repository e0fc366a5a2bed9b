/*
 * Declares the views and variables of the custom field row binding. The row's views are final
 * fields set once in the constructor. Three variables, the item, a show-value flag and a click
 * handler, are stored by subclasses through the abstract setters and read when the views are
 * rebound or clicked. CustomFieldsViewBindingImpl fills the view fields from the inflated layout
 * and turns each setter call into a pending rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem;

import credentials.CredentialViewModel;

public abstract class CustomFieldsViewBinding extends ViewDataBinding {
    public final TextView nameLabel;
    public final TextView valueText;
    public final TextView keyTitle;
    public final View separatorTop;
    public final View separatorBottom;
    public final TextView valueTitle;
    public final ImageButton visibilityButton;
    public final TextView customFieldsContainer;
    /**
     * Read when the key and value text are bound and again at click time; it stays null until
     * setCustomFieldsItem is called.
     */
    protected CustomFieldsItem mCustomFieldsItem;
    protected Boolean mShowValue;
    protected CredentialViewModel mClickHandler;

    protected CustomFieldsViewBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView nameLabel, TextView valueText, TextView keyTitle, View separatorTop, View separatorBottom, TextView valueTitle, ImageButton visibilityButton, TextView customFieldsContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameLabel = nameLabel;
        this.valueText = valueText;
        this.keyTitle = keyTitle;
        this.separatorTop = separatorTop;
        this.separatorBottom = separatorBottom;
        this.valueTitle = valueTitle;
        this.visibilityButton = visibilityButton;
        this.customFieldsContainer = customFieldsContainer;
    }

    public abstract void setCustomFieldsItem(CustomFieldsItem CustomFieldsItem);

    public abstract void setShowValue(Boolean ShowValue);

    public abstract void setClickHandler(CredentialViewModel ClickHandler);
}
