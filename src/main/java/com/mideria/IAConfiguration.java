package com.mideria;

import android.content.Context;
import android.webkit.URLUtil;

import com.mideria.mcm.HostThreadWrapper;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.util.PreferenceStore;

/**
 * This class provides methods for setting and getting the configuration of the library.
 * Currently this just includes where the server is.
 */
public final class IAConfiguration extends IdentityAgentBase
{
	private Context context;
	private HostThreadWrapper threadWrapper;

	public IAConfiguration(Context context)
	{
		this.context = context;
		threadWrapper = HostThreadWrapper.getInstance();
	}

	/**
	 * Returns the server address this library is pointing to.
	 *
	 * @return The current server address
	 * @throws UnlicencedException Thrown if the licence to run MCM has expired
	 */
	public String getServerAddress() throws UnlicencedException
{
	threadWrapper.tryRegisterActivityForThread(context, true);
	return PreferenceStore.getString(context, "main_url");
}

	/**
	 * Change the address of the server to connect to.
	 *
	 * @param serverAddress the new server address
	 * @throws InvalidURLException thrown when {@code serverAddress} is not a valid URL
	 * @throws UnlicencedException Thrown if the licence to run MCM has expired
	 */
	public void setServerAddress(final String serverAddress) throws InvalidURLException, UnlicencedException
{
	// The URL is validated before anything else, so an invalid address leaves the stored
	// configuration untouched.
	if (!URLUtil.isValidUrl(serverAddress)) {
		throw new InvalidURLException();
	}
	threadWrapper.tryRegisterActivityForThread(context, true);
	threadWrapper.getConfiguration().setServerUrl(serverAddress);
	// The thread is restarted only after the new URL has been stored.
	threadWrapper.restartThread();
}

	/**
	 * Returns the current version of this library.
     * @return The version of the library
     */
	public String getVersion() {
		return IdentityAgentInterface.getVersion();
	}
}
