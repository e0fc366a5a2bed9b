/*
 * Runs device reports one at a time by queuing requests keyed by event type and handing each to
 * ReportingService. triggerReporting builds a request, may hold it until a fresh location is
 * available, passes it through applyRequestPolicy and appends it unless a request of the same type
 * is already queued. drainQueue then starts processNextRequest only while no report is in flight.
 * The "repoting_done" local broadcast drives the receiver, which removes the finished request,
 * saves the reported location time and app hash, clears the in-flight flag and drains again.
 * One-shot alarms aimed at ReportingAlarmReceiver cover the daily report and the delayed location
 * and app requests.
 */
package com.telravio.directcontrol.reporting;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.util.ApplicationInfoCollector;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;

import app.broadcast.LocalBroadcaster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public final class ReportingManager 
{
	/**
	 * Listens for "repoting_done" broadcasts, including the one sendLocation sends itself. The
	 * in-progress flag must be cleared before resumeQueue, because drainQueue does nothing while
	 * reportingInProgress is true.
	 */
	private class ReportCallbackReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.info(TAG, "reporting service call back="+ intent.getAction());
        	// Without the event type extra, the PROCESSING entry stays in the queue, but the flag
        	// is still cleared so later requests can run.
        	if (intent.hasExtra("repoting_event_type"))
        	{
        		ReportEventType type = (ReportEventType) intent.getSerializableExtra("repoting_event_type");
        		onEventReported(ReportingManager.this, type);
        	}
        	
        	handleReportedIntent(ReportingManager.this, intent);

			setReportingInProgress(ReportingManager.this, false);
			resumeQueue(ReportingManager.this);
        }
	}
	
	/**
	 * Cancels only the location and apps alarms, not the daily one, then restores the persisted
	 * report markers. The registered receiver is released only by reset.
	 */
	private ReportingManager()
	{
		cancelAllAlarms(); 
		// A default of 0 means any positive location time counts as new in sendLocation.
		lastLocationTimeReported = PrefUtils.getLong("pref_last_location_time_reported", 0L);
		lastAppsReported = PrefUtils.getString("pref_last_apps_reported", "");
		//register an observer to listen to reporting service call back
		LocalBroadcaster cbm = LocalBroadcaster.getInstance(context);
		callbackReceiver = new ReportCallbackReceiver();
		callbackFilter = new IntentFilter("repoting_done");
		cbm.registerReceiver(callbackReceiver, callbackFilter);
 	}
	
	public enum ReportEventType
	{
		ENROLLMENT,
		MANUAL_REFRESH,
		ONBOOT,
		ONSTART,
		LOCATION_ONLY,
		TOKEN_ONLY,
		EASID_ONLY,
		DAILY_REPORTING,
		APP_CHANGE,
		CONTAINER_STATE_CHANGE,
		CLOUD_CALL_HOME,
		AFW_INFO_ONLY,
		ADMIN_APP_LOCK_ONLY,
		GET_CLOUD_SETTING_ONLY,
		ADMIN_LOCATION_TRACKING_STATUS_ONLY,
		COMPLIANCE_REPORT,
		TIMEZONE_ONLY,
		DEVICE_ACTIVITIES
	}
	
	/**
	 * processNextRequest picks only IN_QUEUE entries, so DELAYED_* entries wait until
	 * requeueRequestsInState or a LOCATION_ONLY trigger moves them back to IN_QUEUE.
	 */
	public enum RequestState
	{
		IN_QUEUE,
		PROCESSING,
		DELAYED_LOC,
		DELAYED_APPS,
		DELAYED_AFW_INFO
	}
	
	/**
	 * Equality and hash use only the type, so the contains check in triggerReporting treats any
	 * queued request of that type as a duplicate, whatever its state.
	 */
	class ReportRequest
	{
		public ReportRequest(ReportEventType type, RequestState state)
		{
			this.type = type;
			this.state = state;
		}

		@Override
		public boolean equals(Object object)
		{
			boolean equal = false;

			if((object != null) && (object instanceof ReportRequest))
			{
				ReportRequest rp = (ReportRequest)object;
				equal = this.type.equals(rp.type);
			}
			return equal;
		}

		@Override
		public int hashCode() {
			return type.hashCode();
		}

		public ReportEventType type;
		public RequestState state;


	};
	
    private static final String TAG = "ReportingManager";

    private Context context = IdentityApplication.getInstance();

    private static ReportingManager instance = null;
    private boolean reportingInProgress;
    /**
     * The wrapper locks single calls only, so every iteration below also holds the list's own
     * monitor.
     */
    private List<ReportRequest> requestQueue = Collections.synchronizedList(new ArrayList<ReportRequest>()); //Synchronized queue since updated possibly from multiple threads
    private long lastLocationTimeReported;
	private String lastAppsReported;
	private ReportCallbackReceiver callbackReceiver;
	private IntentFilter callbackFilter;
	
	/**
	 * With a non-empty queue, eventType is ignored and only the state matters. For example,
	 * requestState DELAYED_LOC turns every request waiting for location into IN_QUEUE. An empty
	 * queue gets a fresh IN_QUEUE request of eventType instead, so the run still happens after the
	 * in-memory queue was lost.
	 */
	public synchronized void requeueRequestsInState(ReportEventType eventType, RequestState requestState) {
		synchronized (requestQueue)
		{
			if (requestQueue.isEmpty()) {
				//Queue is empty although a request was expected. Recreate this queue entry.
				LogUtil.info(TAG, "Queue seems to be cleared due to app close before timer went off, add new entry and execute " + eventType + ":" + requestState);
				ReportRequest req = new ReportRequest(eventType, RequestState.IN_QUEUE);
				requestQueue.add(req);
			}
			else {
				Iterator<ReportRequest> iterator = requestQueue.iterator();
				while (iterator.hasNext())
				{
					ReportRequest request = iterator.next();
					if (request.state == requestState)
					{
						request.state = RequestState.IN_QUEUE;
					}
				}
			}
		}

		// Called after the list lock is released, so dispatching does not hold the queue lock.
		drainQueue();
	}
	
	/**
	 * Scans in insertion order and marks the first IN_QUEUE entry PROCESSING while holding the
	 * lock, so that entry cannot be picked twice. If no entry is IN_QUEUE, the flag is left
	 * unchanged.
	 */
	void processNextRequest()
	{ 		
		ReportRequest nextRequest = null;
		synchronized (requestQueue)
		{
			Iterator<ReportRequest> iter = requestQueue.iterator();
			while (iter.hasNext())
			{
				ReportRequest request = iter.next();
				if (request.state == RequestState.IN_QUEUE)
				{
					nextRequest = request;
					nextRequest.state = RequestState.PROCESSING;
					LogUtil.debug(TAG, "Get request from pending queue.");
					break;
				}
			}
		}
		if (nextRequest == null) //No pending requests found in the queue (as check above failed)
			return;
		else
		{
			//Mark that reporting is now in progress
			reportingInProgress = true;
			// Every current enum constant has a case. The flag is set before dispatch so a drain
			// during dispatch does not start a second request.
			switch (nextRequest.type)
			{
			case LOCATION_ONLY:
				sendLocation(nextRequest);
				break;
				
			case APP_CHANGE:
				sendCallHomeWithApps(nextRequest);
				break;

			case MANUAL_REFRESH:
				sendManualRefresh(nextRequest);
				break;

			case CLOUD_CALL_HOME:
				sendCallHome(nextRequest);
				break;
				
			case ENROLLMENT:
				sendEnrollment(nextRequest);
				break;
				
			case TOKEN_ONLY:
				sendC2dmToken(nextRequest);
				break;

			case EASID_ONLY:
				sendEasId(nextRequest);
				break;

			case ADMIN_APP_LOCK_ONLY:
				sendAdminAppLock(nextRequest);
				break;

			case GET_CLOUD_SETTING_ONLY:
				sendCloudSetting(nextRequest);
				break;
				
			case TIMEZONE_ONLY:
				sendTimezone(nextRequest);
				break;
				
			case DEVICE_ACTIVITIES:
				sendDeviceActivities(nextRequest);
				break;
			
			case ONBOOT:
				sendOnBoot(nextRequest);
				break;
				
			case ONSTART:
				sendOnStart(nextRequest);
				break;

			case DAILY_REPORTING:
				sendDailyReport(nextRequest);
				break;
			case CONTAINER_STATE_CHANGE:
				sendContainerStateCallHome(nextRequest);
				break;
			case AFW_INFO_ONLY:
				sendAfwInfo(nextRequest);
				break;
			case ADMIN_LOCATION_TRACKING_STATUS_ONLY:
				sendAdminLocationStatus(nextRequest);
				break;
			case COMPLIANCE_REPORT:
				sendComplianceReport(nextRequest);
				break;
			// Reached only by a constant added without a case. It clears the flag so the queue is
			// not blocked, but the entry stays PROCESSING.
			default:
				reportingInProgress = false;
				break;
			}
		}
	}
		
	/**
	 * Skips the service when the location is not newer than the last one reported. For example,
	 * with 1000 reported, a LocationTime of "1000" is skipped and "1500" is sent. An empty time
	 * string is always sent.
	 */
	private void sendLocation(ReportRequest req)
	{
		Map<?, ?> loc = LocationController.getInstance().getLocationData();
		String locationTimeStr = (String) loc.get("LocationTime");
		if (!TextUtils.isEmpty(locationTimeStr) && Long.valueOf(locationTimeStr) <= lastLocationTimeReported)
		{
			LogUtil.debug(TAG, "Recently location was reported, need not report again the same one");
			// Imitates the service's completion broadcast so the receiver removes the request and
			// drains. With no stored-state extras, storeReportedState changes nothing.
			Intent intent = new Intent("repoting_done");
			intent.putExtra("repoting_event_type",ReportEventType.LOCATION_ONLY);
			LocalBroadcaster cbm = LocalBroadcaster.getInstance(context);
			cbm.sendBroadcast(intent);
			return;
		}
        sendAction("com.telravio.directcontrol.action.LOCATION_CALLBACK",req);
	}


	/**
	 * Created lazily. The first call builds the receiver and loads the preferences.
	 */
	public static ReportingManager getInstance()
	{
		if (instance == null)
		    instance = new ReportingManager();
		return instance;
	}
	
	/**
	 * Sets a one-shot, non-wakeup alarm that may fire during idle. Sending ONBOOT or ENROLLMENT
	 * calls this again, which pushes the alarm back.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void scheduleDailyReport()
	{
		// The default is 43200000 ms, which is 12 hours.
		long frequency = PrefUtils.getLong("pref_device_info_frequency", 43200000L);
		LogUtil.info(TAG, "Daily report scheduled to " + frequency);
		Intent intent = new Intent(REPOTINGING_MANAGER_24_ALARM);
		intent.setComponent(new ComponentName(context, ReportingAlarmReceiver.class));
		int api_level = android.os.Build.VERSION.SDK_INT;
		PendingIntent pendingIntent = null;
		// From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there
		// and no flags below that level.
		if(api_level > 30) {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		}

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);
		LogUtil.info(TAG, "the current api level is: "+api_level);
		//use doze alarm
		LogUtil.debug(TAG, "we use doze alarm");
		alarm.setAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis()+frequency, pendingIntent);
	}
	
	/**
	 * Starts at most one request per call. The next one starts from the receiver after the current
	 * report completes.
	 */
	private void drainQueue()
	{
		if(!reportingInProgress && !requestQueue.isEmpty())
		{
		    LogUtil.debug(TAG, "Start processing request");
			processNextRequest();
		}
		else
		{
		    LogUtil.debug(TAG, "Cancel request: " + "isReportingInProgress=" + reportingInProgress + ", reportingRequestList="+requestQueue.size());
		}
	}
	
	/**
	 * Removes only the first entry of this type that is PROCESSING. Entries of the same type that
	 * are DELAYED or IN_QUEUE stay.
	 */
	private synchronized void removeCompletedRequest(ReportEventType type) 
	{
		synchronized (requestQueue)
		{
			Iterator<ReportRequest> iter = requestQueue.iterator();
			while (iter.hasNext())
			{
				ReportRequest request = iter.next();
				if (request.type == type && request.state == RequestState.PROCESSING)
				{
					// Removing during iteration is safe here only because the loop breaks right
					// after it.
					requestQueue.remove(request);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Cancels all three alarms: daily, location and apps.
	 */
	private static void cancelDailyAlarm()
	{	
		cancelAlarm(REPOTINGING_MANAGER_24_ALARM);
		cancelAllAlarms();
	}
	
	private static void cancelAllAlarms()
	{
		cancelAlarm(REPOTINGING_MANAGER_LOCATION_ALARM);
		cancelAlarm(REPOTINGING_MANAGER_APPS_ALARM);
	}
	
	/**
	 * Clearing instance makes the next getInstance reload the preferences and register a new
	 * receiver.
	 */
	public static void reset()
	{
		cancelDailyAlarm();
		if (instance != null)
		{
			LocalBroadcaster.getInstance(instance.context).unregisterReceiver(instance.callbackReceiver);
			instance = null;
		}
	}
	
	/**
	 * Builds the same action, component and request code 0 as the scheduling code, so the
	 * PendingIntent matches. Below API 31, FLAG_NO_CREATE returns null when no match exists, and
	 * then nothing is cancelled.
	 */
	private static void cancelAlarm(String alarm)
	{
		LogUtil.debug(TAG, "cancelAlarm-begin:"+alarm);
		Context context = IdentityApplication.getInstance();
		Intent intent = new Intent(context, ReportingAlarmReceiver.class);
		intent.setAction(alarm);
		PendingIntent pendingIntent = null;
		int sdk_level = android.os.Build.VERSION.SDK_INT;
		if(sdk_level > 30) {
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
			LogUtil.info(TAG, "Cancelled Alarm:"+alarm);
		}
		LogUtil.debug(TAG, "cancelAlarm-end");
	}
	
	/**
	 * Cancelling and then setting replaces any pending alarm for the action. For example, minutes
	 * = 1 at 10:00:30 fires at 10:01:30, and repeated calls push it later.
	 */
	private void scheduleAlarm(String action, int minutes)
	{
		Intent intent = new Intent(context, ReportingAlarmReceiver.class);
		intent.setAction(action);
		PendingIntent pending = null;
		int sdk_level = android.os.Build.VERSION.SDK_INT;
		if(sdk_level > 30) {
			pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}else{
			pending = PendingIntent.getBroadcast(context, 0, intent, 0);
		}

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, minutes);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pending);
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
	}
	
	private void sendToService(Bundle bundle, String action,ReportRequest nextRequest)
	{       
        Intent intent = new Intent(action);
        if (bundle != null)
        	intent.putExtras(bundle);
        // The type goes under the same key that the callback receiver reads.
        intent.putExtra("repoting_event_type", nextRequest.type);
        intent.setComponent(new ComponentName(context, ReportingService.class));
		ReportingService.startReporting(context, intent);
	}
	
	private void sendAction(String action,ReportRequest nextRequest)
	{
		sendToService(null, action, nextRequest);
	}

	private void sendTimezone(ReportRequest nextRequest) 
	{
		sendAction("com.telravio.directcontrol.action.ACTION_REPORT_TIMEZONE", nextRequest);
	}
	
	private void sendDeviceActivities(ReportRequest nextRequest) 
	{
		sendAction("com.telravio.directcontrol.action.ACTION_REPORT_DEVICE_ACTIVITIES", nextRequest);
	}

	private void sendOnStart(ReportRequest nextRequest)
	{
		sendAction("com.telravio.directcontrol.action.CALL_HOME", nextRequest);
	}
	
	private void sendManualRefresh(ReportRequest nextRequest)
	{
		sendAction("com.telravio.directcontrol.action.CALL_HOME", nextRequest);
	}
	
	private void sendCallHome(ReportRequest nextRequest)
	{
		sendAction("com.telravio.directcontrol.action.CALL_HOME", nextRequest);
	}
	
	/**
	 * An APP_CHANGE report always includes the installed app info.
	 */
	private void sendCallHomeWithApps(ReportRequest nextRequest)
	{
        Bundle bundle = new Bundle();
        bundle.putBoolean("ReportInstalledAppInfo", true);
		sendToService(bundle, "com.telravio.directcontrol.action.CALL_HOME", nextRequest);
	}	

	/**
	 * App details are added only when the app hash changed since the last report. The daily
	 * schedule is restarted too.
	 */
	private void sendOnBoot(ReportRequest nextRequest)
	{
		Bundle bundle = new Bundle();
		if (isAppReportingRequired())
		{
			bundle.putBoolean("ReportInstalledAppInfo", true);
			bundle.putBoolean("ReportInstalledAppInfoExtra", true);
		}
		sendToService(bundle,"com.telravio.directcontrol.action.CALL_HOME",nextRequest);
		scheduleDailyReport();
	}
	
	private void sendContainerStateCallHome(ReportRequest nextRequest) {
		sendAction("com.telravio.directcontrol.action.CALL_HOME",nextRequest);
	}

	/**
	 * Enrollment always reports apps and starts the daily report cycle.
	 */
	private void sendEnrollment(ReportRequest nextRequest)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("ReportInstalledAppInfo", true);
		sendToService(bundle,"com.telravio.directcontrol.action.CALL_HOME",nextRequest);
		scheduleDailyReport();
	}
	
	//Determine if application reporting is required - true if apps have been updated since we last reported
	private boolean isAppReportingRequired()
	{
		// Defaults to true, so a JSON failure still leads to reporting the apps.
		boolean appCallHomeNeeded = true;
		try {
			// Compares the current app hash with lastAppsReported. An empty stored value means the
			// first check is normally true.
			appCallHomeNeeded = !ApplicationInfoCollector.getHashedAppList(ApplicationInfoCollector.getApplicationBasicInfo(false)).equals(lastAppsReported);
		} catch (JSONException e) {
			LogUtil.error(TAG,"isAppReportingRequired json exception:"+e);
		}
		LogUtil.info(TAG, "isAppReportingRequired: " + appCallHomeNeeded);
		return appCallHomeNeeded;	
	}

	private void sendComplianceReport(ReportRequest nextRequest) {
		sendAction("com.telravio.directcontrol.action.REPORT_COMPLIANCE", nextRequest);
	}

	private void sendAdminAppLock(ReportRequest nextRequest) 
	{
		sendAction("com.telravio.directcontrol.action.REPORT_ADMIN_APP_LOCK", nextRequest);
	}
	
	private void sendAdminLocationStatus(ReportRequest nextRequest) {
		sendAction("com.telravio.directcontrol.action.ADMIN_LOCATION_TRACKING_STATUS", nextRequest);
	}

	private void sendAfwInfo(ReportRequest nextRequest) {
		sendAction("com.telravio.directcontrol.action.REPORT_AFW_INFO", nextRequest);
	}
	
	/**
	 * May return null, which tells triggerReporting to queue nothing.
	 */
	private ReportRequest applyRequestPolicy(ReportRequest request)
	{

		switch (request.type)
		{
		// A LOCATION_ONLY trigger releases every request of any type waiting in DELAYED_LOC, so
		// those requests carry the location. The new request is not in the queue yet, so the loop
		// never sees it.
		case LOCATION_ONLY:
			cancelAlarm(REPOTINGING_MANAGER_LOCATION_ALARM);
			boolean alreadyPending = false;
			synchronized (requestQueue)
			{
				for (ReportRequest next: requestQueue) 
				{
					if (next.state == RequestState.DELAYED_LOC)
					{
						next.state = RequestState.IN_QUEUE;
						alreadyPending = true;
					}
				}
				if (alreadyPending) //Request already pending since an earlier event needed location
					request = null; //Planned request for location already exists so doing nothing now
				else if (request.state == RequestState.DELAYED_LOC)
					scheduleAlarm(REPOTINGING_MANAGER_LOCATION_ALARM, 1);
			}
			break;
		// These types are forced to IN_QUEUE, overriding the DELAYED_LOC state set by
		// triggerReporting, so they are sent without waiting for location.
		case MANUAL_REFRESH:
		case CLOUD_CALL_HOME:
		case ENROLLMENT:
		case TOKEN_ONLY:
		case EASID_ONLY:
		case ADMIN_APP_LOCK_ONLY:
		case GET_CLOUD_SETTING_ONLY:
		case TIMEZONE_ONLY:
		case DEVICE_ACTIVITIES:
			request.state = RequestState.IN_QUEUE;
			break;
		// App changes always wait two minutes. Types not listed, such as ONBOOT or
		// DAILY_REPORTING, keep the state triggerReporting gave them.
		case APP_CHANGE:
			request.state = RequestState.DELAYED_APPS;
			scheduleAlarm(REPOTINGING_MANAGER_APPS_ALARM, 2);
		}
		return request;
	}

	
	/**
	 * Each trigger also requests push registration. The app-change example traced at the contains
	 * check below shows how a burst is merged.
	 */
	public void triggerReporting(ReportEventType type)
	{
		LogUtil.info(TAG, "Reporting Triggered: " + type.toString());
		if (type == ReportEventType.ENROLLMENT)
		{
			if (PushNotificationUtil.hasToken())
			    PushNotificationUtil.isRegistered();
		}

		PushNotificationUtil.register();
		
		LocationController lcontroller = LocationController.getInstance();
		boolean permissionDenied = lcontroller.isLocationDisabled();
		
		ReportRequest request = new ReportRequest(type, RequestState.IN_QUEUE);
		
		// With location disabled, a LOCATION_ONLY request is dropped and other types are queued
		// without waiting for location.
		if (permissionDenied)
		{
			if(type == ReportEventType.LOCATION_ONLY) {
			    LogUtil.info(TAG, "Do not report location as its been disbaled");
				return;
			}
		}
		else if (!lcontroller.hasRecentLocation())
		{
			//No recent location so try to fetch it before proceeding
			request.state = request.state = RequestState.DELAYED_LOC;
			// The entry stays DELAYED_LOC until a LOCATION_ONLY trigger or requeueRequestsInState
			// releases it.
			scheduleAlarm(REPOTINGING_MANAGER_LOCATION_ALARM, 1); //Schedule a proactive request (one minute in future)
			lcontroller.requestLocationUpdate("com.telravio.directcontrol.action.NETWORK_LOCATION");
		}
		
		// For example, a second APP_CHANGE within two minutes pushes the apps alarm back, but the
		// contains check drops it, so one report covers both.
		request = applyRequestPolicy(request);
		if(request != null && !requestQueue.contains(request)) //if null, queuing is skipped as another request exists
		{
			requestQueue.add(request);
		}

		drainQueue();
	}

	private void sendC2dmToken(ReportRequest next) 
	{
		sendAction("com.telravio.directcontrol.action.REPORT_C2DM_TOKEN", next);
	}

	private void sendEasId(ReportRequest next) 
	{
		sendAction("com.telravio.directcontrol.action.REPORT_EAS_ID", next);
	}

	private void sendCloudSetting(ReportRequest next) 
	{
		sendAction("com.telravio.directcontrol.action.GET_CLOUD_SETTING", next);
	}

	/**
	 * Runs the server-side checks on every daily report. App details are added only when the hash
	 * changed, and account sync only when the stored preference asks for it.
	 */
	private void sendDailyReport(ReportRequest next) 
	{
	    Bundle bundle = new Bundle();
		if (isAppReportingRequired())
		{
			bundle.putBoolean("ReportInstalledAppInfo", true);
			bundle.putBoolean("ReportInstalledAppInfoExtra", true);
		}
		bundle.putBoolean("AttestationCheck", true);
		bundle.putBoolean("ClientUpdateCheck", true);
		bundle.putBoolean("LicenseCheck", true);
		bundle.putBoolean("AfwAccountSync", PrefUtils.getBoolean("pref_afw_check_req", false));
		sendToService(bundle,"com.telravio.directcontrol.action.CALL_HOME",next); 
	}

	/**
	 * Only non-empty extras overwrite the saved values, so a broadcast without them leaves the
	 * previous markers in place.
	 */
	private void storeReportedState(Intent intent)
	{
		String locationTime = intent.getStringExtra("repotinging_last_location_time");
		String appList = intent.getStringExtra("repotinging_last_app_list_reported");
		SharedPreferences.Editor editor = PrefUtils.edit(); 
		if (!TextUtils.isEmpty(locationTime)) 
		{
			try
			{
				long reportedTime = Long.valueOf(locationTime);
				// A time of 0 is ignored, and a non-numeric time is only logged.
				if (reportedTime != 0)
				{
					lastLocationTimeReported = reportedTime;
					editor.putLong("pref_last_location_time_reported",lastLocationTimeReported);
				}
			}
			catch (NumberFormatException nfe)
			{
				LogUtil.warn(TAG, "Number format exception when storing location time:" + locationTime);
			}
		}
		if (!TextUtils.isEmpty(appList)) 
		{
			lastAppsReported = appList;
			editor.putString("pref_last_apps_reported",lastAppsReported);
		}
		// commit writes synchronously, even when nothing was changed.
		editor.commit();
	}
	
	private static final String REPOTINGING_MANAGER_24_ALARM = "repotinging_manager_24_alarm";
	private static final String REPOTINGING_MANAGER_LOCATION_ALARM = "repotinging_manager_location_alarm";
	private static final String REPOTINGING_MANAGER_APPS_ALARM = "repotinging_manager_apps_alarm";
	/**
	 * Static helpers through which the receiver reaches the manager it belongs to.
	 */
	static void onEventReported(ReportingManager reportingManager,
			ReportEventType type) {
	    reportingManager.removeCompletedRequest(type);
	}
	
	static void handleReportedIntent(ReportingManager reportingManager,
			Intent intent) {
		reportingManager.storeReportedState(intent);
	}
	
	static void resumeQueue(ReportingManager reportingManager) {
		reportingManager.drainQueue();
	}
	
	/**
	 * Besides processNextRequest, this is the only place that changes the flag, and the receiver
	 * uses it to clear the flag.
	 */
	static void setReportingInProgress(ReportingManager reportingManager, boolean inProgress) {
		reportingManager.reportingInProgress = inProgress;
	}

}
