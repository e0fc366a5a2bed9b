package app.wifi;

/**
 * accepts decides per config, and handle acts on that config.
 */
public interface WifiConfigHandler {

	boolean accepts(WifiConfig config);
	
	void handle(WifiConfig config);
}
