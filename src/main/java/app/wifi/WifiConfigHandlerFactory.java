/*
 * Supplies the WifiConfigHandler; each call returns a new EapWifiProfileManager.
 */
package app.wifi;

public final class WifiConfigHandlerFactory {

	public static WifiConfigHandler create() {
		return new EapWifiProfileManager();
	}
	
}
