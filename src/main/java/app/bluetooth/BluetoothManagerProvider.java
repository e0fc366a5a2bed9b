package app.bluetooth;

import app.policy6.SamsungAgentManager;

public final class BluetoothManagerProvider {

    // Only SAFE devices provide a Bluetooth manager.
    public static BluetoothManager getBluetoothManager() {
        // Returns null on other devices, so callers must check the result before use.
        return SamsungAgentManager.getInstance().isSafeDevice() ? BluetoothPolicyManager.getInstance() : null;
    }
}
