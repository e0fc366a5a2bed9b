/*
 * Shared base for the handlers, holding two static checks that read the local database and feed
 * the handlers' applicability rules.
 */
package policy.handler;

import java.util.Map;

import app.database.DBAdapter;

abstract class PolicyBase implements Policy {
    public static boolean isTimaKeyStoreEnabled() {
        Map<?, ?> timaKeyStoreMap = DBAdapter.getInstance().getKnoxStatusMap("knox_timakeystore");
        Integer isTimaKeyStoreSettingEnabledObj = (Integer) timaKeyStoreMap.get("knox_timakeystore_enable");
        // A missing entry counts as disabled; only the Integer 1 enables, and a value of another
        // type throws ClassCastException.
        return isTimaKeyStoreSettingEnabledObj == null ? false : 1 == isTimaKeyStoreSettingEnabledObj.intValue();
    }

    public static boolean isDeviceSettingEnabled() {

        Map<?, ?> restrictionsMap = DBAdapter.getInstance().getPolicyValueMap(26);
        String isDeviceSettingEnabledObj = (String) restrictionsMap.get(5801);
        // Boolean.valueOf ignores case, so "TRUE" and "true" both enable; null or any other text
        // disables.
        return isDeviceSettingEnabledObj != null && Boolean.valueOf(isDeviceSettingEnabledObj);
    }
}
