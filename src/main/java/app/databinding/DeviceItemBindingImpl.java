/*
 * Connects a device item layout to DeviceItemBinding without binding any data. The constructor
 * maps the five views that have ids, plus the card root. executeBindings only clears the pending
 * bit, so invalidateAll and rebind requests change no view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

public class DeviceItemBindingImpl extends DeviceItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id maps to the slot the private constructor casts; for example, device_last_seen
        // goes to slot 4 and becomes deviceLastSeen. Slot 0 is the root card.
        sViewsWithIds.put(R.id.device_icon, 1);
        sViewsWithIds.put(R.id.device_name, 2);
        sViewsWithIds.put(R.id.device_phone_number, 3);
        sViewsWithIds.put(R.id.device_last_seen, 4);
        sViewsWithIds.put(R.id.device_status, 5);
    }

    private final CardView cardRoot;
    // bit 1 requests a full rebind
    private long pendingFlags;

    public DeviceItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // The six slots hold the root at 0 and the five views with ids at 1 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private DeviceItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (WebImageView) bindings[1]
            , (TextView) bindings[4], (TextView) bindings[2]
            , (TextView) bindings[3], (TextView) bindings[5]);
        this.pendingFlags = -1L;
        cardRoot = (CardView) bindings[0];
        cardRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only bit used; it just makes hasPendingBindings report true until the
            // next executeBindings.
            pendingFlags = 1;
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
    protected void executeBindings() {
        // Nothing is bound, so this only resets the flags.
        synchronized (this) {
            pendingFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No BR ids exist in this app: variables are set through the typed setters.
        return false;
    }
}
