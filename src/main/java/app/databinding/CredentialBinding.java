/*
 * Base for the credential row binding. It holds the detail text, title text and checkbox views,
 * and it declares the item and presenter variables that a subclass stores and binds through the
 * abstract setters.
 */
package app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.credential.CredentialItem;
import app.presenter.CredentialPresenter;

public abstract class CredentialBinding extends ViewDataBinding {


    @NonNull
    public final TextView detailText;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final CheckBox checkBox;


    protected CredentialBinding(Object bindingComponent, View root, int localFieldCount
        , TextView detailText
        , TextView titleText
        , CheckBox checkBox
        ) {
        super(bindingComponent, root, localFieldCount);
        this.detailText = detailText;
        this.titleText = titleText;
        this.checkBox = checkBox;
    }

    public abstract void setItem(@Nullable CredentialItem Item);
    public abstract void setPresenter(@Nullable CredentialPresenter Presenter);

    /**
     * Stored by setItem and read when bindings run or the row is clicked; it may be null.
     */
    @Nullable
    protected CredentialItem item;
    @Nullable
    protected CredentialPresenter presenter;

}
