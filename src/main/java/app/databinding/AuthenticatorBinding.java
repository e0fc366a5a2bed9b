/*
 * Holds typed references to the twelve views of the authenticator screen, so callers reach them
 * directly instead of looking them up. A concrete subclass locates the views and hands them to the
 * protected constructor in a fixed order, and each one is stored once in a public final field. No
 * binding logic lives here: dirty tracking, observing and rebinding are left to ViewDataBinding
 * and the subclass.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class AuthenticatorBinding extends ViewDataBinding {


    @NonNull
    public final LinearLayout statusLayout;
    @NonNull
    public final LinearLayout rootLayout;
    @NonNull
    public final ProgressBar loadingProgress;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView statusLabel;
    @NonNull
    public final LinearLayout authenticatorTextLayout;
    @NonNull
    public final TextView timeText;
    @NonNull
    public final RelativeLayout toggleLayout;
    @NonNull
    public final TextView submitButton;
    @NonNull
    public final ImageView keyImage;
    @NonNull
    public final ImageView moreInfoButton;
    @NonNull
    public final ImageView toggleArrowImage;


    /**
     * Arguments are matched by position, and several parameter names differ from the fields they
     * fill, so a subclass must keep this exact order.
     */
    protected AuthenticatorBinding(Object bindingComponent, View root, int localFieldCount
        , LinearLayout authenticatiorStatusLayout
        , LinearLayout authenticatorLayout
        , ProgressBar authenticatorLoading
        , TextView authenticatorStatus
        , TextView authenticatorText
        , LinearLayout authenticatorTextLayout
        , TextView authenticatorTimeText
        , RelativeLayout authenticatorToggleLayout
        , TextView btnSubmitAuthOtp
        , ImageView keyImage
        , ImageView moreInfoButton
        , ImageView toggleArrowImage
        ) {
        super(bindingComponent, root, localFieldCount);
        this.statusLayout = authenticatiorStatusLayout;
        this.rootLayout = authenticatorLayout;
        this.loadingProgress = authenticatorLoading;
        this.statusText = authenticatorStatus;
        // statusLabel takes the authenticatorText view while statusText takes authenticatorStatus;
        // keep that pairing when renaming either side.
        this.statusLabel = authenticatorText;
        this.authenticatorTextLayout = authenticatorTextLayout;
        this.timeText = authenticatorTimeText;
        this.toggleLayout = authenticatorToggleLayout;
        this.submitButton = btnSubmitAuthOtp;
        this.keyImage = keyImage;
        this.moreInfoButton = moreInfoButton;
        this.toggleArrowImage = toggleArrowImage;
    }


}
