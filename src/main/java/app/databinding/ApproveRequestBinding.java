/*
 * Holds typed references to the named views of the approve-request screen, so callers reach them
 * as fields instead of looking them up by id. The abstract class only stores the views. A concrete
 * subclass maps the inflated layout into an array and passes each element to the constructor,
 * which copies it into the matching final field. The fields are assigned once and keep those
 * references for the life of the binding.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.WebImageView;

/**
 * Declares no bound variables and no setters, so its public surface is these view fields plus what
 * ViewDataBinding itself provides.
 */
public abstract class ApproveRequestBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout btnApprove;
    @NonNull
    public final RelativeLayout btnDeny;
    @NonNull
    public final Button firstNumber;
    @NonNull
    public final Guideline glCenter;
    @NonNull
    public final ImageView ibApproveIcon;
    @NonNull
    public final ImageView ibDenyIcon;
    @NonNull
    public final ImageView ivApps;
    @NonNull
    public final WebImageView ivBanner;
    @NonNull
    public final ImageView ivLocation;
    @NonNull
    public final ImageView ivUser;
    @NonNull
    public final TextView approveNumInfo;
    @NonNull
    public final LinearLayout approveNumberLayout;
    @NonNull
    public final Button secondNumber;
    @NonNull
    public final Button thirdNumber;
    @NonNull
    public final AppCompatTextView tvAppMail;
    @NonNull
    public final TextView tvApproveSign;
    @NonNull
    public final TextView tvLocation;
    @NonNull
    public final TextView tvUserMail;
    @NonNull
    public final View vApp;
    @NonNull
    public final View vUser;

    /**
     * The parameters come in a different order from the field declarations, so a subclass must
     * pass views in this parameter order. For example, approveNumInfo is the fourth argument even
     * though btnApprove is the first field. The object, root view and int arguments are handed to
     * ViewDataBinding unchanged.
     */
    protected ApproveRequestBinding(final Object o, final View view, final int n, final TextView approveNumInfo, final LinearLayout approveNumberLayout, final RelativeLayout btnApprove, final RelativeLayout btnDeny, final Button firstNumber, final Guideline glCenter, final ImageView ibApproveIcon, final ImageView ibDenyIcon, final ImageView ivApps, final WebImageView ivBanner, final ImageView ivLocation, final ImageView ivUser, final Button secondNumber, final Button thirdNumber, final AppCompatTextView tvAppMail, final TextView tvApproveSign, final TextView tvLocation, final TextView tvUserMail, final View vApp, final View vUser) {
        super(o, view, n);
        this.approveNumInfo = approveNumInfo;
        this.approveNumberLayout = approveNumberLayout;
        this.btnApprove = btnApprove;
        this.btnDeny = btnDeny;
        this.firstNumber = firstNumber;
        this.glCenter = glCenter;
        this.ibApproveIcon = ibApproveIcon;
        this.ibDenyIcon = ibDenyIcon;
        this.ivApps = ivApps;
        this.ivBanner = ivBanner;
        this.ivLocation = ivLocation;
        this.ivUser = ivUser;
        this.secondNumber = secondNumber;
        this.thirdNumber = thirdNumber;
        this.tvAppMail = tvAppMail;
        this.tvApproveSign = tvApproveSign;
        this.tvLocation = tvLocation;
        this.tvUserMail = tvUserMail;
        this.vApp = vApp;
        this.vUser = vUser;
    }
}
