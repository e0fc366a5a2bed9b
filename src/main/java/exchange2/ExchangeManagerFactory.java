/*
 * Chooses the Exchange manager for the device. It returns the Safe variant when
 * SamsungAgentManager reports a safe device, and otherwise the Afw variant when AfwUtils reports
 * AFW mode. Otherwise it returns null, so callers must check the result.
 */
package exchange2;

import com.telravio.directcontrol.IdentityApplication;

import app.policy6.SamsungAgentManager;
import app.security.AfwUtils;
import exchange.ExchangeManagerAfw;

public final class ExchangeManagerFactory {

    public static AbstractExchangeManager createExchangeManager() {
        boolean isSafe = SamsungAgentManager.getInstance().isSafeDevice();
        if (isSafe) {
            return new ExchangeManagerSafe();
        } else if (AfwUtils.isAfwMode(IdentityApplication.getInstance())) {
            return new ExchangeManagerAfw();
        } else {
            return null;
        }
    }
}
