package com.telravio.directcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.telravio.agent.samsung.log.AppLogger;
import com.telravio.directcontrol.crash.CrashHandler;
import com.telravio.directcontrol.di.component.AppComponent;
import com.telravio.directcontrol.di.component.AppModule;
import com.telravio.directcontrol.di.component.ComponentHolder;
import com.telravio.directcontrol.reporting.ReportManager;
import com.telravio.directcontrol.reporting.ReportManager.ReportTrigger;
import com.telravio.directcontrol.services.AppServices;
import com.telravio.directcontrol.utilities.ClientStateUtils;

import shared.sdk.core.prefs.Prefs;

import org.json.JSONObject;

/**
 * Registers itself for activity lifecycle callbacks to track foreground and background changes and
 * the current activity name.
 */
public class TelravioApplication extends Application implements Application.ActivityLifecycleCallbacks{
	
	/**
	 * Set in onCreate, so getInstance() returns null before that.
	 */
	private static TelravioApplication instance;
	private static Handler mainHandler;
	private ScreenStateReceiver screenStateReceiver;
	//counter which marks the number of active activities states are managed by activity lifecycle callbacks
	//("created", "started", "resumed", "paused", "stopped" and "destroyed")
	private int activityCount;

	//Name of the current activity.
	private static String currentActivityName = null;

	public static TelravioApplication getInstance()
	{
		return instance;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}
	private AppServices services;


	/**
	 * One-shot receiver. It unregisters itself on the first broadcast that reports connectivity.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					TelravioApplication.getInstance().unregisterConnectivityReceiver();

					// A pending local report is re-sent once the network is back.
					if(Prefs.contains("LOCAL_REPORT")) {
						boolean needReport = Prefs.getBoolean("LOCAL_REPORT", false);

						// Must remove the entry regardless returned value is true or false
						Prefs.remove("LOCAL_REPORT");

						// The flag is already cleared here, so a failing report is not retried on
						// the next connection.
						if(needReport)
							ReportManager.getInstance().report(ReportTrigger.DAILY_REPORTING);
					}
				}
			}
		}
	};

	public void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	/**
	 * Android throws IllegalArgumentException if the receiver is not currently registered.
	 */
	public void unregisterConnectivityReceiver() {
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		c.p.a.l(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first. Logger setup and every Prefs read below depend on it.
		Prefs.init(this);

		AppLogger.init(this, getFilesDir() + "/logs", false);
		AppLogger.i("TelravioApplication", "TelravioApplication.onCreate");

		instance = this;
		
		initComponent(this);

		// Replace a pod URL stored as "null" with the preferred URL.
		String preferredUrl = Prefs.getString("PREFERRED_URL","");
		AppLogger.i("TelravioApplication", "preferred  pod url" + preferredUrl);
		String podFqdnUrl = Prefs.getString("POD_URL", "");
		AppLogger.i("TelravioApplication", "pod fqdn url" + podFqdnUrl);
		// JSONObject.NULL.toString() is "null". Example: PREFERRED_URL "podA" with POD_URL "null"
		// sets POD_URL to "podA". An empty or real POD_URL is left alone.
		if(! TextUtils.isEmpty(preferredUrl) && ! preferredUrl.equals(JSONObject.NULL.toString())) {
		    if(!TextUtils.isEmpty(podFqdnUrl) && podFqdnUrl.equals(JSONObject.NULL.toString())) {
		        AppLogger.i("TelravioApplication","Changing Pod FQDN url from "+podFqdnUrl+"to "+preferredUrl);
                Prefs.putString("POD_URL",preferredUrl);
            }
        }


		// Created in onCreate on the main thread, so it posts to the main looper.
		mainHandler = new Handler();
		services = new AppServices();
		
		CrashHandler handler = createCrashHandler();
		// If this returns false, the screen receiver and lifecycle callbacks are never registered.
		// activityCount then stays 0 and no foreground or background broadcast is sent.
		if (!handler.initialize(instance)) {
            AppLogger.d("TelravioApplication", "Haven't handled app crash, stop application onCreate.");
			return;// stop application onCreate
		}
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, filter);
        
        // Register lifecycle callback.
		registerActivityLifecycleCallbacks(this);
	}
	
	@Override
	public void onLowMemory() {
        AppLogger.d("TelravioApplication", "TelravioApplication.onLowMemory");
		super.onLowMemory();
		
		// unregister screen state receiver when onLowMemory is called
		if (screenStateReceiver != null) {
			unregisterReceiver(screenStateReceiver);
			// Set to null so a later onLowMemory does not unregister twice, which Android rejects
			// with IllegalArgumentException.
			screenStateReceiver = null;
		}
		
		// call memory manager to handle onLowMemory
		MemoryManager.getInstance().onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
        AppLogger.d("TelravioApplication", "onTrimMemory " + level);
		super.onTrimMemory(level);
		
	}
	
	protected CrashHandler createCrashHandler() {
		return new CrashHandler();
	}
	
	protected void initComponent(Context context) {
		AppComponent.AppComponentBuilder builder = AppComponent.builder();
		builder.appModule(new AppModule(context));
		ComponentHolder.setComponent(builder.build());
	}

	public AppServices getServices() {
		return services;
	}

	private enum LifecycleEvent  {
		Create, Start, Resume, Pause, Stop, Destroy
	}

	//Border of the lifecycle. State of application changes when 0 <--> 1
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) { //triggered when the initial creation of an activity is complete
		LifecycleEvent event = LifecycleEvent.Create;
	}

	@Override
	public void onActivityStarted(Activity activity) { //triggered when the activity is first started.
		LifecycleEvent event = LifecycleEvent.Start;
		// Counts started minus stopped activities. The step from 0 to 1 marks the foreground, and
		// the isForeground check stops a repeat broadcast. Telravio is not recorded as current, so
		// the name stays that of the screen underneath it.
		activityCount++;
		AppLogger.d("TelravioApplication", activity.getClass().getSimpleName() + " started, activity number: " + activityCount);

		//there can be multiple activities in the background, but as long as one is active we consider app active
		if((activityCount == 1) && (!ClientStateUtils.isForeground())) {
			AppLogger.i("TelravioApplication", "client is brought to foreground");
            ClientStateUtils.setForeground(true);
			sendStateBroadcast("TO_FOREGROUND_ACTION");
		}

		//Store the current activity.
		if(!(activity instanceof Telravio))
			currentActivityName = activity.getClass().getName();
	}

	@Override
	public void onActivityResumed(Activity activity) { //Called when the activity is resumed.
		LifecycleEvent event = LifecycleEvent.Resume;
	}
	
	@Override
	public void onActivityPaused(Activity activity) { //Called when another activity is coming to the foreground.
		LifecycleEvent event = LifecycleEvent.Pause;
	}

	@Override
	public void onActivityStopped(Activity activity) { //Called when the activity is stopped.
		LifecycleEvent event = LifecycleEvent.Stop;
		// Every stop that leaves the count at 0 or below marks the background, even if it was
		// already set.
		activityCount--;
		AppLogger.d("TelravioApplication", activity.getClass().getSimpleName() + " Stopped, activity number: " + activityCount);

		//there can be multiple activities in the background, but as long as one is active we consider app active
		if(activityCount <= 0) {
			AppLogger.i("TelravioApplication", "client is put to the background");
			ClientStateUtils.setForeground(false);
			sendStateBroadcast("TO_BACKGROUND_ACTION");
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { //Called to retrieve per-instance state from an activity.
	}

	@Override
	public void onActivityDestroyed(Activity activity) { //Called when the activity is destroyed.
		// Destroying Telravio leaves the name alone. Another activity's destruction clears it only
		// when that activity is the one recorded as current.
		LifecycleEvent event = LifecycleEvent.Destroy;

		//Clears the current activity information.
		if(!(activity instanceof Telravio) && activity.getClass().getName().equals(currentActivityName))
			currentActivityName = null;
	}

	//Helper methods of Lifecycle change:
	//Helper method to send Broadcast Intent for client state changes
	private void sendStateBroadcast(String action) {
		// With tracking off, no broadcast goes out, but the foreground flag above is still
		// updated.
		if (!ClientStateUtils.isTrackingEnabled())
			return;

		// Explicit intent, delivered only to BackgroundForegroundReceiver in this app.
		Intent intent = new Intent(this, BackgroundForegroundReceiver.class);
		intent.setAction(action);
		sendBroadcast(intent);
	}

	public String getCurrentActivityName()
	{
		// Static, so it is shared across instances. It is null until a non-Telravio activity
		// starts, and again after one is destroyed.
		return currentActivityName;
	}
}
