package app.wifi.policy;

import app.policy6.SamsungAgentManager;

/**
 * Returns the SAFE WifiManager on a SAFE device, null otherwise.
 */
public final class WifiManagerProvider {
    /**
     * Callers treat a null return as the signal to skip all wifi policy work.
     */
    public static WifiManagerApi getWifiManager() {
        WifiManagerApi wifiManager = null;
        if (SamsungAgentManager.getInstance().isSafeDevice())  {
            wifiManager = WifiPolicyManager.getInstance();
        }
        return wifiManager;
    }

}
