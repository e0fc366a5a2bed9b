package com.mideria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Use the {@link CredentialUpdates#startUpdateCheck(Context)} method to find out if there are any available updates.
 * This will give a synchronous status of any available updates or an error code.
 * */
public final class CredentialUpdates
{
	/**
	 * checkInProgress and userAborted are written by the broadcast receiver and read by the thread
	 * waiting in awaitUpdateStatus. The condition wakes that thread.
	 */
	private Context context;
	private LocalBroadcastManager broadcastManager;
	private Lock lock;
	private Condition condition;
	private boolean checkInProgress;
	private boolean userAborted;

	public CredentialUpdates(Context context)
	{
		this.context = context;
		broadcastManager = LocalBroadcastManager.getInstance(context);

		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	/**
	 * Check if any updates are available from the MyID server.
	 * <p>
	 * @return The status of whether updates are available or not
	 * @see CheckUpdatesStatus
	 * @throws UnlicencedException Thrown if the licence to run MCM has expired
	 * @throws InvalidContextException Thrown if the context is not valid
	 */
	public CheckUpdatesStatus startUpdateCheck() throws InvalidContextException, UnlicencedException {
		// This overload registers with the stored context and true. The uiContext overload below
		// passes false, for callers that allow UI to be shown.
		HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
		hostThreadWrapper.tryRegisterActivityForThread(context, true);
		// Before doing anything check that we have some credentials on the device otherwise we can't update them!
		if(!HostJavaSecureKeystore.hasCredentials()){
			Log.v("checkForUpdates", "Not checking for updates as there are no credentials on the device");
			return CheckUpdatesStatus.NoCredentials;
		}
		String serverUrl = hostThreadWrapper.getConfiguration().getServerUrl();
		if(serverUrl==null || serverUrl.isEmpty()){
			Log.v("checkForUpdates", "Not checking for updates as there is no MyID server url set");
			return CheckUpdatesStatus.NoServerURL;
		}else{
			// UpdatesPresent from awaitUpdateStatus only means the client is ready. The native
			// check then decides between UpdatesPresent and NoUpdates.
			CheckUpdatesStatus updateStatus = awaitUpdateStatus();
			if(updateStatus!=CheckUpdatesStatus.UpdatesPresent){
				return updateStatus;
			}else {
				String cookieJar = hostThreadWrapper.getConfiguration().getCookieJar();
				boolean updatesPresent = checkForUpdates(cookieJar);
				return updatesPresent ? CheckUpdatesStatus.UpdatesPresent : CheckUpdatesStatus.NoUpdates;
			}
		}
	}

	/**
	 * Check if any updates are available from the MyID server.
	 * <p>
	 * @param uiContext Use this context to display any UI required for this method to function.
	 * @return The status of whether updates are available or not
	 * @see CheckUpdatesStatus
	 * @throws UnlicencedException Thrown if the licence to run MCM has expired
	 */
	public CheckUpdatesStatus startUpdateCheck(Context uiContext) throws UnlicencedException {
		HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
		// false is passed here, unlike the no-argument overload, so the caller's uiContext can be
		// used for UI.
		hostThreadWrapper.tryRegisterActivityForThread(uiContext, false);
		// Before doing anything check that we have some credentials on the device otherwise we can't update them!
		if(!HostJavaSecureKeystore.hasCredentials()){
			Log.v("checkForUpdates", "Not checking for updates as there are no credentials on the device");
			return CheckUpdatesStatus.NoCredentials;
		}
		String serverUrl = hostThreadWrapper.getConfiguration().getServerUrl();
		if(serverUrl==null || serverUrl.isEmpty()){
			Log.v("checkForUpdates", "Not checking for updates as there is no MyID server url set");
			return CheckUpdatesStatus.NoServerURL;
		}else{
			CheckUpdatesStatus updateStatus = awaitUpdateStatus();
			if(updateStatus!=CheckUpdatesStatus.UpdatesPresent){
				return updateStatus;
			}else {
				String cookieJar = hostThreadWrapper.getConfiguration().getCookieJar();
				boolean updatesPresent = checkForUpdates(cookieJar);
				return updatesPresent ? CheckUpdatesStatus.UpdatesPresent : CheckUpdatesStatus.NoUpdates;
			}
		}
	}

	/**
	 * Blocks the calling thread while the worker thread restarts. It waits for an
	 * initialisation-state broadcast or a user-abort broadcast.
	 */
	public CheckUpdatesStatus awaitUpdateStatus() {
		userAborted = false;
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context myContext, Intent intent) {
				if(intent.getAction().equals("CommandThreadInitialisationStateChange")
						|| intent.getAction().equals("UserAbortedCheckForUpdates")){
					// The flag is cleared before signalling. The wait loop re-checks it at least
					// every 10 seconds, so a signal sent before the waiter reaches await still
					// ends the loop.
					checkInProgress = false;
					if(intent.getAction().equals("UserAbortedCheckForUpdates")){
						userAborted = true;
					}
					lock.lock();
					try {
						condition.signal();
					} finally {
						lock.unlock();
					}
				}
			}
		};
		checkInProgress = true;
		HostThread thread = HostThreadWrapper.getInstance().getHostThread();
		if(thread!=null) {
			// The HTTP state is reset before the restart, but only if a worker thread already
			// exists.
			thread.getHttp().reset();
		}
		Log.d("IdentityAgentInterface", "Registering for broadcast CommandThreadInitialisationStateChange");
		IntentFilter filter = new IntentFilter("CommandThreadInitialisationStateChange");
		final IntentFilter abortFilter = new IntentFilter("UserAbortedCheckForUpdates");
		broadcastManager.registerReceiver(receiver, filter);
		// One receiver is registered for both actions. The single unregisterReceiver call below
		// removes both registrations.
		broadcastManager.registerReceiver(receiver, abortFilter);
		HostThreadWrapper.getInstance().restartThread();
		// Loop until we get signal or the user aborts
		lock.lock();
		try {
			while (checkInProgress) {
				// The 10-second timeout only re-checks the flag. There is no overall limit, and an
				// interrupt ends the wait and falls through to the status checks.
				condition.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ignored) {
		} finally {
			lock.unlock();
		}
		broadcastManager.unregisterReceiver(receiver);

		// An abort takes precedence over the network and client checks.
		if(userAborted){
			return CheckUpdatesStatus.UserAborted;
		}
		if(!HostThread.isClientEstablished()){
			return CheckUpdatesStatus.NoNetwork;
		}
		if(!HostThread.isClientValid()){
			return CheckUpdatesStatus.InvalidClient;
		}
		return CheckUpdatesStatus.UpdatesPresent;
	}

	private native boolean checkForUpdates(String cookieJar);
}
