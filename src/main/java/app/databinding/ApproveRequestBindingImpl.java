/*
 * Concrete binding for the approve-request layout. It maps the inflated view tree into a 21-slot
 * array and casts each slot to the view type the parent constructor expects. No variables are
 * bound, so executeBindings only clears the pending state and changes no view. invalidateAll and
 * hasPendingBindings drive the library's rebind cycle, and the shared dirty value is read and
 * written only under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

public class ApproveRequestBindingImpl extends ApproveRequestBinding {
    /**
     * The layout has no included sub-layouts, so mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    
    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is left for the
     * root, which is the view passed in and needs no id entry.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    /**
     * Nonzero means a rebind is pending. Once the constructor has finished, it holds only 1 or 0.
     */
    private long mDirtyFlags;
    
    @NonNull
    private final ConstraintLayout mboundView0;
    
    public ApproveRequestBindingImpl(final DataBindingComponent dataBindingComponent, final View view) {
        // The count 21 sizes the array to hold slots 0 through 20, which matches the highest index
        // registered in the static block.
        this(dataBindingComponent, view, ViewDataBinding.mapBindings(dataBindingComponent, view, 21, ApproveRequestBindingImpl.sIncludes, ApproveRequestBindingImpl.sViewsWithIds));
    }
    
    private ApproveRequestBindingImpl(final DataBindingComponent dataBindingComponent, final View view, final Object[] array) {
        // Each cast follows the slot registered in the static block. R.id.iv_banner is stored at
        // 1, so array[1] becomes ivBanner. array[11] (approve_num_info) goes first because
        // approveNumInfo leads the parent's parameter list.
        super(dataBindingComponent, view, 0, (TextView)array[11], (LinearLayout)array[12], (RelativeLayout)array[19], (RelativeLayout)array[17], (Button)array[13], (Guideline)array[16], (ImageView)array[20], (ImageView)array[18], (ImageView)array[6], (WebImageView)array[1], (ImageView)array[9], (ImageView)array[3], (Button)array[14], (Button)array[15], (AppCompatTextView)array[7], (TextView)array[2], (TextView)array[10], (TextView)array[4], (View)array[8], (View)array[5]);
        // All bits start set; invalidateAll below narrows this to the single bit 1 before
        // scheduling the first pass.
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout)array[0];
        // Clears the root's tag after mapping; setRootTag then associates this binding with the
        // root view.
        this.mboundView0.setTag((Object)null);
        this.setRootTag(view);
        this.invalidateAll();
    }
    
    @Override
    protected void executeBindings() {
        // No view depends on a variable, so a binding pass only marks the binding clean, under the
        // same lock that invalidateAll uses.
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(final int n, final Object o, final int n2) {
        // No observable fields are registered, so a field change never triggers a rebind.
        return false;
    }
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.iv_banner, 1);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.tvApproveSign, 2);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.iv_user, 3);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.tv_user_mail, 4);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.v_user, 5);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.iv_apps, 6);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.tv_app_mail, 7);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.v_app, 8);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.iv_location, 9);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.tv_location, 10);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.approve_num_info, 11);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.approve_number_layout, 12);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.first_number, 13);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.second_number, 14);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.third_number, 15);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.gl_center, 16);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.btn_deny, 17);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.ib_deny_icon, 18);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.btn_approve, 19);
        ApproveRequestBindingImpl.sViewsWithIds.put(R.id.ib_approve_icon, 20);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
