/*
 * Provides two helpers for application policies: a lazily built map from policy code to policy
 * name, and a formatter that turns a comma-separated policy value into a summary with one line per
 * entry. The map holds the same 26 code and name pairs as PolicyIdTable with key and value
 * swapped, so a code added to one must be added to the other.
 */
package app.policy4;

import app.log.LogUtil;
import app.util.SimplePolicy;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class ApplicationPolicyUtility {
    private static final String TAG = "ApplicationPolicyManagerUltility";
    private static final String SEPARATOR = ",";
    private static final String PIPE = "|";
    private static final String PERIOD = ".";
    private static final String NEW_LINE = "\n";
    private static HashMap<Integer, String> policyNames;

    public static HashMap<Integer, String> getPolicyNameMap() {
        // Built on the first call and kept in a static field. Later calls return the same mutable
        // map, so a change made by one caller is seen by all callers.
        if (policyNames == null) {
            policyNames = new HashMap<>();
            policyNames.put(822, "ApplicationNotificationMode");
            policyNames.put(824, "AppPermissionBlackList");
            policyNames.put(823, "SetAsManagedApp");
            policyNames.put(800, "InstallationMode");
            policyNames.put(801, "UninstallationMode");
            policyNames.put(802, "AppBlacklist");
            policyNames.put(803, "AppWhitelist");
            policyNames.put(804, "AppSignatureBlacklist");
            policyNames.put(805, "AppSignatureWhiteList");
            policyNames.put(806, "ForceStopBlackList");
            policyNames.put(807, "ForceStopWhiteList");
            policyNames.put(808, "NotificationBlackList");
            policyNames.put(809, "NotificationWhiteList");
            policyNames.put(821, "ApplicationStateListDisable");
            policyNames.put(820, "ApplicationStateListEnable");
            policyNames.put(810, "ApplicationUninstallationEnabled");
            policyNames.put(811, "ApplicationUninstallationDisabled");
            policyNames.put(812, "EnableApplication");
            policyNames.put(813, "DisableApplication");
            policyNames.put(814, "WidgetBlackList");
            policyNames.put(815, "WidgetWhiteList");
            policyNames.put(816, "AddHomeShortcut");
            policyNames.put(817, "DeleteHomeShortcut");
            policyNames.put(818, "PermissionBlackList");
            policyNames.put(819, "PermissionWhiteList");
            policyNames.put(826, "AppBatteryOptWhiteList");
        }

        return policyNames;
    }

    /**
     * Returns null when policyValue is null. StringUtils.split treats a run of commas as one
     * separator and drops empty entries, so an empty value yields an empty string.
     */
    public static String getApplicationPolicySummary(SimplePolicy policy) {
        LogUtil.debug(TAG, "getApplicationPolicySummary--->begain new");
        String summaryString = null;
        if (policy.policyValue != null) {
            String[] values = StringUtils.split(policy.policyValue, SEPARATOR);
            if (values != null) {
                StringBuilder summaryBuilder = new StringBuilder();
                summaryBuilder.setLength(0);

                int index;
                for (String val : values) {
                    if (val != null) {
                        // The newline test checks the builder length, so an entry at the start
                        // that adds nothing, such as "a.b.", also suppresses the newline before
                        // the next entry: "a.b.,c.d" gives just "d".
                        if (summaryBuilder.length() > 0) {
                            summaryBuilder.append(NEW_LINE);
                        }

                        // Everything up to and including the last pipe is kept as it is, and only
                        // the text after it is shortened to its last dotted segment. For
                        // "com.a.b|com.x.Foo,org.y.Bar" the summary is "com.a.b|Foo" and "Bar" on
                        // two lines.
                        index = val.lastIndexOf(PIPE);
                        if (-1 != index) {
                            ++index;
                            summaryBuilder.append(val.substring(0, index));
                            val = val.substring(index);
                        }

                        // The period is searched in the entry after the last pipe, so a value
                        // without a period there is appended in full.
                        index = val.lastIndexOf(PERIOD);
                        if (-1 != index) {
                            ++index;
                            summaryBuilder.append(val.substring(index));
                        } else {
                            summaryBuilder.append(val);
                        }
                    }
                }

                summaryString = summaryBuilder.toString();
            }
        }

        LogUtil.debug(TAG, "getApplicationPolicySummary--->end");
        return summaryString;
    }
}
