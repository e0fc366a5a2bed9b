/*
 * Declares the views and bound variables of a secure item detail layout binding and leaves the
 * binding logic to a subclass. A subclass passes the inflated views into the protected
 * constructor, which stores each one in a public final field of the same name. The subclass also
 * implements the ten abstract setters for the variables. The four public accessors read the
 * protected variable fields back, so their values are only as current as the subclass's setters
 * make them.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.adapter.SectionToggleListener;
import app.adapter.SecureItemActionListener;

import com.telravio.android.rest.data.pojo.alrovan.SecureItem;

public abstract class SecureItemDetailBindingBase extends ViewDataBinding {

    @NonNull
    public final View rootView;

    @NonNull
    public final ImageView imagePrimary;

    @NonNull
    public final ImageView imageSecondary;

    @NonNull
    public final ImageView imageAction;

    @NonNull
    public final ImageView imageBadge;

    @NonNull
    public final CardView cardContainer;

    @NonNull
    public final ImageView imageExtra;

    @NonNull
    public final TextView labelPrimary;

    @NonNull
    public final Space spacer;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final View dividerTop;

    @NonNull
    public final View dividerBottom;

    @NonNull
    public final LinearLayoutCompat actionsLeft;

    @NonNull
    public final LinearLayoutCompat actionsRight;

    @NonNull
    public final ImageView imageIcon;

    @NonNull
    public final TextView labelName;

    @NonNull
    public final TextView labelDetail;

    @NonNull
    public final TextView labelStatus;

    @NonNull
    public final TextView labelDate;

    @NonNull
    public final TextView labelUser;

    @NonNull
    public final TextView labelHost;

    @NonNull
    public final TextView labelAddress;

    @NonNull
    public final TextView labelOwner;

    @NonNull
    public final TextView labelDescription;

    @NonNull
    public final ConstraintLayout layoutDetails;

    @NonNull
    public final TextView labelExpiry;

    @NonNull
    public final ConstraintLayout layoutFooter;

    @NonNull
    public final ConstraintLayout layoutHeader;

    @NonNull
    public final TextView labelCount;

    @NonNull
    public final TextView labelHint;

    @NonNull
    public final ImageView imageStatus;

    @NonNull
    public final TextView labelSecondary;

    @NonNull
    public final ConstraintLayout layoutActions;

    @NonNull
    public final LinearLayoutCompat actionsBar;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView labelTertiary;

    @NonNull
    public final TextView labelQuaternary;

    @NonNull
    public final ConstraintLayout layoutExtra;

    @NonNull
    public final TextView labelFirst;

    @NonNull
    public final TextView labelSecond;

    @NonNull
    public final ConstraintLayout layoutBottom;

    protected SecureItemDetailBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                          View rootView, ImageView imagePrimary, ImageView imageSecondary,
                                          ImageView imageAction, ImageView imageBadge, CardView cardContainer,
                                          ImageView imageExtra, TextView labelPrimary, Space spacer,
                                          ConstraintLayout contentLayout, View dividerTop, View dividerBottom,
                                          LinearLayoutCompat actionsLeft, LinearLayoutCompat actionsRight,
                                          ImageView imageIcon, TextView labelName, TextView labelDetail,
                                          TextView labelStatus, TextView labelDate, TextView labelUser,
                                          TextView labelHost, TextView labelAddress, TextView labelOwner,
                                          TextView labelDescription, ConstraintLayout layoutDetails,
                                          TextView labelExpiry, ConstraintLayout layoutFooter,
                                          ConstraintLayout layoutHeader, TextView labelCount, TextView labelHint,
                                          ImageView imageStatus, TextView labelSecondary,
                                          ConstraintLayout layoutActions, LinearLayoutCompat actionsBar, View divider,
                                          TextView labelTertiary, TextView labelQuaternary,
                                          ConstraintLayout layoutExtra, TextView labelFirst, TextView labelSecond,
                                          ConstraintLayout layoutBottom) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootView = rootView;
        this.imagePrimary = imagePrimary;
        this.imageSecondary = imageSecondary;
        this.imageAction = imageAction;
        this.imageBadge = imageBadge;
        this.cardContainer = cardContainer;
        this.imageExtra = imageExtra;
        this.labelPrimary = labelPrimary;
        this.spacer = spacer;
        this.contentLayout = contentLayout;
        this.dividerTop = dividerTop;
        this.dividerBottom = dividerBottom;
        this.actionsLeft = actionsLeft;
        this.actionsRight = actionsRight;
        this.imageIcon = imageIcon;
        this.labelName = labelName;
        this.labelDetail = labelDetail;
        this.labelStatus = labelStatus;
        this.labelDate = labelDate;
        this.labelUser = labelUser;
        this.labelHost = labelHost;
        this.labelAddress = labelAddress;
        this.labelOwner = labelOwner;
        this.labelDescription = labelDescription;
        this.layoutDetails = layoutDetails;
        this.labelExpiry = labelExpiry;
        this.layoutFooter = layoutFooter;
        this.layoutHeader = layoutHeader;
        this.labelCount = labelCount;
        this.labelHint = labelHint;
        this.imageStatus = imageStatus;
        this.labelSecondary = labelSecondary;
        this.layoutActions = layoutActions;
        this.actionsBar = actionsBar;
        this.divider = divider;
        this.labelTertiary = labelTertiary;
        this.labelQuaternary = labelQuaternary;
        this.layoutExtra = layoutExtra;
        this.labelFirst = labelFirst;
        this.labelSecond = labelSecond;
        this.layoutBottom = layoutBottom;
    }

    /**
     * Null until assigned.
     */
    @Nullable
    protected SecureItem secureItem;

    @Nullable
    protected String title;

    /**
     * Holds a SectionToggleListener, which getViewState returns as is, possibly null.
     */
    @Nullable
    protected SectionToggleListener viewState;

    /**
     * Holds a SecureItemActionListener, and no accessor in this class returns it.
     */
    @Nullable
    protected SecureItemActionListener pageState;

    /**
     * Boxed so that a missing count (null) is distinct from a count of 0.
     */
    @Nullable
    protected Integer count;

    /**
     * Null until assigned.
     */
    @Nullable
    protected String subtitle;

    /**
     * Read by isFavorite. It is false until assigned.
     */
    protected boolean isVisible;

    /**
     * Like the other boolean flags, this is false until a subclass assigns it.
     */
    protected boolean isChecked;

    protected boolean isEnabled;

    /**
     * No accessor in this class returns isLoading.
     */
    protected boolean isLoading;

    /**
     * The setters are abstract. The accessors below return the protected fields, so they reflect a
     * setter's value only if the implementation writes the matching field.
     */
    public abstract void setCount(@Nullable Integer count);

    public abstract void setLoading(boolean isLoading);

    public abstract void setViewState(@Nullable SectionToggleListener viewState);

    public abstract void setChecked(boolean isChecked);

    public abstract void setSecureItem(@Nullable SecureItem item);

    public abstract void setPageState(@Nullable SecureItemActionListener pageState);

    public abstract void setEnabled(boolean isEnabled);

    public abstract void setVisible(boolean isVisible);

    public abstract void setTitle(@Nullable String title);

    public abstract void setSubtitle(@Nullable String title);

    /**
     * Returns the isVisible flag, so the subclass's setVisible decides what this reports. It is
     * false before any assignment.
     */
    public boolean isFavorite() {
        return isVisible;
    }

    @Nullable
    public SectionToggleListener getViewState() {
        return viewState;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
