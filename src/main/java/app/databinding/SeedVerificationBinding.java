/*
 * Drives a seed-verification card from a WebAppsTotpViewModel's LiveData, an enabled flag and two
 * callback models. Setters and LiveData change handlers set bits in mDirtyFlags under a lock.
 * executeBindings snapshots and clears those bits, re-observes the LiveData it needs, derives
 * visibilities and pushes only the values whose source bits changed. Clicks on four views go
 * through IndexedClickListener instances back to onItemClick, which dispatches by index.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.bindings.ViewBindings;
import callback.Callback;
import callback.Listener;
import com.telravio.directcontrol.activity.view.WarningProgressBar;
import com.telravio.mdm.samsung.R;
import app.listener2.IndexedClickListener;
import webapps.totp.WebAppsTotpViewModel;

public class SeedVerificationBinding extends ActivityDataBinding implements IndexedClickListener.IndexedClickCallback {
    private static final IncludedLayouts sIncludes = null;
    /**
     * Only the three labels in slots 10 to 12 are located by id; the other slots come from
     * mapBindings without an id entry, and the constructor reads slots 0 to 12 by index.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout rootLayout2;
    private final ImageView reloadImage;
    private final View.OnClickListener mCallback4;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback1;
    /**
     * Bits: 0x1 code-unavailable, 0x2 loading, 0x4 account label, 0x8 period, 0x10 fetch-failed
     * and 0x20 remaining-seconds LiveData; 0x40 dataModel, 0x80 enabled, 0x100 itemModel, 0x200
     * viewModel; 0x400 full invalidation. executeBindings adds higher bits to its local copy only.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.verification_code_label, 10);
        sViewsWithIds.put(R.id.tryagain_verification_code_label, 11);
        sViewsWithIds.put(R.id.reload_seed_label, 12);
    }

    public SeedVerificationBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private SeedVerificationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 6 reserves six observed-field slots, matching the localFieldIds 0 to 5 used by
        // updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 6
                , (TextView) bindings[2]
                , (TextView) bindings[1]
                , (CardView) bindings[3]
                , (TextView) bindings[4]
                , (WarningProgressBar) bindings[6]
                , (ProgressBar) bindings[9]
                , (ImageView) bindings[7]
                , (ConstraintLayout) bindings[8]
                , (TextView) bindings[12]
                , (TextView) bindings[11]
                , (TextView) bindings[10]
                );
        this.descriptionText.setTag(null);
        this.detailText.setTag(null);
        this.card.setTag(null);
        this.labelText.setTag(null);
        this.warningProgressBar.setTag(null);
        this.progressBar.setTag(null);
        this.rootLayout2 = (ConstraintLayout) bindings[0];
        this.rootLayout2.setTag(null);
        this.reloadImage = (ImageView) bindings[5];
        this.reloadImage.setTag(null);
        this.iconImage.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new IndexedClickListener(this, 4);
        mCallback3 = new IndexedClickListener(this, 3);
        mCallback2 = new IndexedClickListener(this, 2);
        mCallback1 = new IndexedClickListener(this, 1);
        // The listeners are created before this call, so the pass it schedules finds them set when
        // it attaches them under bit 0x400.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags rather than ORing them: 0x400 alone is enough because every
            // view-update mask in executeBindings includes it, so a full invalidation refreshes
            // each view and reattaches the listeners.
            mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Called when an observed LiveData in slots 0 to 5 changes, and each slot maps to its own
        // dirty bit, 0x1 through 0x20. Returning true asks the base class to schedule a rebind;
        // any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeSeedStatus((MutableLiveData) object, fieldId);
            case 1 :
                return onChangeIsVerified((MutableLiveData) object, fieldId);
            case 2 :
                return onChangeErrorText((MutableLiveData) object, fieldId);
            case 3 :
                return onChangeCountdown((MutableLiveData) object, fieldId);
            case 4 :
                return onChangeFetchFailed((MutableLiveData) object, fieldId);
            case 5 :
                return onChangeProgress((MutableLiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSeedStatus(MutableLiveData<Boolean> SeedStatus, int fieldId) {
        // Only fieldId 0, the whole-value change a LiveData reports, marks the bit; the five
        // handlers below follow the same rule.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIsVerified(MutableLiveData<Boolean> IsVerified, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeErrorText(MutableLiveData<String> ErrorText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdown(MutableLiveData<Integer> Countdown, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeFetchFailed(MutableLiveData<Boolean> FetchFailed, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeProgress(MutableLiveData<Integer> Progress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    /**
     * The four setters share one pattern: store the inherited field, OR in its bit under the lock,
     * notify property observers, then request a rebind. dataModel's 0x40 and itemModel's 0x100
     * appear in no mask of executeBindings, because onItemClick reads those fields at click time.
     */
    @Override
    public void setEnabled(Boolean Enabled) {
        this.enabled = Enabled;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setDataModel(Listener DataModel) {
        this.dataModel = DataModel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public void setItemModel(Callback ItemModel) {
        this.itemModel = ItemModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    /**
     * 0x200 is in every LiveData mask, so a new view model re-fetches and re-registers all six
     * LiveData sources on the next pass.
     */
    @Override
    public void setViewModel(WebAppsTotpViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    /**
     * Clicks arrive by index: 1 from descriptionText calls itemModel.onComplete, 2 from
     * reloadImage calls dataModel.onError, 3 from iconImage calls dataModel.onCancel, and 4 from
     * rootLayout calls reloadSeedInfo. Each case copies the field into a local once and skips the
     * call when it is null; any other index does nothing.
     */
    @Override
    public final void onItemClick(int sourceId, View callbackArg) {
        switch (sourceId) {
            case 1: {
                Callback itemModel = this.itemModel;

                boolean callback1JavaLangObjectNull = false;

                callback1JavaLangObjectNull = (itemModel) != (null);
                if (callback1JavaLangObjectNull) {
                    itemModel.onComplete();
                }
                break;
            }
            case 2: {
                Listener dataModel = this.dataModel;

                boolean callback1JavaLangObjectNull = false;

                callback1JavaLangObjectNull = (dataModel) != (null);
                if (callback1JavaLangObjectNull) {
                    dataModel.onError();
                }
                break;
            }
            case 3: {
                Listener dataModel = this.dataModel;

                boolean callback1JavaLangObjectNull = false;

                callback1JavaLangObjectNull = (dataModel) != (null);
                if (callback1JavaLangObjectNull) {
                    dataModel.onCancel();
                }
                break;
            }
            case 4: {
                WebAppsTotpViewModel viewModel = this.viewModel;

                boolean callback1JavaLangObjectNull = false;

                callback1JavaLangObjectNull = (viewModel) != (null);
                if (callback1JavaLangObjectNull) {
                    // reload seed info
                    viewModel.reloadSeedInfo();
                }
                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copies and clears the flags under the lock the setters and change handlers use, so a
        // change arriving mid-pass sets a fresh bit and requests another pass instead of being
        // lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Both are read once so the whole pass works from one consistent pair of values.
        Boolean enabled = this.enabled;
        WebAppsTotpViewModel viewModel = this.viewModel;
        // Runs when enabled changed or on full invalidation: safeUnbox turns null into false, and
        // iconImage becomes VISIBLE (0) when the value is true or GONE (8) otherwise. When the
        // mask is clear, enabledValue defaults to false and is read again further down.
        long enabledFlags = dirtyFlags & 0x480L;
        boolean enabledValue;
        int enabledVisibility;
        if (enabledFlags != 0L) {
            enabledValue = safeUnbox(enabled);
            if (enabledFlags != 0L) {
                if (enabledValue) {
                    dirtyFlags |= 0x10000L;
                } else {
                    dirtyFlags |= 0x8000L;
                }
            }
            enabledVisibility = enabledValue ? 0 : 8;
        } else {
            enabledVisibility = 0;
            enabledValue = false;
        }
        LiveData seedStatusData;
        Boolean seedStatus;
        boolean showStatus;
        boolean isVerified;
        boolean notVerified;
        String errorText;
        int countdown;
        LiveData fetchFailedData;
        Boolean fetchFailed;
        int fetchFailedVisibility;
        int progress;
        int cardVisibility;
        // 0x6bf is the union of all LiveData bits with viewModel, enabled and invalidation. An
        // enabled change alone (0x80) enters because the status block re-reads loading under mask
        // 0x693. When skipped, every value keeps a default that no masked view update applies.
        if ((dirtyFlags & 0x6bfL) != 0L) {
            long seedStatusFlags = dirtyFlags & 0x601L;
            if (seedStatusFlags != 0L) {
                if (viewModel != null) {
                    seedStatusData = viewModel.getCodeUnavailable();
                } else {
                    seedStatusData = null;
                }
                // Registers the LiveData in observed slot 0 so a later value change calls
                // onFieldChange with id 0. Passing null when there is no view model drops any
                // earlier observer in that slot; slots 1 to 5 below work the same way.
                updateLiveDataRegistration(0, seedStatusData);
                if (seedStatusData != null) {
                    seedStatus = (Boolean) seedStatusData.getValue();
                } else {
                    seedStatus = null;
                }
                showStatus = safeUnbox(seedStatus);
                if (seedStatusFlags != 0L) {
                    if (showStatus) {
                        dirtyFlags |= 0x400000L;
                    } else {
                        dirtyFlags |= 0x200000L;
                    }
                }
                // The card is GONE (8) while code-unavailable is true and VISIBLE (0) when it is
                // false or null.
                if (showStatus) {
                    cardVisibility = 8;
                } else {
                    cardVisibility = 0;
                }
            } else {
                cardVisibility = 0;
                showStatus = false;
                seedStatusData = null;
                seedStatus = null;
            }
            long verifiedFlags = dirtyFlags & 0x693L;
            if (verifiedFlags != 0L) {
                LiveData isVerifiedData;
                if (viewModel != null) {
                    // getLoading feeds isVerified, and notVerified is its negation; when
                    // notVerified is true, it sets bit 0x40000, which lets the status chain below
                    // re-read code-unavailable.
                    isVerifiedData = viewModel.getLoading();
                } else {
                    isVerifiedData = null;
                }
                updateLiveDataRegistration(1, isVerifiedData);
                isVerified = safeUnbox(isVerifiedData != null ? (Boolean) isVerifiedData.getValue() : null);
                notVerified = !isVerified;
                if (verifiedFlags != 0L) {
                    if (notVerified) {
                        dirtyFlags |= 0x40000L;
                    } else {
                        dirtyFlags |= 0x20000L;
                    }
                }
            } else {
                isVerified = false;
                notVerified = false;
            }
            if ((dirtyFlags & 0x604L) != 0L) {
                LiveData errorTextData;
                if (viewModel != null) {
                    // The account label string, possibly null, goes to labelText as is.
                    errorTextData = viewModel.getAccountLabel();
                } else {
                    errorTextData = null;
                }
                updateLiveDataRegistration(2, errorTextData);
                if (errorTextData != null) {
                    errorText = (String) errorTextData.getValue();
                } else {
                    errorText = null;
                }
            } else {
                errorText = null;
            }
            if ((dirtyFlags & 0x608L) != 0L) {
                LiveData countdownData;
                if (viewModel != null) {
                    // Period becomes the warning bar's maximum and remaining seconds its progress;
                    // safeUnbox maps a missing value to 0.
                    countdownData = viewModel.getPeriod();
                } else {
                    countdownData = null;
                }
                updateLiveDataRegistration(3, countdownData);
                countdown = safeUnbox(countdownData != null ? (Integer) countdownData.getValue() : null);
            } else {
                countdown = 0;
            }
            long fetchFailedFlags = dirtyFlags & 0x610L;
            if (fetchFailedFlags != 0L) {
                if (viewModel != null) {
                    fetchFailedData = viewModel.getFetchFailed();
                } else {
                    fetchFailedData = null;
                }
                updateLiveDataRegistration(4, fetchFailedData);
                if (fetchFailedData != null) {
                    fetchFailed = (Boolean) fetchFailedData.getValue();
                } else {
                    fetchFailed = null;
                }
                boolean fetchFailedValue = safeUnbox(fetchFailed);
                if (fetchFailedFlags != 0L) {
                    if (fetchFailedValue) {
                        dirtyFlags |= 0x100000L;
                    } else {
                        dirtyFlags |= 0x80000L;
                    }
                }
                // VISIBLE (0) only when fetch-failed is true, so rootLayout, which carries the
                // reloadSeedInfo listener, appears only after a failed fetch.
                fetchFailedVisibility = fetchFailedValue ? 0 : 8;
            } else {
                fetchFailedVisibility = 0;
                fetchFailedData = null;
                fetchFailed = null;
            }
            if ((dirtyFlags & 0x620L) != 0L) {
                LiveData progressData;
                if (viewModel != null) {
                    progressData = viewModel.getRemainingSeconds();
                } else {
                    progressData = null;
                }
                updateLiveDataRegistration(5, progressData);
                progress = safeUnbox(progressData != null ? (Integer) progressData.getValue() : null);
            } else {
                progress = 0;
            }
        } else {
            progress = 0;
            cardVisibility = 0;
            errorText = null;
            countdown = 0;
            isVerified = false;
            notVerified = false;
            fetchFailedVisibility = 0;
            seedStatusData = null;
            fetchFailedData = null;
            seedStatus = null;
            showStatus = false;
            fetchFailed = null;
        }
        // Status and detail text show only when not verified, seed status set, fetch not failed and enabled.
        int statusVisibility;
        // Read again because the earlier block skips code-unavailable unless 0x601 is set; with
        // only loading changed (0x2), showStatus would otherwise still hold its false default. The
        // null-data fallback keeps any value already read.
        if ((dirtyFlags & 0x40000L) != 0L) {
            if (viewModel != null) {
                seedStatusData = viewModel.getCodeUnavailable();
            }
            statusVisibility = 0;
            updateLiveDataRegistration(0, seedStatusData);
            showStatus = safeUnbox(seedStatusData != null ? (Boolean) seedStatusData.getValue() : seedStatus);
            if ((dirtyFlags & 0x601L) != 0L) {
                if (showStatus) {
                    dirtyFlags |= 0x400000L;
                } else {
                    dirtyFlags |= 0x200000L;
                }
            }
        } else {
            statusVisibility = 0;
        }
        long statusFlags = dirtyFlags & 0x693L;
        // After this step, showStatus is true only when notVerified and code-unavailable are both
        // true, and a true value sets bit 0x1000 so fetch-failed is read next.
        if (statusFlags != 0L) {
            if (!notVerified) {
                showStatus = false;
            }
            if (statusFlags != 0L) {
                if (showStatus) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
        } else {
            showStatus = false;
        }
        boolean notFetchFailed;
        // With only loading or enabled changed, fetch-failed was not read earlier, so it is
        // fetched and re-registered in slot 4 here.
        if ((dirtyFlags & 0x1000L) != 0L) {
            if (viewModel != null) {
                fetchFailedData = viewModel.getFetchFailed();
            }
            updateLiveDataRegistration(4, fetchFailedData);
            boolean fetchFailedValue = safeUnbox(fetchFailedData != null ? (Boolean) fetchFailedData.getValue() : fetchFailed);
            if ((dirtyFlags & 0x610L) != 0L) {
                if (fetchFailedValue) {
                    dirtyFlags |= 0x100000L;
                } else {
                    dirtyFlags |= 0x80000L;
                }
            }
            notFetchFailed = !fetchFailedValue;
        } else {
            notFetchFailed = false;
        }
        long fetchStatusFlags = dirtyFlags & 0x693L;
        if (fetchStatusFlags != 0L) {
            // notFetchFailed now means showStatus and not fetch-failed; a true value sets 0x4000
            // so that the enabled value is read.
            if (!showStatus) {
                notFetchFailed = false;
            }
            if (fetchStatusFlags != 0L) {
                if (notFetchFailed) {
                    dirtyFlags |= 0x4000L;
                } else {
                    dirtyFlags |= 0x2000L;
                }
            }
        } else {
            notFetchFailed = false;
        }
        // enabledValue may still hold the false default from the first block when only LiveData
        // bits changed; with dirty 0x2 and enabled true, the status text would otherwise be
        // hidden.
        if ((dirtyFlags & 0x4000L) != 0L) {
            enabledValue = safeUnbox(enabled);
            if ((dirtyFlags & 0x480L) != 0L) {
                dirtyFlags |= enabledValue ? 0x10000L : 0x8000L;
            }
        }
        long visibilityFlags = dirtyFlags & 0x693L;
        // statusVisibility becomes GONE (8) unless enabledValue survives, which means all four
        // conditions hold. For example, loading false, code-unavailable true, fetch-failed false
        // and enabled true give 0; the same values with fetch-failed true give 8.
        if (visibilityFlags != 0L) {
            if (!notFetchFailed) {
                enabledValue = false;
            }
            if (visibilityFlags != 0L) {
                dirtyFlags |= enabledValue ? 0x1000000L : 0x800000L;
            }
            if (!enabledValue) {
                statusVisibility = 8;
            }
        }
        // 0x400 is set by invalidateAll, so the four click listeners are attached on the first
        // pass and after each full invalidation, not on ordinary data changes.
        if ((0x400L & dirtyFlags) != 0) {
            this.descriptionText.setOnClickListener(mCallback1);
            this.reloadImage.setOnClickListener(mCallback2);
            this.iconImage.setOnClickListener(mCallback3);
            this.rootLayout.setOnClickListener(mCallback4);
        }
        if ((dirtyFlags & 0x693L) != 0) {
            this.descriptionText.setVisibility(statusVisibility);
            this.detailText.setVisibility(statusVisibility);
        }
        if ((dirtyFlags & 0x601L) != 0) {
            this.card.setVisibility(cardVisibility);
        }
        if ((dirtyFlags & 0x604L) != 0) {
            this.labelText.setText(errorText);
        }
        if ((dirtyFlags & 0x608L) != 0) {
            this.warningProgressBar.setMax(countdown);
        }
        if ((dirtyFlags & 0x620L) != 0) {
            this.warningProgressBar.setProgress(progress);
        }
        // The progress bar follows the loading value directly, updating on loading, view-model or
        // full-invalidation changes.
        if ((0x602L & dirtyFlags) != 0) {
            ViewBindings.setProgressVisible(this.progressBar, isVerified);
        }
        if ((0x480L & dirtyFlags) != 0) {
            this.iconImage.setVisibility(enabledVisibility);
        }
        if ((dirtyFlags & 0x610L) != 0) {
            this.rootLayout.setVisibility(fetchFailedVisibility);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
