/*
 * Describes one row of the secured-items list. Final fields reference the card, icon, texts, owner
 * card, action layout, swipe container and buttons. Two nullable variables hold the
 * SecuredItemsInfo being shown and the SecuredItemsListener that receives clicks. A concrete
 * subclass implements the setters that store these variables, and getListener exposes the current
 * listener.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import app.adapter.SecuredItemsListener;
import com.telravio.android.rest.data.SecuredItemsInfo;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.card.MaterialCardView;

public abstract class SecuredItemBinding extends ViewDataBinding {
    @NonNull
    public final CardView cardView;
    @NonNull
    public final Guideline guideline;
    @NonNull
    public final TextView descriptionText;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final MaterialCardView ownerCard;
    @NonNull
    public final LinearLayoutCompat secureActionLayout;
    @NonNull
    public final ImageButton moreButton;
    @NonNull
    public final RelativeLayout approveLayout;
    /**
     * Both item and listener are null until their setters run, and a null value is allowed for
     * either.
     */
    @Nullable
    protected SecuredItemsInfo item;
    @Nullable
    protected SecuredItemsListener listener;
    @NonNull
    public final SwipeLayout swipeLayout;
    @NonNull
    public final TextView seeAllText;

    /**
     * The parameters follow neither field order nor layout order, and swipeLayout and seeAllText
     * come last. A subclass must map its view slots to this list.
     */
    protected SecuredItemBinding(final Object o, final View view, final int n, final CardView cardView, final Guideline guideline, final TextView descriptionText, final ImageView iconImage, final TextView nameText, final MaterialCardView ownerCard, final LinearLayoutCompat secureActionLayout, final ImageButton moreButton, final RelativeLayout approveLayout, final SwipeLayout swipeLayout, final TextView seeAllText) {
        super(o, view, n);
        this.cardView = cardView;
        this.guideline = guideline;
        this.descriptionText = descriptionText;
        this.iconImage = iconImage;
        this.nameText = nameText;
        this.ownerCard = ownerCard;
        this.secureActionLayout = secureActionLayout;
        this.moreButton = moreButton;
        this.approveLayout = approveLayout;
        this.swipeLayout = swipeLayout;
        this.seeAllText = seeAllText;
    }
    
    @Nullable
    public SecuredItemsListener getListener() {
        // Returns whatever the subclass's setListener last stored, which may be null.
        return this.listener;
    }
    
    public abstract void setItem(@Nullable final SecuredItemsInfo p0);

    public abstract void setListener(@Nullable final SecuredItemsListener p0);
}
