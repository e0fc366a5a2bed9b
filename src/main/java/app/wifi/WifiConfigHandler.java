package app.wifi;

/**
 * apply sets up a profile from a payload and tells whether it took; configure sets up a network
 * with the credentials the user entered and records the result.
 */
public interface WifiConfigHandler {

	boolean apply(WifiConfig config);
	
	void configure(WifiConfig config);
}
