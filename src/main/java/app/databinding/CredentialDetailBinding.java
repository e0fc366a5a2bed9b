/*
 * Binds a credential detail screen's views to a CredentialViewModel, a
 * SecureItemCreateEditViewModel and four plain values (title, subtitle, editable, shareable).
 * Setters and LiveData change callbacks record what changed as bits in dirtyFlags and request a
 * rebind. executeBindings later snapshots and clears those bits, reads the observed values,
 * derives visibility, drawables, enabled states and masked text, and writes only to the views
 * whose inputs changed. Eight IndexedClickListener instances send clicks back through onItemClick
 * to the view model by index. One shared FocusChangeListener forwards focus changes of four inputs
 * to the same view model.
 */
package app.databinding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.content.res.AppCompatResources;
import adapters.TextBindingAdapter;
import app.bindings.ViewBindings;
import app.listener2.IndexedClickListener;
import credentials.CredentialViewModel;
import credentials.DetailsInfo;
import credentials.OwnerInfo;
import alrovan.viewmodel.SecureItemCreateEditViewModel;

/**
 * Extends EditDetailBaseBinding, whose fields hold the views and bound variables; this class adds
 * the change tracking and bind logic, and it receives clicks as the IndexedClickCallback of its
 * listeners.
 */
public class CredentialDetailBinding extends EditDetailBaseBinding implements IndexedClickListener.IndexedClickCallback {
    /**
     * The layout has no included sub-layouts, so mapBindings gets null for them.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps ids of views that have no binding expressions to their slots 25 to 30 in the bindings
     * array, so mapBindings still stores them and the base class gets references to them.
     */
    private static final SparseIntArray viewsWithIds;
    /**
     * The eight click listeners are built once in the constructor with indexes 1 to 8, and each
     * reports its index to onItemClick; executeBindings decides which view gets which one.
     */
    private final View.OnClickListener callback4;
    private final View.OnClickListener callback5;
    private final View.OnClickListener callback2;
    private final View.OnClickListener callback3;
    private final View.OnClickListener callback8;
    private final View.OnClickListener callback1;
    private final View.OnClickListener callback6;
    private final View.OnClickListener callback7;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x10000.
     * Bits 1 to 256 stand for LiveData slots 0 to 8, 512 for viewModel, 1024 title, 2048 subtitle,
     * 4096 editable, 8192 shareable, 32768 itemModel and 65536 a full rebind. Higher bits are only
     * set in executeBindings' local copy, never in this field.
     */
    private long dirtyFlags = -1L;
    /**
     * Created on the first bind that has a non-null view model, then reused and rebound to
     * whichever view model is current.
     */
    private FocusChangeListener focusListener;
    /**
     * The root and the title text are held here rather than in the base class, because the base
     * constructor takes no slots 0 or 7.
     */
    private final ConstraintLayout rootLayout;
    private final TextView titleText;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolBar, 25);
        viewsWithIds.put(R.id.customFieldTxtTitle, 26);
        viewsWithIds.put(R.id.customFieldHolder, 27);
        viewsWithIds.put(R.id.noCustomFields, 28);
        viewsWithIds.put(R.id.shareViewHolder, 29);
        viewsWithIds.put(R.id.guideline, 30);
    }

    /**
     * Lets mapBindings walk the inflated tree into a 31-slot array, then hands that array to the
     * private constructor.
     */
    public CredentialDetailBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 31, includes, viewsWithIds));
    }

    /**
     * Passes the array entries to the base constructor by slot index; the 9 is the number of
     * LiveData slots, matching the cases of onFieldChange.
     */
    private CredentialDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 9, (ImageView) bindings[15], (ImageView) bindings[19], (CardView) bindings[1], (TextView) bindings[21], (LinearLayoutCompat) bindings[27], (TextView) bindings[26], (TextView) bindings[4], (TextView) bindings[23], (IdentityEditText) bindings[5], (IdentityEditText) bindings[9], (IdentityEditText) bindings[14], (IdentityEditText) bindings[18], (IdentityEditText) bindings[11], (Barrier) bindings[30], (ImageView) bindings[2], (TextView) bindings[28], (LinearLayoutCompat) bindings[20], (RelativeLayout) bindings[8], (TextView) bindings[6], (RelativeLayout) bindings[13], (RelativeLayout) bindings[17], (TextView) bindings[16], (IdentityEditText) bindings[3], (FloatingActionButton) bindings[24], (TextView) bindings[22], (LinearLayoutCompat) bindings[29], (Toolbar) bindings[25], (TextView) bindings[12], (TextView) bindings[10]);
        // Clearing each bound view's tag removes the marker the layout used to find it, so the
        // view's tag starts out null.
        this.avatar.setTag(null);
        this.icon.setTag(null);
        this.card.setTag(null);
        this.label.setTag(null);
        this.hintLabel.setTag(null);
        this.statusLabel.setTag(null);
        this.nameInput.setTag(null);
        this.emailInput.setTag(null);
        this.phoneInput.setTag(null);
        this.addressInput.setTag(null);
        this.notesInput.setTag(null);
        this.actionIcon.setTag(null);
        // Slot 0 is the root ConstraintLayout and slot 7 the title text; both are cast and cleared
        // like the others.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (TextView) bindings[7];
        this.titleText.setTag(null);
        this.actionPanel.setTag(null);
        this.startPanel.setTag(null);
        this.startLabel.setTag(null);
        this.endPanel.setTag(null);
        this.footerPanel.setTag(null);
        this.footerLabel.setTag(null);
        this.searchInput.setTag(null);
        this.saveButton.setTag(null);
        this.saveLabel.setTag(null);
        this.primaryText.setTag(null);
        this.secondaryText.setTag(null);
        // Stores this binding on the root view's tag, where DataBindingUtil looks it up.
        setRootTag(root);
        // These indexes must match the cases of onItemClick, since each listener only passes its
        // number back.
        this.callback4 = new IndexedClickListener(this, 4);
        this.callback5 = new IndexedClickListener(this, 5);
        this.callback2 = new IndexedClickListener(this, 2);
        this.callback3 = new IndexedClickListener(this, 3);
        this.callback8 = new IndexedClickListener(this, 8);
        this.callback1 = new IndexedClickListener(this, 1);
        this.callback6 = new IndexedClickListener(this, 6);
        this.callback7 = new IndexedClickListener(this, 7);
        // Must run after the listeners exist: the first pass is a full rebind, and only a full
        // rebind attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs; 0x10000 is part of each input-driven mask in executeBindings,
        // so this one bit makes every section run and sets the derived bits they depend on.
        synchronized (this) {
            this.dirtyFlags = 65536L;
        }
        // requestRebind schedules executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any bit still set means changes not yet written to the views.
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Called when an observed LiveData changes. localFieldId is the slot that executeBindings
        // passed to updateLiveDataRegistration, and slot n marks bit 1 << n; for example slot 5,
        // the sharing-enabled LiveData, sets bit 32.
        switch (localFieldId) {
            case 0:
                return onChangeItemModelCustomFieldsCount((androidx.lifecycle.MutableLiveData) object, fieldId);
            case 1:
                return onChangeItemModelSharedUsersCount((androidx.lifecycle.MutableLiveData) object, fieldId);
            case 2:
                return onChangeItemModelPasswordCredentials((androidx.lifecycle.MutableLiveData) object, fieldId);
            case 3:
                return onChangeItemModelName((LiveData) object, fieldId);
            case 4:
                return onChangeItemModelCanShareSecureItem((LiveData) object, fieldId);
            case 5:
                return onChangeItemModelSharingEnabled((LiveData) object, fieldId);
            case 6:
                return onChangeItemModelCustomFieldsAvailable((androidx.lifecycle.MutableLiveData) object, fieldId);
            case 7:
                return onChangeItemModelCanEditCredentials((androidx.lifecycle.MutableLiveData) object, fieldId);
            case 8:
                return onChangeItemModelNotesData((androidx.lifecycle.MutableLiveData) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItemModelCustomFieldsCount(androidx.lifecycle.MutableLiveData<Integer> itemModelCustomFieldsCount, int fieldId) {
        // Only a change reported with fieldId 0 marks the slot dirty; any other id returns false,
        // telling the caller that nothing needs rebinding.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 1 reruns the custom-field count step that sets actionPanel's visibility.
            this.dirtyFlags |= 1L;
        }
        return true;
    }

    private boolean onChangeItemModelSharedUsersCount(androidx.lifecycle.MutableLiveData<Integer> itemModelSharedUsersCount, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 2 reruns the shared-users step that formats and shows saveLabel.
            this.dirtyFlags |= 2L;
        }
        return true;
    }

    private boolean onChangeItemModelPasswordCredentials(androidx.lifecycle.MutableLiveData<OwnerInfo> itemModelPasswordCredentials, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 4 reruns the credential step that sets the avatar's visibility, notesInput's
            // user name and phoneInput's password text.
            this.dirtyFlags |= 4L;
        }
        return true;
    }

    /**
     * Slot 3 is registered in executeBindings with itemModel.getImagePath(), not with a name
     * getter; its bit 8 feeds the card colour and item image.
     */
    private boolean onChangeItemModelName(LiveData<String> itemModelName, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 8L;
        }
        return true;
    }

    /**
     * Slot 4 is registered only while sharing is enabled; bit 16 feeds the save-button and
     * status-label visibility.
     */
    private boolean onChangeItemModelCanShareSecureItem(LiveData<Boolean> itemModelCanShareSecureItem, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 16L;
        }
        return true;
    }

    /**
     * Bit 32 decides whether the can-share value is read at all.
     */
    private boolean onChangeItemModelSharingEnabled(LiveData<Boolean> itemModelSharingEnabled, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 32L;
        }
        return true;
    }

    private boolean onChangeItemModelCustomFieldsAvailable(androidx.lifecycle.MutableLiveData<Boolean> itemModelCustomFieldsAvailable, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 64 reruns the custom-fields-available step that shows or hides label.
            this.dirtyFlags |= 64L;
        }
        return true;
    }

    private boolean onChangeItemModelCanEditCredentials(androidx.lifecycle.MutableLiveData<Boolean> itemModelCanEditCredentials, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 128 reruns the enabled states of card, nameInput and searchInput and the
            // name-field visibility.
            this.dirtyFlags |= 128L;
        }
        return true;
    }

    private boolean onChangeItemModelNotesData(androidx.lifecycle.MutableLiveData<DetailsInfo> itemModelNotesData, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 256 reruns the notes text in emailInput, the icon's visibility and the notes
            // text in addressInput.
            this.dirtyFlags |= 256L;
        }
        return true;
    }

    @Override
    public void setViewModel(CredentialViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 512 makes the next pass rebuild the focus-listener binding for the four inputs;
            // notifyPropertyChanged tells property observers, and requestRebind schedules the
            // pass.
            this.dirtyFlags |= 512L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public void setShareable(Boolean shareable) {
        this.shareable = shareable;
        synchronized (this) {
            // Bit 8192 drives the icon's eye drawable and whether addressInput shows real notes or
            // the placeholder.
            this.dirtyFlags |= 8192L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    public void setEditable(Boolean editable) {
        this.editable = editable;
        synchronized (this) {
            // Bit 4096 drives the avatar's eye drawable and whether phoneInput shows the real
            // password or the placeholder.
            this.dirtyFlags |= 4096L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        synchronized (this) {
            // subtitle is used as the placeholder text shown in place of a hidden password or
            // hidden notes.
            this.dirtyFlags |= 2048L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        synchronized (this) {
            // Bit 1024 reruns the title-driven visibility helpers and the card colour and item
            // image.
            this.dirtyFlags |= 1024L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    public void setItemModel(SecureItemCreateEditViewModel itemModel) {
        this.itemModel = itemModel;
        synchronized (this) {
            // Bit 32768 is part of each LiveData step's mask, so changing the model makes those
            // steps fetch and register the new model's LiveData.
            this.dirtyFlags |= 32768L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    public final void onItemClick(int i, View view) {
        // hasBindings only records whether a view model exists; it is reset per click.
        boolean hasBindings = true;
        // Other indexes: 1 card, 2 emailInput, 5 avatar, 6 addressInput, 7 icon, 8 label, as set
        // on a full rebind.
        switch (i) {
            case 1:
                CredentialViewModel viewModel = this.viewModel;
                if (viewModel == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel.onAddPhotoRequested();
                    return;
                }
                return;
            case 2:
                CredentialViewModel viewModel2 = this.viewModel;
                if (viewModel2 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel2.onSecureNotesRequested();
                    return;
                }
                return;
            case 3:
                CredentialViewModel viewModel3 = this.viewModel;
                if (viewModel3 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel3.onUserCredentialsRequested();
                    return;
                }
                return;
            // Index 4 (phoneInput) and index 3 (notesInput) both call onUserCredentialsRequested.
            case 4:
                CredentialViewModel viewModel4 = this.viewModel;
                if (viewModel4 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel4.onUserCredentialsRequested();
                    return;
                }
                return;
            case 5:
                CredentialViewModel viewModel5 = this.viewModel;
                if (viewModel5 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel5.onUserNameVisibilityToggled();
                    return;
                }
                return;
            case 6:
                CredentialViewModel viewModel6 = this.viewModel;
                if (viewModel6 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel6.onPasswordNotesRequested();
                    return;
                }
                return;
            case 7:
                CredentialViewModel viewModel7 = this.viewModel;
                if (viewModel7 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel7.onPasswordVisibilityToggled();
                    return;
                }
                return;
            case 8:
                CredentialViewModel viewModel8 = this.viewModel;
                if (viewModel8 == null) {
                    hasBindings = false;
                }
                if (hasBindings) {
                    viewModel8.onAddCustomField();
                    return;
                }
                return;
            // Indexes outside 1 to 8 are ignored.
            default:
                return;
        }
    }

    // Each bit of dirtyFlags marks an observed value that changed since the last bind.
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshotting and clearing under the lock means a change that arrives during this pass
        // sets a fresh bit and schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Fields are copied once so the whole pass works from one consistent set of values even if
        // a setter runs meanwhile.
        CredentialViewModel viewModel = this.viewModel;
        String title = this.title;
        String subtitle = this.subtitle;
        Boolean editable = this.editable;
        Boolean shareable = this.shareable;
        SecureItemCreateEditViewModel itemModel = this.itemModel;
        FocusChangeListener viewModelFocusListener;
        // 0x10200 is a full rebind or a new view model. With no view model the result is null, and
        // the null listener is then set on the four inputs, removing any earlier one.
        if ((dirtyFlags & 0x10200L) != 0L && viewModel != null) {
            FocusChangeListener listener = this.focusListener;
            if (listener == null) {
                listener = new FocusChangeListener();
                this.focusListener = listener;
            }
            // bind returns the same instance for a non-null view model, so one listener serves all
            // four inputs.
            viewModelFocusListener = listener.bind(viewModel);
        } else {
            viewModelFocusListener = null;
        }
        // 0x19804 combines full rebind, itemModel, editable, subtitle and the credential slot; any
        // of these means phoneInput's masked text is recomputed.
        long passwordTextFlags = dirtyFlags & 0x19804L;
        boolean editableValue;
        Drawable avatarDrawable;
        boolean passwordMasked;
        if (passwordTextFlags != 0L) {
            // A null editable unboxes to false, so the password is masked by default.
            editableValue = ViewDataBinding.safeUnbox(editable);
            if (passwordTextFlags != 0L) {
                // Derived bits: 0x100000 means editable (show the real password) and 0x80000 means
                // not editable (show the placeholder). Later steps test these instead of reading
                // editable again.
                if (editableValue) {
                    dirtyFlags |= 0x100000L;
                } else {
                    dirtyFlags |= 0x80000L;
                }
            }
            if ((dirtyFlags & 0x11000L) != 0L) {
                dirtyFlags |= editableValue ? 67108864L : 33554432L;
            }
            if ((dirtyFlags & 0x11000L) != 0L) {
                Context context = this.avatar.getContext();
                // Editable picks the unmasked eye drawable for the avatar, not editable the masked
                // one; the drawable is loaded only when the editable bit or a full rebind is set.
                avatarDrawable = editableValue ? AppCompatResources.getDrawable(context, R.drawable.ic_password_unmasked)
                        : AppCompatResources.getDrawable(context, R.drawable.ic_password_masked);
            } else {
                avatarDrawable = null;
            }
            // The mask flag is the inverse of editable, so the text is masked exactly when the
            // placeholder is shown.
            passwordMasked = ViewDataBinding.safeUnbox(!editableValue);
        } else {
            // These defaults never reach the views, because each write below is gated by the same
            // bits that would have computed them.
            editableValue = false;
            passwordMasked = false;
            avatarDrawable = null;
        }
        boolean shareableValue;
        Drawable iconDrawable;
        boolean notesMasked;
        // 0x1a900 combines full rebind, itemModel, shareable, subtitle and the notes slot; this
        // step mirrors the password step for addressInput, keyed on shareable.
        if ((dirtyFlags & 0x1a900L) != 0L) {
            shareableValue = ViewDataBinding.safeUnbox(shareable);
            if ((dirtyFlags & 0x12000L) != 0L) {
                dirtyFlags |= shareableValue ? 68719476736L : 34359738368L;
            }
            if ((dirtyFlags & 0x1a900L) != 0L) {
                if (shareableValue) {
                    // 0x4000000000 means shareable (show the real notes) and 0x2000000000 means
                    // not shareable (show the placeholder).
                    dirtyFlags |= 0x4000000000L;
                } else {
                    dirtyFlags |= 0x2000000000L;
                }
            }
            // The icon's eye drawable is loaded only on a full rebind or a shareable change,
            // unmasked when shareable.
            iconDrawable = (dirtyFlags & 0x12000L) != 0L
                    ? shareableValue ? AppCompatResources.getDrawable(this.icon.getContext(), R.drawable.ic_password_unmasked)
                    : AppCompatResources.getDrawable(this.icon.getContext(), R.drawable.ic_password_masked) : null;
            notesMasked = ViewDataBinding.safeUnbox(!shareableValue);
        } else {
            shareableValue = false;
            notesMasked = false;
            iconDrawable = null;
        }
        OwnerInfo passwordCredentials;
        boolean sharingEnabled;
        boolean canEditCredentials;
        int notesLength;
        int hasNotes;
        String userName;
        boolean editEnabled;
        String name;
        int passwordLength;
        LiveData<OwnerInfo> passwordCredentialsData;
        int avatarVisibility;
        String password;
        LiveData<DetailsInfo> notesData;
        int customFieldsVisibility;
        int iconVisibility;
        int hasPassword;
        int sharedCountVisibility;
        String sharedCountText;
        int labelVisibility;
        DetailsInfo notesInfo;
        String notesValue;
        // 0x185ff combines full rebind, itemModel, title and the nine slot bits. Each sub-step
        // re-fetches its LiveData from itemModel, re-registers it in its slot so later changes
        // reach onFieldChange, and reads the current value.
        if ((dirtyFlags & 0x185ffL) != 0L) {
            long customFieldsFlags = dirtyFlags & 0x18001L;
            if (customFieldsFlags != 0L) {
                LiveData<Integer> customFieldsCount;
                if (itemModel != null) {
                    customFieldsCount = itemModel.getCustomFieldsCount();
                } else {
                    customFieldsCount = null;
                }
                // Registering null when there is no itemModel leaves slot 0 observing nothing.
                updateLiveDataRegistration(0, customFieldsCount);
                int hasCustomFields;
                // A null count unboxes to 0. For example, a count of 2 makes actionPanel GONE (8),
                // while 0 or null leaves it VISIBLE (0).
                if (ViewDataBinding.safeUnbox(customFieldsCount != null ? customFieldsCount.getValue() : null) > 0) {
                    hasCustomFields = 1;
                } else {
                    hasCustomFields = 0;
                }
                if (customFieldsFlags != 0L) {
                    dirtyFlags |= hasCustomFields != 0 ? 268435456L : 134217728L;
                }
                if (hasCustomFields != 0) {
                    customFieldsVisibility = 8;
                } else {
                    customFieldsVisibility = 0;
                }
            } else {
                customFieldsVisibility = 0;
            }
            long sharedUsersFlags = dirtyFlags & 0x18002L;
            if (sharedUsersFlags != 0L) {
                LiveData<Integer> sharedUsersCount;
                if (itemModel != null) {
                    sharedUsersCount = itemModel.getSharedUsersCount();
                } else {
                    sharedUsersCount = null;
                }
                updateLiveDataRegistration(1, sharedUsersCount);
                Integer sharedUsers;
                if (sharedUsersCount != null) {
                    sharedUsers = sharedUsersCount.getValue();
                } else {
                    sharedUsers = null;
                }
                // The count is formatted into the shared_with_count string from saveLabel's
                // resources before the zero check, so the text is built even when the label ends
                // up hidden.
                sharedCountText = String.format(this.saveLabel.getResources().getString(R.string.shared_with_count),
                        sharedUsers);
                int hasSharedUsers;
                if (ViewDataBinding.safeUnbox(sharedUsers) > 0) {
                    hasSharedUsers = 1;
                } else {
                    hasSharedUsers = 0;
                }
                if (sharedUsersFlags != 0L) {
                    dirtyFlags |= hasSharedUsers != 0 ? 16777216L : 8388608L;
                }
                // For example, 3 shared users make saveLabel VISIBLE with the formatted count,
                // while 0 or null hide it.
                if (hasSharedUsers != 0) {
                    sharedCountVisibility = 0;
                } else {
                    sharedCountVisibility = 8;
                }
            } else {
                sharedCountVisibility = 0;
                sharedCountText = null;
            }
            // Slot 2 holds the OwnerInfo; its user name goes to notesInput and its password length
            // decides the avatar's visibility.
            if ((dirtyFlags & 0x18004L) != 0L) {
                if (itemModel != null) {
                    passwordCredentialsData = itemModel.getPasswordCredentials();
                } else {
                    passwordCredentialsData = null;
                }
                updateLiveDataRegistration(2, passwordCredentialsData);
                if (passwordCredentialsData != null) {
                    passwordCredentials = passwordCredentialsData.getValue();
                } else {
                    passwordCredentials = null;
                }
                if (passwordCredentials != null) {
                    password = passwordCredentials.getPassword();
                    userName = passwordCredentials.getUserName();
                } else {
                    password = null;
                    userName = null;
                }
                if (password != null) {
                    passwordLength = password.length();
                } else {
                    passwordLength = 0;
                }
                if (passwordLength > 0) {
                    hasPassword = 1;
                } else {
                    hasPassword = 0;
                }
                if ((dirtyFlags & 0x80000L) != 0L) {
                    dirtyFlags |= hasPassword != 0 ? 4294967296L : 2147483648L;
                }
                if ((dirtyFlags & 0x18004L) != 0L) {
                    dirtyFlags |= hasPassword != 0 ? 281474976710656L : 140737488355328L;
                }
                // An empty or missing password hides the avatar, since there is nothing to reveal;
                // for example "" gives length 0 and GONE.
                if (hasPassword != 0) {
                    avatarVisibility = 0;
                } else {
                    avatarVisibility = 8;
                }
            } else {
                passwordLength = 0;
                hasPassword = 0;
                avatarVisibility = 0;
                passwordCredentials = null;
                passwordCredentialsData = null;
                password = null;
                userName = null;
            }
            if ((dirtyFlags & 0x18408L) != 0L) {
                LiveData<String> nameData;
                if (itemModel != null) {
                    // The value of getImagePath, held in name, goes with title to the card colour
                    // and item image helpers.
                    nameData = itemModel.getImagePath();
                } else {
                    nameData = null;
                }
                updateLiveDataRegistration(3, nameData);
                if (nameData != null) {
                    name = nameData.getValue();
                } else {
                    name = null;
                }
            } else {
                name = null;
            }
            // 0x18030 combines full rebind, itemModel, the can-share bit 16 and the
            // sharing-enabled bit 32.
            long sharingFlags = dirtyFlags & 0x18030L;
            if (sharingFlags != 0L) {
                LiveData<Boolean> sharingEnabledData;
                if (itemModel != null) {
                    sharingEnabledData = itemModel.getSharingEnabled();
                } else {
                    sharingEnabledData = null;
                }
                updateLiveDataRegistration(5, sharingEnabledData);
                // A null value unboxes to false, which counts as sharing disabled.
                sharingEnabled = ViewDataBinding.safeUnbox(sharingEnabledData != null ? sharingEnabledData.getValue() : null);
                if (sharingFlags != 0L) {
                    long flags;
                    long extraFlags;
                    // Sharing enabled sets 0x400000 and 0x400000000, the bits that gate reading
                    // the can-share value below; disabled sets 0x200000 and 0x200000000 instead.
                    if (sharingEnabled) {
                        flags = dirtyFlags | 0x400000L;
                        extraFlags = 17179869184L;
                    } else {
                        flags = dirtyFlags | 0x200000L;
                        extraFlags = 8589934592L;
                    }
                    dirtyFlags = flags | extraFlags;
                }
            } else {
                sharingEnabled = false;
            }
            long customFieldsAvailableFlags = dirtyFlags & 0x18040L;
            if (customFieldsAvailableFlags != 0L) {
                LiveData<Boolean> customFieldsAvailableData;
                if (itemModel != null) {
                    customFieldsAvailableData = itemModel.getCustomFieldsAvailable();
                } else {
                    customFieldsAvailableData = null;
                }
                updateLiveDataRegistration(6, customFieldsAvailableData);
                boolean customFieldsAvailable = ViewDataBinding.safeUnbox(customFieldsAvailableData != null ? customFieldsAvailableData.getValue() : null);
                if (customFieldsAvailableFlags != 0L) {
                    dirtyFlags |= customFieldsAvailable ? 1099511627776L : 549755813888L;
                }
                // label is shown only when custom fields are available; a null value unboxes to
                // false and hides it.
                if (!customFieldsAvailable) {
                    labelVisibility = 8;
                } else {
                    labelVisibility = 0;
                }
            } else {
                labelVisibility = 0;
            }
            // Slot 7 holds whether credentials can be edited; when true it sets 0x100000000000,
            // which enables the empty-name check later.
            long canEditFlags = dirtyFlags & 0x18080L;
            if (canEditFlags != 0L) {
                LiveData<Boolean> canEditData;
                if (itemModel != null) {
                    canEditData = itemModel.getCanEditCredentials();
                } else {
                    canEditData = null;
                }
                updateLiveDataRegistration(7, canEditData);
                canEditCredentials = ViewDataBinding.safeUnbox(canEditData != null ? canEditData.getValue() : null);
                if (canEditFlags != 0L) {
                    if (canEditCredentials) {
                        dirtyFlags |= 0x100000000000L;
                    } else {
                        dirtyFlags |= 0x80000000000L;
                    }
                }
                // editEnabled holds the negation of canEditCredentials, and it is the value given
                // to setEnabled on card, nameInput and searchInput.
                editEnabled = ViewDataBinding.safeUnbox(!canEditCredentials);
            } else {
                canEditCredentials = false;
                editEnabled = false;
            }
            // Slot 8 holds the DetailsInfo; its notes go to emailInput, and non-empty notes make
            // the icon VISIBLE.
            if ((dirtyFlags & 0x18100L) != 0L) {
                if (itemModel != null) {
                    notesData = itemModel.getNotesData();
                } else {
                    notesData = null;
                }
                updateLiveDataRegistration(8, notesData);
                if (notesData != null) {
                    notesInfo = notesData.getValue();
                } else {
                    notesInfo = null;
                }
                if (notesInfo != null) {
                    notesValue = notesInfo.getNotes();
                } else {
                    notesValue = null;
                }
                if (notesValue != null) {
                    notesLength = notesValue.length();
                } else {
                    notesLength = 0;
                }
                if (notesLength > 0) {
                    hasNotes = 1;
                } else {
                    hasNotes = 0;
                }
                // Only when not shareable (0x2000000000) does hasNotes pick further derived bits,
                // because the placeholder depends on whether notes exist.
                if ((dirtyFlags & 0x2000000000L) != 0L) {
                    dirtyFlags |= hasNotes != 0 ? 262144L : 131072L;
                }
                if ((dirtyFlags & 0x18100L) != 0L) {
                    dirtyFlags |= hasNotes != 0 ? 1125899906842624L : 562949953421312L;
                }
                iconVisibility = hasNotes != 0 ? 0 : 8;
            } else {
                iconVisibility = 0;
                notesLength = 0;
                hasNotes = 0;
                notesInfo = null;
                notesValue = null;
                notesData = null;
            }
        } else {
            labelVisibility = 0;
            avatarVisibility = 0;
            iconVisibility = 0;
            editEnabled = false;
            sharedCountVisibility = 0;
            passwordLength = 0;
            hasPassword = 0;
            sharingEnabled = false;
            customFieldsVisibility = 0;
            canEditCredentials = false;
            notesLength = 0;
            hasNotes = 0;
            userName = null;
            name = null;
            notesData = null;
            notesInfo = null;
            passwordCredentialsData = null;
            password = null;
            sharedCountText = null;
            passwordCredentials = null;
            notesValue = null;
        }
        boolean sharingBlocked;
        int nameValueEmpty;
        boolean canShare;
        // Second pass over derived bits, for values the first pass skipped. For example,
        // setEditable(false) alone sets bit 4096, which is not in 0x185ff, so the credentials are
        // read here to choose between placeholder and empty text.
        if ((dirtyFlags & 0x106400580000L) != 0L) {
            if ((dirtyFlags & 0x180000L) != 0L) {
                // Falls back to the LiveData found in the first pass when there is no itemModel.
                LiveData<OwnerInfo> credentialsData = itemModel != null ? itemModel.getPasswordCredentials() : passwordCredentialsData;
                updateLiveDataRegistration(2, credentialsData);
                if (credentialsData != null) {
                    passwordCredentials = credentialsData.getValue();
                }
                if (passwordCredentials != null) {
                    password = passwordCredentials.getPassword();
                }
                long maskedPasswordFlags = dirtyFlags & 0x80000L;
                if (maskedPasswordFlags != 0L) {
                    // If no password was read here, the length from the first pass decides.
                    if ((password != null ? password.length() : passwordLength) > 0) {
                        hasPassword = 1;
                    } else {
                        hasPassword = 0;
                    }
                    if (maskedPasswordFlags != 0L) {
                        dirtyFlags |= hasPassword != 0 ? 4294967296L : 2147483648L;
                    }
                    if ((dirtyFlags & 0x18004L) != 0L) {
                        dirtyFlags |= hasPassword != 0 ? 281474976710656L : 140737488355328L;
                    }
                }
            }
            // Runs only for the sharing-enabled bits, so slot 4 is fetched and registered only
            // while sharing is enabled; while it is disabled slot 4 keeps its earlier
            // registration.
            if ((dirtyFlags & 0x400400000L) != 0L) {
                LiveData<Boolean> canShareData;
                if (itemModel != null) {
                    canShareData = itemModel.canShareSecureItem();
                } else {
                    canShareData = null;
                }
                updateLiveDataRegistration(4, canShareData);
                canShare = ViewDataBinding.safeUnbox(canShareData != null ? canShareData.getValue() : null);
                if ((dirtyFlags & 0x400000L) != 0L) {
                    // sharingBlocked means sharing is enabled but this item cannot be shared.
                    sharingBlocked = !canShare;
                } else {
                    sharingBlocked = false;
                }
            } else {
                canShare = false;
                sharingBlocked = false;
            }
            // Only when credentials can be edited is the model's plain name checked; a null or
            // empty name counts as empty.
            if ((dirtyFlags & 0x100000000000L) != 0L) {
                String nameValue;
                if (itemModel != null) {
                    nameValue = itemModel.getName();
                } else {
                    nameValue = null;
                }
                if ((nameValue != null ? nameValue.length() : 0) == 0) {
                    nameValueEmpty = 1;
                } else {
                    nameValueEmpty = 0;
                }
            } else {
                nameValueEmpty = 0;
            }
            // Either shareable bit re-reads the notes so the notes text can be built even when the
            // notes slot itself did not change.
            if ((dirtyFlags & 0x6000000000L) != 0L) {
                LiveData<DetailsInfo> detailsData = itemModel != null ? itemModel.getNotesData() : notesData;
                updateLiveDataRegistration(8, detailsData);
                if (detailsData != null) {
                    notesInfo = detailsData.getValue();
                }
                if (notesInfo != null) {
                    notesValue = notesInfo.getNotes();
                }
                long maskedNotesFlags = dirtyFlags & 0x2000000000L;
                if (maskedNotesFlags != 0L) {
                    // If the notes are null here, the length from the first pass decides.
                    if ((notesValue != null ? notesValue.length() : notesLength) > 0) {
                        hasNotes = 1;
                    } else {
                        hasNotes = 0;
                    }
                    if (maskedNotesFlags != 0L) {
                        dirtyFlags |= hasNotes != 0 ? 262144L : 131072L;
                    }
                    if ((dirtyFlags & 0x18100L) != 0L) {
                        dirtyFlags |= hasNotes != 0 ? 1125899906842624L : 562949953421312L;
                    }
                }
            }
        } else {
            canShare = false;
            sharingBlocked = false;
            nameValueEmpty = 0;
        }
        long sharingVisibilityFlags = dirtyFlags & 0x18030L;
        int statusLabelVisibility;
        int saveButtonVisibility;
        if (sharingVisibilityFlags != 0L) {
            // With sharing disabled both flags are cleared, hiding both views. For example,
            // sharing enabled with canShare false shows saveButton and hides statusLabel; canShare
            // true does the reverse.
            if (!sharingEnabled) {
                sharingBlocked = false;
            }
            if (!sharingEnabled) {
                canShare = false;
            }
            if (sharingVisibilityFlags != 0L) {
                dirtyFlags |= sharingBlocked ? 4398046511104L : 2199023255552L;
            }
            if ((dirtyFlags & 0x18030L) != 0L) {
                dirtyFlags |= canShare ? 1073741824L : 536870912L;
            }
            if (sharingBlocked) {
                saveButtonVisibility = 0;
            } else {
                saveButtonVisibility = 8;
            }
            statusLabelVisibility = canShare ? 0 : 8;
        } else {
            statusLabelVisibility = 0;
            saveButtonVisibility = 0;
        }
        long canEditVisibilityFlags = dirtyFlags & 0x18080L;
        int nameVisibility;
        if (canEditVisibilityFlags != 0L) {
            // If credentials cannot be edited the empty-name flag is cleared, so hintLabel and
            // nameInput are hidden only when editing is allowed and the name is empty.
            if (!canEditCredentials) {
                nameValueEmpty = 0;
            }
            if (canEditVisibilityFlags != 0L) {
                dirtyFlags |= nameValueEmpty != 0 ? 70368744177664L : 35184372088832L;
            }
            nameVisibility = nameValueEmpty != 0 ? 8 : 0;
        } else {
            nameVisibility = 0;
        }
        // When not shareable, the notes field shows subtitle as a placeholder if notes exist and
        // empty text if they do not; otherwise this stays null and the real notes are used.
        String maskedNotes = (dirtyFlags & 0x2000000000L) != 0L ? hasNotes != 0 ? subtitle : "" : null;
        // subtitle becomes the password placeholder: with editable false and no password it turns
        // empty; outside the not-editable case it is set to null because the real password is
        // shown.
        if ((dirtyFlags & 0x80000L) != 0L) {
            if (hasPassword == 0) {
                subtitle = "";
            }
        } else {
            subtitle = null;
        }
        String passwordText;
        if (passwordTextFlags != 0L) {
            // For example, with editable false, password "abc" and subtitle "***", phoneInput gets
            // "***" masked; with editable true it gets "abc" unmasked.
            passwordText = !editableValue ? subtitle : password;
        } else {
            passwordText = null;
        }
        long notesTextFlags = dirtyFlags & 0x1a900L;
        String notesText;
        if (notesTextFlags != 0L) {
            notesText = shareableValue ? notesValue : maskedNotes;
        } else {
            notesText = null;
        }
        // Click listeners are attached only on a full rebind, since they depend on no bound value
        // and look up the view model when clicked.
        if ((dirtyFlags & 0x10000L) != 0L) {
            this.avatar.setOnClickListener(this.callback5);
            this.icon.setOnClickListener(this.callback7);
            this.card.setOnClickListener(this.callback1);
            this.label.setOnClickListener(this.callback8);
            this.emailInput.setOnClickListener(this.callback2);
            this.phoneInput.setOnClickListener(this.callback4);
            this.addressInput.setOnClickListener(this.callback6);
            this.notesInput.setOnClickListener(this.callback3);
        }
        if ((dirtyFlags & 0x11000L) != 0L) {
            this.avatar.setImageDrawable(avatarDrawable);
        }
        if ((dirtyFlags & 0x18004L) != 0L) {
            // userName goes into notesInput, while the password itself goes into phoneInput
            // further down.
            this.avatar.setVisibility(avatarVisibility);
            TextBindingAdapter.setText(this.notesInput, userName);
        }
        if ((dirtyFlags & 0x12000L) != 0L) {
            this.icon.setImageDrawable(iconDrawable);
        }
        if ((dirtyFlags & 0x18100L) != 0L) {
            // The notes text goes into emailInput unmasked; addressInput gets the masked version
            // below.
            this.icon.setVisibility(iconVisibility);
            TextBindingAdapter.setText(this.emailInput, notesValue);
        }
        if ((dirtyFlags & 0x18080L) != 0L) {
            // The same editEnabled value sets three views' enabled state, and the name-emptiness
            // result sets the visibility of hintLabel and nameInput.
            this.card.setEnabled(editEnabled);
            this.hintLabel.setVisibility(nameVisibility);
            this.nameInput.setEnabled(editEnabled);
            this.nameInput.setVisibility(nameVisibility);
            this.searchInput.setEnabled(editEnabled);
        }
        if ((0x18408L & dirtyFlags) != 0L) {
            // Both helpers get title and the image-path value, in opposite argument order.
            ViewBindings.setCardColorByType(this.card, title, name);
            ViewBindings.setItemImage(this.actionIcon, name, title);
        }
        if ((0x18040L & dirtyFlags) != 0L) {
            this.label.setVisibility(labelVisibility);
        }
        if ((dirtyFlags & 0x18030L) != 0L) {
            this.statusLabel.setVisibility(statusLabelVisibility);
            this.saveButton.setVisibility(saveButtonVisibility);
        }
        if ((0x10200L & dirtyFlags) != 0L) {
            // A null listener here removes focus handling from all four inputs.
            this.emailInput.setOnFocusChangeListener(viewModelFocusListener);
            this.phoneInput.setOnFocusChangeListener(viewModelFocusListener);
            this.addressInput.setOnFocusChangeListener(viewModelFocusListener);
            this.notesInput.setOnFocusChangeListener(viewModelFocusListener);
        }
        if ((0x10400L & dirtyFlags) != 0L) {
            // title decides visibility: the views given to setSecureNoteVisibility and those given
            // to setPasswordVisibility form two groups switched by the same title.
            ViewBindings.setSecureNoteVisibility(this.emailInput, title);
            ViewBindings.setPasswordVisibility(this.addressInput, title);
            ViewBindings.setPasswordVisibility(this.notesInput, title);
            ViewBindings.setSecureNoteVisibility(this.titleText, title);
            ViewBindings.setSecureNoteVisibility(this.startPanel, title);
            ViewBindings.setSecureNoteVisibility(this.startLabel, title);
            ViewBindings.setPasswordVisibility(this.endPanel, title);
            ViewBindings.setPasswordVisibility(this.footerPanel, title);
            ViewBindings.setPasswordVisibility(this.footerLabel, title);
            ViewBindings.setPasswordVisibility(this.primaryText, title);
            ViewBindings.setPasswordVisibility(this.secondaryText, title);
        }
        if (passwordTextFlags != 0L) {
            // phoneInput receives the password or its placeholder along with the mask flag.
            ViewBindings.setMaskedText(this.phoneInput, passwordText, passwordMasked);
        }
        if (notesTextFlags != 0L) {
            // addressInput receives the notes or their placeholder along with the mask flag.
            ViewBindings.setMaskedText(this.addressInput, notesText, notesMasked);
        }
        if ((dirtyFlags & 0x18001L) != 0L) {
            // actionPanel is hidden when the model reports at least one custom field.
            this.actionPanel.setVisibility(customFieldsVisibility);
        }
        if ((dirtyFlags & 0x18002L) != 0L) {
            // saveLabel's text and visibility both come from the shared-users count.
            TextBindingAdapter.setText(this.saveLabel, sharedCountText);
            this.saveLabel.setVisibility(sharedCountVisibility);
        }
    }

    /**
     * Reused across passes: bind swaps the target view model and returns null for a null one, so
     * its result can be attached directly as the inputs' listener.
     */
    public static class FocusChangeListener implements View.OnFocusChangeListener {
        private CredentialViewModel viewModel;

        public FocusChangeListener bind(CredentialViewModel value) {
            this.viewModel = value;
            return value == null ? null : this;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // executeBindings calls bind only with a non-null view model, and this instance is
            // attached only as bind's result, so viewModel is set whenever this runs.
            this.viewModel.onFieldFocusChanged(view, hasFocus);
        }
    }

    /**
     * Returning false for every id leaves all fields and dirty bits unchanged.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
