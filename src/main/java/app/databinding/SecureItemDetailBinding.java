/*
 * Binds a detail view of one secure item to a set of typed variables and sends four view clicks
 * back to listener objects. The view shows the item's name, description, tags, shares, card and
 * image, masked password and notes rows, and a share section and a custom fields section. Each
 * typed setter stores its value, sets its own bit in mDirtyFlags and requests a rebind.
 * executeBindings then takes and clears those bits under the lock, works out texts, drawables and
 * visibilities only for the inputs that changed, and writes them to the views. While it works, it
 * ORs extra bits into its local copy to record which side of each condition was taken, and later
 * steps test those bits to decide what else to compute. Clicks reach onItemClick through
 * IndexedClickListener instances whose index selects the action.
 */
package app.databinding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import adapters.TextBindingAdapter;

import app.adapter.SectionToggleListener;
import app.adapter.SecureItemActionListener;
import app.listener2.IndexedClickListener;
import app.bindings.ViewBindings;
import alrovan.viewmodel.SecureItemSection;
import com.telravio.android.rest.data.pojo.alrovan.Credentials;
import com.telravio.android.rest.data.pojo.alrovan.CredentialsResult;
import com.telravio.android.rest.data.pojo.alrovan.Result;
import com.telravio.android.rest.data.pojo.alrovan.SecureItem;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;
import com.telravio.mdm.samsung.R;

import java.util.List;

public class SecureItemDetailBinding extends SecureItemDetailBindingBase implements IndexedClickListener.IndexedClickCallback {

    /**
     * No included layouts, so mapBindings is given null for them.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views carrying these ids are placed at the given slots of the 42-entry array filled by
     * mapBindings. The private constructor reads every slot by index and casts it, so an id's slot
     * must agree with the cast made there.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.itemDescTitle, 27);
        sViewsWithIds.put(R.id.itemTagsTitle, 28);
        sViewsWithIds.put(R.id.foldersView, 29);
        sViewsWithIds.put(R.id.itemFoldersTitle, 30);
        sViewsWithIds.put(R.id.itemFolders, 31);
        sViewsWithIds.put(R.id.secureNotesTitle, 32);
        sViewsWithIds.put(R.id.userNameTitle, 33);
        sViewsWithIds.put(R.id.userPasswordTitle, 34);
        sViewsWithIds.put(R.id.passwordTypeNoteTitle, 35);
        sViewsWithIds.put(R.id.customfieldtopSeperatorView, 36);
        sViewsWithIds.put(R.id.customFieldDropDown, 37);
        sViewsWithIds.put(R.id.customFieldsBottomSpace, 38);
        sViewsWithIds.put(R.id.topSeperatorView, 39);
        sViewsWithIds.put(R.id.shareDropDown, 40);
        sViewsWithIds.put(R.id.bottomSeperatorView, 41);
    }
    /**
     * One bit per input: 0x1 secureItem, 0x2 loading, 0x4 pageState, 0x8 viewState, 0x10 title,
     * 0x20 visible, 0x40 checked, 0x80 subtitle, 0x100 enabled, 0x400 count, 0x800 full rebind. It
     * starts at -1 (every bit set) until the constructor's invalidateAll replaces it with 0x800.
     * Every read and write happens inside synchronized(this).
     */
    private long mDirtyFlags = -1L;
    private final ConstraintLayout rootLayout;
    /**
     * These are built once in the constructor, and each one's index matches a case in onItemClick:
     * 1 imagePrimary, 2 imageSecondary, 3 contentLayout, 4 layoutActions.
     */
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback3;

    /**
     * Collects the layout's views into a 42-slot array and hands it to the private constructor,
     * which turns the slots into typed fields.
     */
    public SecureItemDetailBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 42, sIncludes, sViewsWithIds));
    }
    /**
     * Each slot is cast to the type of the matching base constructor parameter, so the order of
     * this list is fixed by that constructor.
     */
    private SecureItemDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 0 means no observable fields are watched, which is why
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[41]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[21]
            , (androidx.cardview.widget.CardView) bindings[2]
            , (android.widget.ImageView) bindings[37]
            , (android.widget.TextView) bindings[23]
            , (android.widget.Space) bindings[38]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (android.view.View) bindings[36]
            , (android.view.View) bindings[24]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[6]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[29]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[35]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[32]
            , (android.widget.ImageView) bindings[40]
            , (android.widget.TextView) bindings[26]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[25]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[8]
            , (android.view.View) bindings[39]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[12]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            );
        // Clears the tags that were used to locate these views, which leaves each tag free;
        // imageIcon's tag is later set to the image url during binding.
        this.imagePrimary.setTag(null);
        this.imageSecondary.setTag(null);
        this.imageAction.setTag(null);
        this.imageBadge.setTag(null);
        this.cardContainer.setTag(null);
        this.labelPrimary.setTag(null);
        this.contentLayout.setTag(null);
        this.dividerBottom.setTag(null);
        this.actionsLeft.setTag(null);
        this.imageIcon.setTag(null);
        this.labelName.setTag(null);
        this.labelUser.setTag(null);
        this.labelHost.setTag(null);
        this.labelOwner.setTag(null);
        // The root layout is slot 0 and is held only here, not by the base class.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.layoutDetails.setTag(null);
        this.labelExpiry.setTag(null);
        this.layoutFooter.setTag(null);
        this.layoutHeader.setTag(null);
        this.labelCount.setTag(null);
        this.labelSecondary.setTag(null);
        this.layoutActions.setTag(null);
        this.actionsBar.setTag(null);
        this.labelQuaternary.setTag(null);
        this.layoutExtra.setTag(null);
        this.labelSecond.setTag(null);
        this.layoutBottom.setTag(null);
        // Links this binding to the root view.
        setRootTag(root);
        // listeners
        mCallback4 = new IndexedClickListener(this, 4);
        // The listeners must exist before invalidateAll, because the first full pass (bit 0x800)
        // attaches them to the views.
        mCallback2 = new IndexedClickListener(this, 2);
        mCallback1 = new IndexedClickListener(this, 1);
        mCallback3 = new IndexedClickListener(this, 3);
        // Schedules the first full bind, so every view gets a value even if no setter is ever
        // called.
        invalidateAll();
    }

    /**
     * The flags are replaced with 0x800, not ORed with it. Every guard in executeBindings includes
     * 0x800, so the next pass recomputes and writes all views.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    /**
     * True from the moment any setter or invalidateAll runs until executeBindings clears the
     * flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every setter follows one pattern: store the field outside the lock, set its bit under the
     * lock, notify its property id, then request a rebind. Count affects only the two formatted
     * titles (mask 0xc00).
     */
    @Override
    public void setCount(java.lang.Integer Count) {
        this.count = Count;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    /**
     * Loading matters only in the CustomFields section while visible is false; there it hides the
     * custom fields view.
     */
    @Override
    public void setLoading(boolean Loading) {
        this.isLoading = Loading;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    /**
     * No view write depends on it; it is read only when clicks 3 and 4 fire.
     */
    @Override
    public void setViewState(app.adapter.SectionToggleListener ViewState) {
        this.viewState = ViewState;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    /**
     * In the CustomFields section, true hides the custom fields view, whatever loading is.
     */
    @Override
    public void setVisible(boolean Visible) {
        this.isVisible = Visible;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    /**
     * Bit 0x1 drives most of executeBindings: texts, tags, shares, card, image and the password
     * and notes rows.
     */
    @Override
    public void setSecureItem(com.telravio.android.rest.data.pojo.alrovan.SecureItem SecureItem) {
        this.secureItem = SecureItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    /**
     * Read only by clicks 1 and 2.
     */
    @Override
    public void setPageState(app.adapter.SecureItemActionListener PageState) {
        this.pageState = PageState;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    /**
     * True shows the real password in labelSecond and picks the unmasked icon for imageAction.
     */
    @Override
    public void setChecked(boolean Checked) {
        this.isChecked = Checked;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    /**
     * Plays the same role as checked, but for the notes row in labelExpiry and the icon in
     * imageBadge.
     */
    @Override
    public void setEnabled(boolean Enabled) {
        this.isEnabled = Enabled;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    /**
     * Used as the text of the password and notes rows when they are masked and their value is
     * non-empty.
     */
    @Override
    public void setTitle(java.lang.String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    /**
     * Picks the section shown: it is matched against the ShareInfo and CustomFields names of
     * SecureItemSection.
     */
    @Override
    public void setSubtitle(java.lang.String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(24);
        super.requestRebind();
    }

    /**
     * Dispatches on the index the listener was built with. Each case checks every link of its
     * chain for null and does nothing if one is missing, so a click before the item or listeners
     * are set is ignored.
     */
    @Override
    public final void onItemClick(int flag, android.view.View view) {
        switch(flag) {
            case 3: {
                SectionToggleListener viewState = this.viewState;
                if (viewState != null) {
                    viewState.onHeaderToggle();
                }
                break;
            }
            // Click 2 (imageSecondary) passes the credentials result's P value to onItemRemoved.
            case 2: {
                SecureItem secureItem = this.secureItem;
                SecureItemActionListener pageState = this.pageState;
                if (pageState != null && secureItem != null) {
                    Credentials credentials = secureItem.getCredentials();
                    if (credentials != null) {
                        CredentialsResult result = credentials.getResult();
                        if (result != null) {
                            pageState.onItemRemoved(result.getP());
                        }
                    }
                }
                break;
            }
            // Click 1 (imagePrimary) passes the credentials result's U value to onItemSelected.
            case 1: {
                SecureItem secureItem = this.secureItem;
                SecureItemActionListener pageState = this.pageState;
                if (pageState != null && secureItem != null) {
                    Credentials credentials = secureItem.getCredentials();
                    if (credentials != null) {
                        CredentialsResult result = credentials.getResult();
                        if (result != null) {
                            pageState.onItemSelected(result.getU());
                        }
                    }
                }
                break;
            }
            case 4: {
                SectionToggleListener viewState = this.viewState;
                if (viewState != null) {
                    viewState.onSectionToggle();
                }
                break;
            }
        }
    }

    /**
     * Each block below runs only when its mask meets the snapshot. A value computed in an
     * unselected branch is left at a default that no guarded write uses.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are read and reset under the lock, so a setter called during this pass sets a
        // fresh bit and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Fields are read without the lock; a value set after the snapshot is picked up by the
        // next pass.
        SecureItem secureItem = this.secureItem;
        boolean isLoading = this.isLoading;
        String title = this.title;
        boolean isVisible = this.isVisible;
        boolean isChecked = this.isChecked;
        String subtitle = this.subtitle;
        boolean isEnabled = this.isEnabled;
        Integer count = this.count;

        // Values read from the secure item; the extra flag bits select which derived values are computed below.
        long itemDirty = dirtyFlags & 0x801L;
        boolean hasItem;
        Credentials credentials;
        String description;
        CredentialsResult credentialsResult;
        int sharedCount;
        boolean hasShares;
        boolean hasTags;
        String name;
        List<String> tags;
        String userName;
        int tagsVisibility;
        int contentVisibility;
        String notes;
        String securedItemType;
        String imageUrl;
        if (itemDirty != 0L) {
            // The bits recorded for hasItem matter later: 0x80000000000 and 0x800000 make the step
            // after the count titles read the credentials again for the password and notes.
            hasItem = secureItem != null;
            if (hasItem) {
                dirtyFlags |= 0x8000L | 0x800000L | 0x2000000L | 0x2000000000L | 0x80000000000L;
            } else {
                dirtyFlags |= 0x4000L | 0x400000L | 0x1000000L | 0x1000000000L | 0x40000000000L;
            }
            Result itemResult;
            if (secureItem != null) {
                itemResult = secureItem.getResult();
                credentials = secureItem.getCredentials();
            } else {
                itemResult = null;
                credentials = null;
            }
            // layoutFooter shows only while an item is set.
            contentVisibility = hasItem ? View.VISIBLE : View.GONE;
            List<SharedPermissionsItem> sharedPermissions;
            if (itemResult != null) {
                name = itemResult.getName();
                sharedPermissions = itemResult.getSharedPermissions();
                tags = itemResult.getTags();
                securedItemType = itemResult.getSecuredItemType();
                imageUrl = itemResult.getImageUrl();
                description = itemResult.getDescription();
            } else {
                description = null;
                name = null;
                sharedPermissions = null;
                tags = null;
                securedItemType = null;
                imageUrl = null;
            }
            if (credentials != null) {
                credentialsResult = credentials.getResult();
            } else {
                credentialsResult = null;
            }
            // A null list counts as zero, as the tags do below, so hasShares or hasTags is then
            // false.
            if (sharedPermissions != null) {
                sharedCount = sharedPermissions.size();
            } else {
                sharedCount = 0;
            }
            int tagCount = tags != null ? tags.size() : 0;
            if (credentialsResult != null) {
                userName = credentialsResult.getU();
                notes = credentialsResult.getN();
            } else {
                userName = null;
                notes = null;
            }
            hasShares = sharedCount > 0;
            hasTags = tagCount > 0;
            // This condition always holds inside this block. 0x200000000000 later formats the
            // shared-with text; without shares that text becomes empty.
            if ((dirtyFlags & 0x801L) != 0L) {
                if (hasShares) {
                    dirtyFlags |= 0x200000000000L;
                } else {
                    dirtyFlags |= 0x100000000000L;
                }
            }
            // 0x8000000 later joins the tags into one text; without tags the text becomes empty
            // and actionsBar is GONE.
            if ((dirtyFlags & 0x801L) != 0L) {
                if (hasTags) {
                    dirtyFlags |= 0x2000L | 0x8000000L;
                } else {
                    dirtyFlags |= 0x1000L | 0x4000000L;
                }
            }
            tagsVisibility = hasTags ? View.VISIBLE : View.GONE;
        } else {
            // Defaults for a pass in which the item did not change. They never reach a view,
            // because every write that uses them sits under the 0x801 guard. credentials stays
            // null here, so the later step must read it again.
            contentVisibility = 0;
            hasItem = false;
            sharedCount = 0;
            hasTags = false;
            hasShares = false;
            tagsVisibility = 0;
            description = null;
            credentials = null;
            credentialsResult = null;
            notes = null;
            name = null;
            tags = null;
            securedItemType = null;
            imageUrl = null;
            userName = null;
        }

        // The password row depends on the item, the title and checked (0x851).
        long passwordDirty = dirtyFlags & 0x851L;
        Drawable passwordToggleDrawable;
        boolean passwordMasked;
        if (passwordDirty != 0L) {
            // Either bit makes the later step fetch the password. The unchecked bit 0x10000000000
            // also enables the hasPassword test and the masked text.
            if (isChecked) {
                dirtyFlags |= 0x20000000000L;
            } else {
                dirtyFlags |= 0x10000000000L;
            }
            if ((dirtyFlags & 0x840L) != 0L) {
                dirtyFlags |= isChecked ? 0x2000000000000L : 0x1000000000000L;
            }
            passwordMasked = !isChecked;
            if ((dirtyFlags & 0x840L) != 0L) {
                // The drawable is chosen only when checked or a full rebind is pending (0x840);
                // for example, checked true gives ic_password_unmasked.
                Context context = imageAction.getContext();
                passwordToggleDrawable = isChecked
                        ? AppCompatResources.getDrawable(context, R.drawable.ic_password_unmasked)
                        : AppCompatResources.getDrawable(context, R.drawable.ic_password_masked);
            } else {
                passwordToggleDrawable = null;
            }
        } else {
            passwordMasked = false;
            passwordToggleDrawable = null;
        }

        // contentLayout and layoutActions depend on subtitle (0x880); the custom fields view in
        // dividerBottom also depends on visible and loading (0x8a2).
        long sectionDirty = dirtyFlags & 0x880L;
        String shareInfoName = sectionDirty != 0L ? SecureItemSection.ShareInfo.name() : null;
        boolean isCustomFieldsSection;
        int shareVisibility;
        int customFieldsHeaderVisibility;
        if ((dirtyFlags & 0x8a2L) != 0L) {
            String customFieldsName = SecureItemSection.CustomFields.name();
            if (sectionDirty != 0L) {
                // The comparison is by reference (==), so a match needs subtitle to be the very
                // String object that name() returns, such as the result of
                // SecureItemSection.ShareInfo.name() passed to setSubtitle.
                boolean isShareSection = subtitle == shareInfoName;
                dirtyFlags |= isShareSection ? 0x80000000L : 0x40000000L;
                // For example, subtitle set to the ShareInfo name makes layoutActions VISIBLE; any
                // other subtitle makes it GONE.
                shareVisibility = isShareSection ? View.VISIBLE : View.GONE;
            } else {
                shareVisibility = 0;
            }
            isCustomFieldsSection = subtitle == customFieldsName;
            if ((dirtyFlags & 0x8a2L) != 0L) {
                if (isCustomFieldsSection) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
            if ((dirtyFlags & 0x880L) != 0L) {
                dirtyFlags |= isCustomFieldsSection ? 0x800000000000L : 0x400000000000L;
            }
            // contentLayout is written only under 0x880, and there it is GONE unless the section
            // is CustomFields; the 0 in the other branch equals View.VISIBLE.
            if ((dirtyFlags & 0x880L) != 0L && !isCustomFieldsSection) {
                customFieldsHeaderVisibility = View.GONE;
            } else {
                customFieldsHeaderVisibility = 0;
            }
        } else {
            isCustomFieldsSection = false;
            customFieldsHeaderVisibility = 0;
            shareVisibility = 0;
        }

        // Same structure as the password step, but keyed on enabled. The disabled bit 0x100000000
        // enables the hasNotes test and the masked notes text.
        long notesDirty = dirtyFlags & 0x911L;
        boolean notesMasked;
        Drawable notesToggleDrawable;
        if (notesDirty != 0L) {
            if (isEnabled) {
                dirtyFlags |= 0x200000000L;
            } else {
                dirtyFlags |= 0x100000000L;
            }
            if ((dirtyFlags & 0x900L) != 0L) {
                dirtyFlags |= isEnabled ? 0x800000000L : 0x400000000L;
            }
            notesMasked = !isEnabled;
            if ((dirtyFlags & 0x900L) != 0L) {
                notesToggleDrawable = AppCompatResources.getDrawable(imageBadge.getContext(),
                        isEnabled ? R.drawable.ic_password_unmasked : R.drawable.ic_password_masked);
            } else {
                notesToggleDrawable = null;
            }
        } else {
            notesMasked = false;
            notesToggleDrawable = null;
        }

        String shareTitleText;
        String customFieldTitleText;
        // Both titles format count into string resources and are rebuilt on a count change or a
        // full rebind.
        if ((dirtyFlags & 0xc00L) != 0L) {
            shareTitleText = String.format(labelSecondary.getResources().getString(R.string.shared_with_count), count);
            customFieldTitleText = String.format(labelPrimary.getResources()
                    .getString(R.string.customfield_title_with_count), count);
        } else {
            customFieldTitleText = null;
            shareTitleText = null;
        }

        boolean hasPassword;
        boolean hasNotes;
        String password;
        // When only title, checked or enabled changed, the item block left credentials null, so
        // they are read again here from secureItem. The mask covers the hasItem bit and both sides
        // of the checked and enabled tests.
        if ((0xb0300800000L & dirtyFlags) != 0L) {
            if (secureItem != null) {
                credentials = secureItem.getCredentials();
            }
            if (credentials != null) {
                credentialsResult = credentials.getResult();
            }
            if ((0x30000800000L & dirtyFlags) != 0L) {
                if (credentialsResult != null) {
                    password = credentialsResult.getP();
                } else {
                    password = null;
                }
                // hasPassword is tested only when the row is masked. For example, unchecked with a
                // null or empty password gives length 0, so hasPassword is false and the row shows
                // an empty string.
                long maskedPasswordDirty = dirtyFlags & 0x10000000000L;
                if (maskedPasswordDirty != 0L) {
                    hasPassword = (password != null ? password.length() : 0) > 0;
                    dirtyFlags |= hasPassword ? 0x20000000L : 0x10000000L;
                } else {
                    hasPassword = false;
                }
            } else {
                hasPassword = false;
                password = null;
            }
            // Notes are read again on an item change or any enabled change, but only the masked
            // case needs hasNotes.
            if ((dirtyFlags & 0x80300000000L) != 0L) {
                if (credentialsResult != null) {
                    notes = credentialsResult.getN();
                }
                long maskedNotesDirty = dirtyFlags & 0x100000000L;
                if (maskedNotesDirty != 0L) {
                    hasNotes = (notes != null ? notes.length() : 0) > 0;
                    dirtyFlags |= hasNotes ? 0x200000L : 0x100000L;
                } else {
                    hasNotes = false;
                }
            } else {
                hasNotes = false;
            }
        } else {
            hasPassword = false;
            hasNotes = false;
            password = null;
        }

        String itemType;
        String userNameText;
        // Without an item, the type is null and the username text is empty.
        if ((dirtyFlags & 0x801L) != 0L) {
            itemType = hasItem ? securedItemType : null;
            userNameText = hasItem ? userName : "";
        } else {
            itemType = null;
            userNameText = null;
        }
        String tagsText;
        // The join runs only when tags exist; for example, tags a and b become "a, b".
        if ((dirtyFlags & 0x8000000L) != 0L) {
            tagsText = TextUtils.join(", ", tags);
        } else {
            tagsText = null;
        }
        // In the CustomFields section, visible false sets 0x4000000000, which is the only way the
        // loading step below runs.
        if ((dirtyFlags & 0x80000L) != 0L) {
            if (isVisible) {
                dirtyFlags |= 0x8000000000L;
            } else {
                dirtyFlags |= 0x4000000000L;
            }
        }
        String sharedWithUsersText;
        // For example, three shares format the shared_with_users resource with 3.
        if ((dirtyFlags & 0x200000000000L) != 0L) {
            sharedWithUsersText = String.format(labelUser.getResources().getString(R.string.shared_with_users),
                    Integer.valueOf(sharedCount));
        } else {
            sharedWithUsersText = null;
        }
        String passwordText;
        String notesText;
        // When the item changed, missing values become empty strings, not null, so the views are
        // cleared.
        if ((dirtyFlags & 0x801L) != 0L) {
            passwordText = hasItem ? password : "";
            if (!hasTags) {
                tagsText = "";
            }
            notesText = hasItem ? notes : "";
            if (!hasShares) {
                sharedWithUsersText = "";
            }
        } else {
            sharedWithUsersText = null;
            tagsText = null;
            notesText = null;
            passwordText = null;
        }

        // Reached only in the CustomFields section with visible false: loading true hides the
        // view, otherwise it shows.
        long loadingDirty = dirtyFlags & 0x4000000000L;
        int customFieldsVisibility;
        if (loadingDirty != 0L) {
            dirtyFlags |= isLoading ? 0x20000L : 0x10000L;
            customFieldsVisibility = isLoading ? View.GONE : View.VISIBLE;
        } else {
            customFieldsVisibility = 0;
        }
        // The title stands in for hidden notes and passwords while they are masked.
        String maskedNotes = (dirtyFlags & 0x100000000L) != 0L ? hasNotes ? title : "" : null;
        String maskedPassword;
        if ((dirtyFlags & 0x10000000000L) != 0L) {
            maskedPassword = hasPassword ? title : "";
        } else {
            maskedPassword = null;
        }
        // visible true overrides loading and hides the view; outside CustomFields the next line
        // uses GONE instead of this value.
        if ((dirtyFlags & 0x80000L) != 0L) {
            if (isVisible) {
                customFieldsVisibility = View.GONE;
            }
        } else {
            customFieldsVisibility = 0;
        }
        long customFieldsDirty = dirtyFlags & 0x8a2L;
        // For example, in CustomFields with visible false and loading false the result is VISIBLE;
        // loading true or visible true gives GONE, and any other section gives GONE.
        int customFieldsViewVisibility = customFieldsDirty != 0L ? isCustomFieldsSection ? customFieldsVisibility : View.GONE : 0;
        long notesDisplayDirty = dirtyFlags & 0x911L;
        // Enabled shows the notes; disabled shows maskedNotes, which is the title or an empty
        // string.
        String notesDisplay = notesDisplayDirty != 0L ? isEnabled ? notes : maskedNotes : null;
        long passwordDisplayDirty = dirtyFlags & 0x851L;
        String passwordDisplay;
        if (passwordDisplayDirty != 0L) {
            // For example, checked false with a non-empty password gives the title, and the row is
            // flagged as masked.
            passwordDisplay = !isChecked ? maskedPassword : password;
        } else {
            passwordDisplay = null;
        }

        // Listeners are attached only on a full rebind, which the constructor triggers once; later
        // passes leave them in place.
        if ((dirtyFlags & 0x800L) != 0L) {
            this.imagePrimary.setOnClickListener(mCallback1);
            this.imageSecondary.setOnClickListener(mCallback2);
            this.contentLayout.setOnClickListener(mCallback3);
            this.layoutActions.setOnClickListener(mCallback4);
        }
        // The two icons are written only under their own guards (0x840 and 0x900), matching the
        // masks under which the drawables were chosen.
        if ((dirtyFlags & 0x840L) != 0L) {
            this.imageAction.setImageDrawable(passwordToggleDrawable);
        }
        if ((dirtyFlags & 0x900L) != 0L) {
            this.imageBadge.setImageDrawable(notesToggleDrawable);
        }
        // Every item-driven write shares the 0x801 guard, so these views are rewritten together
        // whenever the item changes.
        if ((dirtyFlags & 0x801L) != 0L) {
            ViewBindings.setCardColorByType(this.cardContainer, securedItemType, imageUrl);
            ViewBindings.setVisibleIfNotEmpty(this.actionsLeft, description);
            // Tag is set to the current url before setItemImage runs.
            this.imageIcon.setTag(imageUrl);
            ViewBindings.setItemImage(this.imageIcon, imageUrl, securedItemType);
            TextBindingAdapter.setText(this.labelName, description);
            TextBindingAdapter.setText(this.labelUser, sharedWithUsersText);
            TextBindingAdapter.setText(this.labelHost, tagsText);
            TextBindingAdapter.setText(this.labelOwner, name);
            ViewBindings.setPasswordVisibility(this.layoutDetails, itemType, notesText);
            this.layoutFooter.setVisibility(contentVisibility);
            ViewBindings.setSecureNoteVisibility(this.layoutHeader, itemType, notesText);
            TextBindingAdapter.setText(this.labelCount, notes);
            this.actionsBar.setVisibility(tagsVisibility);
            TextBindingAdapter.setText(this.labelQuaternary, userName);
            ViewBindings.setPasswordVisibility(this.layoutExtra, itemType, userNameText);
            ViewBindings.setPasswordVisibility(this.layoutBottom, itemType, passwordText);
        }
        if ((dirtyFlags & 0xc00L) != 0L) {
            TextBindingAdapter.setText(this.labelPrimary, customFieldTitleText);
            TextBindingAdapter.setText(this.labelSecondary, shareTitleText);
        }
        // Section visibilities are rewritten whenever subtitle changes.
        if ((dirtyFlags & 0x880L) != 0L) {
            this.contentLayout.setVisibility(customFieldsHeaderVisibility);
            this.layoutActions.setVisibility(shareVisibility);
        }
        if (customFieldsDirty != 0L) {
            this.dividerBottom.setVisibility(customFieldsViewVisibility);
        }
        if (notesDisplayDirty != 0L) {
            // setMaskedText receives the display text together with whether the row is masked.
            ViewBindings.setMaskedText(this.labelExpiry, notesDisplay, notesMasked);
        }
        if (passwordDisplayDirty != 0L) {
            ViewBindings.setMaskedText(this.labelSecond, passwordDisplay, passwordMasked);
        }
    }

    /**
     * No observable fields are registered (local field count 0), so no change ever needs handling.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Returning false tells callers of the generic setter that the id was not handled.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
