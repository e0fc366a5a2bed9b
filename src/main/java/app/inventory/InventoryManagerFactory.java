package app.inventory;

import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

public final class InventoryManagerFactory {
    private final static String TAG = "DeviceInventoryManagerFactory";

    /**
     * Returns null whenever isSafeDevice() is false, so every caller must handle null.
     */
    public static InventoryManager getInventoryManager() {
        // for device inventory
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            LogUtil.debug(TAG, "this is a SAFE device");
            return PasscodeManager.getInstance();
        }
        return null;
    }
}
