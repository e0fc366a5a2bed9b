/*
 * Holds a snapshot of a DeviceInfo prepared for display. loadFields reads every value once at
 * construction, so later changes to the same DeviceInfo are not seen until a new item is built.
 * DeviceListAdapter reads these getters when it binds a row.
 */
package app.adapter;

import app.device.model.DeviceInfo;
import app.security.DeviceUtils;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

public class DeviceItem extends BaseListAdapter.ListItem<DeviceInfo> {
    private String deviceId, displayName, phoneNumber, type, state, lastSeen, iconUrl;
    private boolean phoneShown, enrolled;

    DeviceItem(DeviceInfo deviceInfo) {
        super(deviceInfo);
        loadFields();
    }

    private void loadFields() {
        deviceId = value.getDeviceId();
        // Falls back to the full name when the simple name is blank, so a simple name of only
        // spaces gives getName().
        displayName = StringUtils.isBlank(value.getSimpleName()) ? value.getName() : value.getSimpleName();
        // A blank number becomes an empty string, which DeviceListAdapter treats as "no number"
        // and hides.
        phoneNumber = StringUtils.isBlank(value.getPhoneNumber()) ? "" : DeviceUtils.formatPhoneNumber(value.getPhoneNumber());
        type = value.getType();
        state = value.getState();
        lastSeen = value.formatLastSeen();
        enrolled = value.isEnrolled();
        iconUrl = value.getImagePath();
        phoneShown = value.isActiveType();
    }

    /**
     * Derived from the deviceId string's hash, so items built for the same device id get the same
     * id across refreshes.
     */
    public long getId() {
        return deviceId.hashCode();
    }

    String getIconUrl() {
        return iconUrl;
    }

    int getStateLabel() {
        // valueOf needs state to be the exact name of an EnrollmentState constant and throws for
        // any other string.
        switch (DeviceInfo.EnrollmentState.valueOf(state)) {
            case Enrolling: return R.string.device_state_enrolling;
            case Enrolled: return R.string.device_state_enrolled;
            case Unreachable: return R.string.device_state_unreachable;
            case Unenrolled: return R.string.device_state_unenrolled;
            default: return R.string.unknown;
        }
    }

    String getLastSeen() {
        return lastSeen;
    }

    String getDisplayName() {
        return displayName;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    boolean isEnrolled() {
        return enrolled;
    }

    public boolean isPhoneShown() {
        return phoneShown;
    }
}
