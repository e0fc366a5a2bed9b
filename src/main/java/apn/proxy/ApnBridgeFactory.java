/*
 * Returns the APN service proxy singleton when the agent reports a SAFE device, otherwise null, so
 * callers must handle null.
 */
package apn.proxy;

import app.policy6.SamsungAgentManager;

public final class ApnBridgeFactory {

    public static ApnBridge createBridge() {
        // only SAFE devices get a bridge
        boolean safeMode = SamsungAgentManager.getInstance().isSafeDevice();

        return safeMode ? ApnServiceProxy.getInstance() : null;
    }
}
