/*
 * Binds the share layout to a share view model and a detail model. Setting either model, or a
 * change in one of the detail model's three observed LiveData values (start time, share usernames,
 * end time), sets a bit in dirtyFlags and requests a rebind; executeBindings snapshots and clears
 * the flags and applies only the masked parts. The view model supplies one shared focus listener
 * for the three edit texts, while the detail model's times are written as date text and the
 * usernames as plain text.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import adapters.TextBindingAdapter;
import app.bindings.ViewBindings;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;
import com.google.android.material.textfield.TextInputLayout;

import credentials.viewmodel.ShareViewModel;
import alrovan.viewmodel.AlroVanShareViewModel;

public class ShareBinding extends ShareBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 4 to 13 are found by id and cast by the constructor to base-class view types;
        // slots 1 to 3 are the three bound edit texts.
        sViewsWithIds.put(R.id.toolBar, 4);
        sViewsWithIds.put(R.id.sharewithtitle, 5);
        sViewsWithIds.put(R.id.permissiontitle, 6);
        sViewsWithIds.put(R.id.radioGroup, 7);
        sViewsWithIds.put(R.id.permissionTypeView, 8);
        sViewsWithIds.put(R.id.permissionTypeEdit, 9);
        sViewsWithIds.put(R.id.starttimetv, 10);
        sViewsWithIds.put(R.id.layout_sharestarttime, 11);
        sViewsWithIds.put(R.id.endtimetv, 12);
        sViewsWithIds.put(R.id.layout_shareendtime, 13);
    }
    // views
    private final ConstraintLayout rootLayout;

    // reused focus listener bound to the current viewModel
    private FocusListener viewModelOnFocusListenerCache;

    // State: 0x1 start time, 0x2 share usernames, 0x4 end time, 0x8 viewModel, 0x10 detailModel, 0x20 invalidate all
    private long dirtyFlags = -1L;

    public ShareBinding(DataBindingComponent bindingComponent, View root) {
        // Fourteen slots, with slot 0 the root ConstraintLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private ShareBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot-to-field mapping: 3 nameInput, 2 valueInput, 1 noteInput, 12 heading, 13
        // nameLayout, 11 valueLayout, 9 optionYes, 8 optionNo, 6 optionLabel, 7 optionGroup, 5
        // captionLabel, 10 hintLabel, 4 toolbar; each base field holds the view with that slot's
        // id.
        super(bindingComponent, root, 3
                , (TextView) bindings[12]
                , (IdentityEditText) bindings[3]
                , (IdentityEditText) bindings[2]
                , (IdentityEditText) bindings[1]
                , (TextInputLayout) bindings[13]
                , (TextInputLayout) bindings[11]
                , (RadioButton) bindings[9]
                , (RadioButton) bindings[8]
                , (TextView) bindings[6]
                , (RadioGroup) bindings[7]
                , (TextView) bindings[5]
                , (TextView) bindings[10]
                , (Toolbar) bindings[4]
        );
        // Clears the binding tags on the three edit texts and the root once mapping is done.
        this.nameInput.setTag(null);
        this.valueInput.setTag(null);
        this.noteInput.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    /**
     * Each onChange handler sets its bit only for field id 0 and returns true so a rebind follows:
     * end time maps to 0x4, share usernames to 0x2 and start time to 0x1.
     */
    private boolean onChangeDetailModelEndTime(androidx.lifecycle.MutableLiveData<Long> detailModelEndTime, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDetailModelShareUsernames(androidx.lifecycle.MutableLiveData<String> detailModelShareUsernames, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDetailModelStartTime(androidx.lifecycle.MutableLiveData<Long> detailModelStartTime, int fieldID) {
        if (fieldID == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(ShareViewModel viewModel) {
        // Flag 0x8 matches only the 0x28 mask, so a new view model just re-points the focus
        // listener without re-reading any detail value.
        this.viewModel = viewModel;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public void setDetailModel(AlroVanShareViewModel detailModel) {
        // Flag 0x10 is in each detail mask (0x31, 0x32, 0x34), so a new detail model re-reads all
        // three values and moves the LiveData registrations.
        this.detailModel = detailModel;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns the invalidate-all bit 0x20, which every mask contains, so the next pass
            // applies everything.
            dirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copies and clears under the lock, so bits set during the pass survive for the next
            // one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ShareViewModel viewModel = this.viewModel;
        AlroVanShareViewModel detailModel = this.detailModel;
        FocusListener viewModelOnFocusListener;
        long androidxDataBindingViewBindingsDateTextDetailModelStartTimeValueLongValue;
        String detailModelShareUsernamesValue;
        long androidxDataBindingViewBindingsDateTextDetailModelEndTimeValueLongValue;

        // With a view model present, one cached listener is reused across passes and re-pointed
        // via setValue, so the inputs keep the same listener instance. With no view model the
        // listener is null, and the inputs' listeners are removed below.
        if ((dirtyFlags & 0x28L) != 0 && viewModel != null) {
            // read viewModel::onFocusChanged
            FocusListener listener = viewModelOnFocusListenerCache;
            if (listener == null) {
                listener = new FocusListener();
                viewModelOnFocusListenerCache = listener;
            }
            viewModelOnFocusListener = listener.setValue(viewModel);
        } else {
            viewModelOnFocusListener = null;
        }
        // 0x37 covers all three detail masks; with only 0x8 set, the detail model is not read.
        if ((dirtyFlags & 0x37L) != 0) {
            if ((dirtyFlags & 0x31L) != 0) {
                LiveData<Long> detailModelStartTime = null;
                if (detailModel != null) {
                    // read detailModel.getStartTime()
                    detailModelStartTime = detailModel.getStartTime();
                }
                // Registers under id 0, replacing any earlier observer; null drops it.
                updateLiveDataRegistration(0, detailModelStartTime);

                // read safeUnbox(detailModel.getStartTime().getValue())
                androidxDataBindingViewBindingsDateTextDetailModelStartTimeValueLongValue = safeUnbox(
                        detailModelStartTime != null ? detailModelStartTime.getValue() : null);
            } else {
                // The 0L default is applied only when 0x31 does not match, and the view update
                // below also checks 0x31, so this default never reaches a view.
                androidxDataBindingViewBindingsDateTextDetailModelStartTimeValueLongValue = 0L;
            }
            if ((dirtyFlags & 0x32L) != 0) {
                LiveData<String> detailModelShareUsernames = null;
                if (detailModel != null) {
                    // read detailModel.getShareUsernames()
                    detailModelShareUsernames = detailModel.getShareUsernames();
                }
                updateLiveDataRegistration(1, detailModelShareUsernames);

                if (detailModelShareUsernames != null) {
                    // read detailModel.getShareUsernames().getValue()
                    detailModelShareUsernamesValue = detailModelShareUsernames.getValue();
                } else {
                    detailModelShareUsernamesValue = null;
                }
            } else {
                detailModelShareUsernamesValue = null;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                LiveData<Long> detailModelEndTime = null;
                if (detailModel != null) {
                    // read detailModel.getEndTime()
                    detailModelEndTime = detailModel.getEndTime();
                }
                // safeUnbox gives 0L for a missing end time, so an unset end time is passed to
                // setDateText as 0.
                updateLiveDataRegistration(2, detailModelEndTime);

                // read safeUnbox(detailModel.getEndTime().getValue())
                androidxDataBindingViewBindingsDateTextDetailModelEndTimeValueLongValue = safeUnbox(
                        detailModelEndTime != null ? detailModelEndTime.getValue() : null);
            } else {
                androidxDataBindingViewBindingsDateTextDetailModelEndTimeValueLongValue = 0L;
            }
        } else {
            androidxDataBindingViewBindingsDateTextDetailModelStartTimeValueLongValue = 0L;
            androidxDataBindingViewBindingsDateTextDetailModelEndTimeValueLongValue = 0L;
            detailModelShareUsernamesValue = null;
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // Runs on 0x8 and on invalidate-all alike, so clearing the view model detaches the
            // listener from all three inputs.
            this.nameInput.setOnFocusChangeListener(viewModelOnFocusListener);
            this.valueInput.setOnFocusChangeListener(viewModelOnFocusListener);
            this.noteInput.setOnFocusChangeListener(viewModelOnFocusListener);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            // End time goes to nameInput and start time to valueInput. For example, a start-time
            // change sets 0x1, which matches only 0x31, so only valueInput is rewritten.
            ViewBindings.setDateText(this.nameInput, androidxDataBindingViewBindingsDateTextDetailModelEndTimeValueLongValue);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            ViewBindings.setDateText(this.valueInput, androidxDataBindingViewBindingsDateTextDetailModelStartTimeValueLongValue);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            // Usernames go through TextBindingAdapter as they are, null included.
            TextBindingAdapter.setText(this.noteInput, detailModelShareUsernamesValue);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldID, Object object, int fieldID) {
        // Local field ids match the registration ids: 0 start time, 1 share usernames, 2 end time.
        switch (localFieldID) {
            case 0 :
                return onChangeDetailModelStartTime((androidx.lifecycle.MutableLiveData) object, fieldID);
            case 1 :
                return onChangeDetailModelShareUsernames((androidx.lifecycle.MutableLiveData) object, fieldID);
            case 2 :
                return onChangeDetailModelEndTime((androidx.lifecycle.MutableLiveData) object, fieldID);
        }
        return false;
    }

    // callback impls
    public static class FocusListener implements android.view.View.OnFocusChangeListener{
        /**
         * The view model that focus changes are forwarded to; one instance is shared by all three
         * inputs.
         */
        private ShareViewModel value;
        public FocusListener setValue(ShareViewModel value) {
            this.value = value;
            // Returns null for a null model, and the caller then installs a null listener.
            return value == null ? null : this;
        }
        @Override
        public void onFocusChange(android.view.View arg0, boolean arg1) {
            // setValue is only ever called with a non-null view model in executeBindings, so value
            // is set whenever this instance is installed.
            this.value.onFocusChange(arg0, arg1);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
