/*
 * Saves the wifi on/off state in preferences when a restriction does not allow changing it, and
 * later turns wifi back on from that saved state. updateSavedWifiStatus writes or removes the
 * "previous_wifi_status" flag. restorePreviousWifiStatus reads that flag, then asks the
 * restriction controller whether wifi should be forced on.
 */
package app.wifi.policy;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.log.LogUtil;
import app.policy3.RestrictionSafePolicyController;
import app.prefs.PrefUtils;
import com.telravio.directcontrol.IdentityApplication;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

public class WifiStatusHelper {
    private static final String TAG = "a";

    /**
     * Re-enables wifi when it was enabled before and the SAFE restriction policy
     * allows wifi but does not allow system changes.
     */
    public static void restorePreviousWifiStatus() {
        // A missing flag reads as false, so after updateSavedWifiStatus(true) has removed it, this
        // method returns here.
        boolean allowChange = PrefUtils.getBoolean("previous_wifi_status", false);
        if(!allowChange) {
            LogUtil.info(TAG, "Wifi previous status is disabled.");
            return;
        }

        AbstractPolicyController policyController =
                PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions.safe");
        // instanceof also rejects a null controller, which sends control to the else branch.
        if(policyController instanceof RestrictionSafePolicyController) {
            RestrictionSafePolicyController safePolicyController =
                    (RestrictionSafePolicyController)policyController;
            boolean permitSystemChanged = safePolicyController.isPolicy34Allowed();
            boolean permitWifi = safePolicyController.isPolicy36Allowed();

            LogUtil.info(TAG, "permitSystemChanged: " + permitSystemChanged +
                    " permitWifi: " + permitWifi);
            // Wifi is forced on only when isPolicy34Allowed is false and isPolicy36Allowed is
            // true; any other pair leaves it alone.
            if(!permitSystemChanged && permitWifi) {
                Context appContext = IdentityApplication.getInstance().getApplicationContext();
                WifiManager wifiManager = (WifiManager)appContext.
                        getSystemService(Context.WIFI_SERVICE);
                if(!wifiManager.isWifiEnabled()) {
                    LogUtil.info(TAG, "force to enable wifi: " + wifiManager.setWifiEnabled(true));
                } else {
                    LogUtil.info(TAG, "Wifi already enabled.");
                }
            }
        } else {
            LogUtil.info(TAG, "restriction policy not supported. Not a safe Device.");
        }
    }

    /**
     * If the admin does not allow the change, saves the current wifi status;
     * otherwise removes the saved status.
     */
    public static void updateSavedWifiStatus(boolean isSupported) {
        // Example: with isSupported false and wifi on, the flag is stored as true, so a later
        // restore may turn wifi back on.
        if(!isSupported) {
            boolean isWifiEnabled = WifiManagerUtils.isWifiEnabled();
            boolean ret = PrefUtils.setBoolean("previous_wifi_status", isWifiEnabled);
            LogUtil.info(TAG, "admin not allow to change setting save wifi status, isWifiEnabled: "
                    + isWifiEnabled + " ret: " + ret);
        } else {
            //remove setting
            PrefUtils.remove("previous_wifi_status");
        }
    }
}
