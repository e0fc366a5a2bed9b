/*
 * Exposes the views of a device list item as final fields: an icon, a name, a phone number, a
 * last-seen time and a status. It declares no variables, so anything shown must be set on the
 * views directly. DeviceItemBindingImpl supplies the views from the inflated layout.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.WebImageView;

public abstract class DeviceItemBinding extends ViewDataBinding {

    public final WebImageView deviceIcon;
    public final TextView deviceLastSeen;
    public final TextView deviceName;
    public final TextView devicePhoneNumber;
    public final TextView deviceStatus;

    protected DeviceItemBinding(Object _bindingComponent, View _root, int _localFieldCount, WebImageView deviceIcon, TextView deviceLastSeen, TextView deviceName, TextView devicePhoneNumber, TextView deviceStatus) {
        super(_bindingComponent, _root, _localFieldCount);
        this.deviceIcon = deviceIcon;
        this.deviceLastSeen = deviceLastSeen;
        this.deviceName = deviceName;
        this.devicePhoneNumber = devicePhoneNumber;
        this.deviceStatus = deviceStatus;
    }
}
