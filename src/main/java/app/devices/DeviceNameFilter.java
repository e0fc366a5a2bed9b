/*
 * Matches devices whose name contains the keyword, ignoring case. With StringUtils, a null name or
 * null keyword never matches, and an empty keyword matches every non-null name.
 */
package app.devices;

import app.appmanager.AppFilter;
import app.device.model.DeviceInfo;

import org.apache.commons.lang3.StringUtils;

class DeviceNameFilter implements AppFilter<DeviceInfo> {
    private String keyword;

    DeviceNameFilter(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public boolean apply(DeviceInfo deviceInfo) {
        return StringUtils.containsIgnoreCase(deviceInfo.getName(), keyword);
    }
}
