/*
 * Binds one string to a TextView. setText stores the string, sets bit 1 and requests a rebind.
 * executeBindings applies it through TextBindingAdapter.setText when bit 1 or the full-rebind bit
 * 2 is pending.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import adapters.TextBindingAdapter;

public class TextItemBindingImpl extends TextItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // With no ids or includes, mapBindings finds the root and the text view only by their
        // binding tags, at slots 0 and 1.
        sViewsWithIds = null;
    }

    private final ConstraintLayout rootLayout;
    private final TextView textView;
    // bits: 1 text, 2 full rebind
    private long pendingFlags;

    public TextItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private TextItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.pendingFlags = -1L;
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        textView = (TextView) bindings[1];
        textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 2 alone passes the mask 3 in executeBindings, so a full rebind reapplies
            // the current text even if setText was never called.
            pendingFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (pendingFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int led, Object variableId, int variableDown) {
        return false;
    }

    @Override
    public void setText(String Text) {
        mText = Text;
        synchronized (this) {
            pendingFlags |= 1;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags = 0;
        String text = null;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a setText call made during binding
            // is kept for the next pass.
            flags = pendingFlags;
            pendingFlags = 0;
        }
        text = mText;

        // Mask 3 is bit 1 or bit 2; a null text is passed to the adapter as it is.
        if ((flags & 3) != 0) {
            TextBindingAdapter.setText(this.textView, text);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
