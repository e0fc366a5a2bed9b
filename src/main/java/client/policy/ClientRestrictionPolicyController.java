/*
 * Applies and removes client restriction policies in the com.telravio.client.restrictions
 * namespace by dispatching on the policy key to preference, location, profile-database and
 * notification side effects. applyPolicy runs the key's handler and then marks the policy Applied,
 * even for unknown keys; deletePolicy undoes the matching side effect and always returns true. It
 * owns an UnreachableClientManager built on the shared policySet, which reads the
 * DisableUnreachableClient settings from that same collection, and deleting that policy cancels
 * the manager's alarm. isShowPasscodesInterface reads the stored policy directly and defaults to
 * true.
 */
package client.policy;

import app.util.SimplePolicy;

import com.telravio.directcontrol.command.payload.ClientRestriction;

import app.notification.NotificationController;

import app.security.MdmState;

import org.json.JSONObject;

import app.util.DateFormatUtil;

import app.log.LogUtil;
import app.policy2.Policy;
import app.prefs.PrefUtils;
import app.database.DBAdapter;
import notification.BaseNotification;
import com.telravio.directcontrol.reporting.LocationController;

/**
 * Handle restriction policy
 */
public class ClientRestrictionPolicyController extends ClientPolicyController {
    /**
     * Built in the constructor from the inherited policySet, which the superclass constructor has
     * already created, so manager and controller share one collection object.
     */
    private UnreachableClientManager unreachableManager;

    public ClientRestrictionPolicyController() {
        unreachableManager = new UnreachableClientManager(policySet);
    }

    private boolean addLocationNotification(String type) {
        LogUtil.info("ClientRestrictionPolicyController", "addAdminLocationNotification " + type);
        JSONObject extra = new JSONObject();
        // Returns true only when a notification object was created; the extra payload is an empty
        // JSON object, and the callers here ignore the result.
        return NotificationController.getInstance().createNotificationFromLegacy(type, extra.toString(), BaseNotification.formatDate(System.currentTimeMillis())) != null;
    }

    private void clearAdminLocationSettings() {
        // Both preferences are removed so neither the tracking mode nor the user opt-in outlives
        // the policy.
        PrefUtils.remove("AdminLocationTrackingEnabled");
        PrefUtils.remove("pref_admin_location_user_opt_in");
    }

    private void handleUnenrollDeletion() {
        // Like applyAllowUnenroll, which writes nothing in MDM mode, deletion touches the profile
        // database only outside MDM mode.
        if (!MdmState.isAppAsMdm()) {
            LogUtil.debug("ClientRestrictionPolicyController", "deleted unenroll in sso only mode: " + DBAdapter.getInstance().deleteProfile(2, 86));
        }
    }

    private void disableLocation() {
        // The flag is removed rather than set, returning it to its default before location updates
        // are requested again.
        PrefUtils.remove("DisableLocation");

        //This will stop or start location based on DisableLocation flag state.
        LocationController.getInstance().requestContinuousUpdates();
    }

    private void applyAdminLocationTracking(Policy policy) {
        // Non-string values are ignored entirely and leave the preferences untouched.
        if (policy.getValue() instanceof String) {
            String adminLocationTrackingStatus = (String) policy.getValue();
            LogUtil.debug("ClientRestrictionPolicyController", "admin location tracking " + adminLocationTrackingStatus);

            // The raw string is stored before it is checked, so a value that names no enum
            // constant stays in preferences while the switch is skipped and only an error is
            // logged.
            PrefUtils.setString("AdminLocationTrackingEnabled", adminLocationTrackingStatus);
            try {
                ClientRestriction.AdminLocationTracking adminLocationTracking = ClientRestriction.AdminLocationTracking.valueOf(adminLocationTrackingStatus);
                // force sets the opt-in as if the user had accepted, while disable and opt_in
                // clear it; only force and opt_in raise a notification.
                switch (adminLocationTracking) {
                    case force:
                        PrefUtils.setBoolean("pref_admin_location_user_opt_in", true);
                        addLocationNotification(NotificationController.NotificationType.AdminLocationForce.name());
                        break;
                    case disable:
                        PrefUtils.remove("pref_admin_location_user_opt_in");
                        break;
                    case opt_in:
                        PrefUtils.remove("pref_admin_location_user_opt_in");
                        LogUtil.info("ClientRestrictionPolicyController", "Request User Permission for admin location tracking");
                        addLocationNotification(NotificationController.NotificationType.AdminLocationOptIn.name());
                        break;
                }
            } catch (IllegalArgumentException e) {
                LogUtil.error("ClientRestrictionPolicyController", "The value saved is not in the correct format");
            }
        }
    }

    private void applyAllowUnenroll(Policy policy) {
        // do nothing in MDM mode
        if (MdmState.isAppAsMdm()) {
            return;
        }

        // Only a Boolean is written; the profile row stores its string form, for example "true".
        if (policy.getValue() instanceof Boolean) {
            boolean allowUnenroll = (boolean) policy.getValue();
            LogUtil.debug("ClientRestrictionPolicyController", "allowUnEnroll " + allowUnenroll);

            SimplePolicy simplePolicy = new SimplePolicy(86, 2, Boolean.toString(allowUnenroll), true, true);
            database.insertPolicy("profile", simplePolicy);
        }
    }

    private void applyLocationTracking(Policy policy) {
        if (policy.getValue() instanceof Boolean) {
            boolean locationTrackingStatus = (Boolean) policy.getValue();
            LogUtil.debug("ClientRestrictionPolicyController", "locationTracking " + locationTrackingStatus);
            // Inverted: LocationTracking true stores DisableLocation false, and false stores true.
            PrefUtils.setBoolean("DisableLocation", !locationTrackingStatus);

            //This will stop or start location based on DisableLocation flag state.
            LocationController.getInstance().requestContinuousUpdates();
        }
    }

    /*
     * ClientPolicyController
     */
    @Override
    public boolean applyPolicy(Policy policy) {
        String key = policy.getPolicyKey();
        LogUtil.debug("ClientRestrictionPolicyController", "applyPolicy " + key);

        switch(key) {
            case "AllowDeviceUnenrollmentByUser":
                applyAllowUnenroll(policy);
                break;

            case "AdminLocationTracking":
                applyAdminLocationTracking(policy);
                break;

            case "LocationTracking":
                applyLocationTracking(policy);
                break;

            case "ShowPasscodesInterface":
            // DisableUnreachableClient needs no work here because UnreachableClientManager reads
            // its settings from the policy set when it checks.
            case "DisableUnreachableClient":
                // No additional actions to be performed.
                break;

            default:
                LogUtil.warn("ClientRestrictionPolicyController", "applyPolicy unknown key: " + key);
                break;
        }

        // Set for every key, unknown ones included, so a later loadPolicies, which applies only
        // NotApplied entries, leaves them alone.
        policy.setResult(Policy.PolicyResult.Applied);
        return true;
    }

    @Override
    public boolean deletePolicy(Policy policy) {
        String key = policy.getPolicyKey();
        LogUtil.debug("ClientRestrictionPolicyController", "deletePolicy " + key);

        switch(key) {
            case "AllowDeviceUnenrollmentByUser":
                handleUnenrollDeletion();
                break;

            case "LocationTracking":
                disableLocation();
                break;

            case "AdminLocationTracking":
                clearAdminLocationSettings();
                break;

            case "DisableUnreachableClient":
                // Removing DisableUnreachableClient only cancels the scheduled alarm.
                unreachableManager.cancelUnreachableAlarm();
                break;

            case "ShowPasscodesInterface":
                // Passcode does not have state
                break;

            default:
                LogUtil.info("ClientRestrictionPolicyController", "unknown policy: " + key);
                break;
        }

        // Success is reported even for unknown keys.
        return true;
    }

    @Override
    String getPolicyNamespace() {
        return "com.telravio.client.restrictions";
    }

    public UnreachableClientManager getUnreachableManager() {
        return unreachableManager;
    }

    public boolean isShowPasscodesInterface() {
        // With no stored policy or a non-Boolean value the interface is shown, so the result is
        // true unless a stored Boolean false says otherwise.
        Policy policy = findPolicy("com.telravio.client.restrictions.payload", "ShowPasscodesInterface");
        return (policy != null && policy.getValue() instanceof Boolean) ? ((Boolean)policy.getValue()).booleanValue() : true;
    }
}
