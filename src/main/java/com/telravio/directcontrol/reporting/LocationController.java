/*
 * Manages location requests for reporting through broadcast PendingIntents aimed at
 * LocationChangedReceiver, each identified by one of the action strings declared here.
 * requestLocationUpdate checks the portal setting and the runtime permission, skips actions whose
 * PendingIntent already exists, and registers either a single update or a 30-minute continuous
 * update. One-shot GPS and network requests also get a wake-up alarm that cancels them after 3
 * minutes. When a fix arrives, handleLocationIntent stops everything if location is disallowed or
 * the user is logged out, and otherwise triggers a location-only report; getLocationData and the
 * state checks only read cached fixes.
 */
package com.telravio.directcontrol.reporting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import app.util.AppLockUtils;

import com.telravio.directcontrol.IdentityApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.LogUtil;
import app.security.PermissionUtils;
import app.prefs.PrefUtils;

/**
 * Simple implementation for controlling the location managers
 */
public final class LocationController {
	/**
	 * Action strings identify each PendingIntent: every one here uses request code 0 and the same
	 * receiver component, so two intents with the same action resolve to the same PendingIntent,
	 * which is how the cancel and existence checks find a request made earlier.
	 */
	public static final String GPS_LOCATION = "com.telravio.directcontrol.action.GPS_LOCATION";
	public static final String NETWORK_LOCATION = "com.telravio.directcontrol.action.NETWORK_LOCATION";
	/**
	 * Continuous actions never get a cancel alarm, so their fixes keep arriving until cancelUpdate
	 * or cancelAllUpdates removes them.
	 */
	public static final String NETWORK_LOCATION_CONTINOUS_UPDATE = "com.telravio.directcontrol.action.NETWORK_LOCATION_CONTINUS_UPDATE";
	public static final String PASSIVE_LOCATION_CONTINOUS_UPDATE = "com.telravio.directcontrol.action.PASSIVE_LOCATION_CONTINUS_UPDATE";
    /**
     * Broadcast by the 3-minute alarms from recreateAlarm; the receiver maps each one back to
     * cancelUpdate of its one-shot action.
     */
    public static final String CANCEL_GPS_LOCATION_UPDATE = "com.telravio.directcontrol.action.CANCEL_GPS_UPDATE";
    public static final String CANCEL_NW_LOCATION_UPDATE = "com.telravio.directcontrol.action.CANCEL_NW_UPDATE";

	/**
	 * Taken from IdentityApplication once in the constructor and reused by every PendingIntent and
	 * system service lookup here.
	 */
	private Context context;

	private LocationManager locationManager;

	/**
	 * Created lazily by getInstance and never reset.
	 */
	private static LocationController instance;

	private LocationController() {
		context = IdentityApplication.getInstance();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Removes a pending cancel alarm by rebuilding its PendingIntent with the same action and
     * request code 0, then cancelling both the AlarmManager entry and the PendingIntent token.
     */
    private void cancelAlarm(String alarm) {
        LogUtil.debug("LocationController", "cancelAlarm-begin");
        Intent intent = new Intent(context, LocationChangedReceiver.class);
        intent.setAction(alarm);

        PendingIntent locationPendingInt = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // FLAG_NO_CREATE returns null when no such alarm was ever set, and then nothing is
            // cancelled.
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        }
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (locationPendingInt != null) {
            LogUtil.debug("LocationController", "cancelAlarm");
            alarmMgr.cancel(locationPendingInt);
            locationPendingInt.cancel();
        }
        LogUtil.debug("LocationController", "cancelAlarm-end");
    }

    /**
     * Arms the timeout for a one-shot request: an RTC_WAKEUP alarm three minutes from the current
     * wall-clock time that broadcasts the given cancel action. AlarmManager.set replaces an alarm
     * already set for the same PendingIntent, so a repeated request moves the timeout rather than
     * adding a second one.
     */
    private void recreateAlarm(String alarm) {
        LogUtil.debug("LocationController", "recreateAlarm-begin");
        Intent intent = new Intent(context, LocationChangedReceiver.class);
        intent.setAction(alarm);

        PendingIntent locationPendingInt =  null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Set Alarm to cancel the location update in 3 minutes
        Calendar calendar = Calendar.getInstance();
        // Example: a request made at 12:00:00 gets its cancel broadcast at about 12:03:00,
        // possibly later since set is inexact on newer platforms.
        calendar.add(Calendar.MINUTE, 3);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), locationPendingInt);
		LogUtil.debug("LocationController", "recreateAlarm-end");
    }

    /**
     * Builds the PendingIntent that LocationManager fires with fixes for the given action and, for
     * the two one-shot actions only, arms the matching 3-minute cancel alarm as a side effect.
     */
    private PendingIntent createAlarmIntent(String provider) {
        Intent intent = new Intent(context, LocationChangedReceiver.class);
        intent.setAction(provider);
        PendingIntent locationPendingInt = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Mutable on newer platforms because LocationManager adds the location extra to this
            // intent when it fires.
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (provider.equals(GPS_LOCATION)) {
            recreateAlarm(CANCEL_GPS_LOCATION_UPDATE);
        } else if (provider.equals(NETWORK_LOCATION)) {
            recreateAlarm(CANCEL_NW_LOCATION_UPDATE);
        }
        return locationPendingInt;
    }

	/**
	 * Get the instance of the LocationController.
	 * 
	 * @return instance of LocationController.
	 */
	public static LocationController getInstance() {
		if (instance == null) {
			instance = new LocationController();
		}
		return instance;
	}
	
	/**
	 * Checks whether a location PendingIntent for this action is already registered: with
	 * FLAG_NO_CREATE getBroadcast returns null instead of creating one. It looks up the request
	 * itself, not its cancel alarm.
	 */
	private boolean alarmExists(String action) {
		Intent receiverIntent = new Intent(context, LocationChangedReceiver.class);
		receiverIntent.setAction(action);
		int intentFillFlag = 0;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			intentFillFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE;
		} else {
			intentFillFlag = PendingIntent.FLAG_NO_CREATE;
		}
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, intentFillFlag);
		boolean exist = (pendingIntent != null);
		LogUtil.debug("LocationController", "action: " + action + " exist: " + exist);
		return exist;
	}

	private boolean isProviderEnabled(String provider) {
		boolean isEnabled = locationManager.isProviderEnabled(provider);
		LogUtil.info("LocationController", "provider: " + provider + " is enabled: " + isEnabled);
		return isEnabled;
	}
	
	/**
	 * Cancel all location updates and their cancel alarms.
	 */
	public void cancelAllUpdates() {
		// Covers the two one-shot requests together with their cancel alarms and both continuous
		// requests.
		cancelUpdate(GPS_LOCATION);
		cancelUpdate(NETWORK_LOCATION);
		cancelUpdate(NETWORK_LOCATION_CONTINOUS_UPDATE);
		cancelUpdate(PASSIVE_LOCATION_CONTINOUS_UPDATE);
	}

	/**
	 * Cancel location update.
	 */
	public void cancelUpdate(String action) {
		// Stops delivery for the PendingIntent identified by this action and cancels the token so
		// alarmExists no longer finds it; for one-shot actions the pending 3-minute cancel alarm
		// is removed too.
		LogUtil.debug("LocationController", "Cacel action: " + action);
		Intent intent = new Intent(context, LocationChangedReceiver.class);
		intent.setAction(action);
		
		PendingIntent locationPendingInt = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
		} else {
			locationPendingInt = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		}

		if (locationPendingInt != null) {
			LogUtil.debug("LocationController", "Cacel intent");
			locationManager.removeUpdates(locationPendingInt);
			locationPendingInt.cancel();
		}
		if (action.equals(GPS_LOCATION)) {
		    cancelAlarm(CANCEL_GPS_LOCATION_UPDATE);
		} else if (action.equals(NETWORK_LOCATION)) {
		    cancelAlarm(CANCEL_NW_LOCATION_UPDATE);
		}

	}

	/**
	 * Retrieve the most recent last known location over all providers.
	 * 
	 * @return map with latitude, longitude, accuracy and time, empty if no location is available
	 */
	public Map<String, Object> getLocationData() {
		// The map stays empty, never null, when location is disallowed, permission is missing or
		// no provider has a cached fix.
		Map<String, Object> data = new HashMap<String, Object>();
		boolean locationPermissionAllowed = AppLockUtils.isLocationAllowed();
		boolean hasLocationPermission = PermissionUtils.hasLocationPermission(context);

		if (locationPermissionAllowed && hasLocationPermission) {
			// Includes disabled providers; each is asked for its last known fix and the one with
			// the newest timestamp wins. Example: a gps fix at time 5000 and a network fix at 9000
			// give the network fix.
			List<String> providers = locationManager.getAllProviders();
			Location bestLocation = null;
			try {
				// Starting at Long.MIN_VALUE lets the first non-null fix win whatever its
				// timestamp.
				long lastTime = Long.MIN_VALUE;
				for (String provider : providers) {
					Location loc = locationManager.getLastKnownLocation(provider);
					if (loc != null) {
						long locTime = loc.getTime();
						if (locTime > lastTime) {
							lastTime = locTime;
							bestLocation = loc;
						}
					}
				}
			} catch (IllegalArgumentException e) {
				// An exception ends the loop early but keeps the best fix found before it.
				LogUtil.warnWithCause("LocationController", "getLastKnownLocation", e);
			} catch (SecurityException e) {
				LogUtil.warnWithCause("LocationController", "getLastKnownLocation", e);
			}

			if (bestLocation != null) {
				LogUtil.debug("LocationController", "get best location from provider :" + bestLocation.getProvider());
				// All values are stored as strings; hasRecentLocation parses LocationTime back
				// with Long.valueOf.
				data.put("Latitude", Double.toString(bestLocation.getLatitude()));
				data.put("Longitude", Double.toString(bestLocation.getLongitude()));
				data.put("LocationAccuracy", Double.toString(bestLocation.getAccuracy()));
				data.put("LocationTime", Long.toString(bestLocation.getTime()));
			}
		}

		return data;
	}

	/**
	 * Get if the location is disabled on this device, by the portal or by missing permission.
	 * 
	 * @return <code>true</code> if location is disabled, <code>false</code> otherwise*/
	public boolean isLocationDisabled()	{
		boolean deviceLocationDisabled = true;

		// Only enabled providers are listed; a null or empty list counts as location switched off
		// on the device.
		List<String> providers = locationManager.getProviders(true);
		if (providers != null && !providers.isEmpty()) {
			deviceLocationDisabled = false;
		}

		boolean portalLocationDisabled = !AppLockUtils.isLocationAllowed();

		boolean locationPermissionDisabled = !PermissionUtils.hasLocationPermission(context);

		// Any one of the three conditions is enough to report location as disabled.
		boolean isLocationDisabled = deviceLocationDisabled || portalLocationDisabled || locationPermissionDisabled;
		LogUtil.info("LocationController", "Location current state: "
				+ " deviceLocationDisabled: " + deviceLocationDisabled
				+ " portalLocationDisabled: " + portalLocationDisabled
				+ " locationPermissionDisabled: " + locationPermissionDisabled
				+ " isLocationDisabled " + isLocationDisabled);
		
		return isLocationDisabled;
	}

	/**
	 * Whether location data from the last 10 minutes is present
	 * @return <code>true</code> if fresh location data is present, <code>false</code> otherwise*/
	public boolean hasRecentLocation() {
		boolean hasRecent = false;
		Map<String, Object> lastLocation = getLocationData();
		if (lastLocation != null && lastLocation.containsKey("LocationTime")) {
			long lastTime = Long.valueOf(lastLocation.get("LocationTime").toString());
			// 10 * 60 * 1000 = 600000 ms. Example: with now at 1,000,000 ms a fix stamped 400,000
			// or later counts as recent, one at 399,999 does not.
			if (lastTime >= System.currentTimeMillis() - 10 * 60 * 1000) {
				hasRecent = true;
			}
		}

		return hasRecent;
	}

	/**
	 * Requests continuous location updates from the network and passive providers.
	 * Requests location every 30 minutes.
	 * Does not consider Permissions when requesting location. Caller should ensure permission is given or catch
	 * exceptions.
	 **/
	public void requestContinuousUpdates() {
		// Both go through requestLocationUpdate, so each is skipped when already registered and
		// cancelled when location is disallowed.
		requestLocationUpdate(NETWORK_LOCATION_CONTINOUS_UPDATE);
		requestLocationUpdate(PASSIVE_LOCATION_CONTINOUS_UPDATE);
	}

	/**
	 * Requests location update if it's enabled from portal
	 * and has required location permissions
	 * Does not consider Permissions when requesting location. Caller should ensure permission is given or catch
	 * exceptions.
	 * Cancels updates if permission is missing
	 **/
	public void requestLocationUpdate(String action) {
		LogUtil.info("LocationController", "requestLocationUpdate-begin provider: " + action);
		boolean locationPermissionAllowed = AppLockUtils.isLocationAllowed();
		boolean hasLocationPermission = PermissionUtils.hasLocationPermission(context);

		// Both the portal switch and the runtime permission are needed; otherwise the else branch
		// cancels any registration left for this action.
		if (locationPermissionAllowed && hasLocationPermission) {
			String provider = "";
			// Returning here leaves an existing registration and its cancel alarm untouched, so
			// repeated calls do not restart the 3-minute timeout.
			if (alarmExists(action)) {
				LogUtil.info("LocationController", "LocationUpdate intent already exist");
				return;
			}

			// GPS is used only for GPS_LOCATION with the GPS provider on; every other case,
			// including GPS_LOCATION with GPS off, falls back to the network provider. For the
			// continuous actions this choice only gates the request, since they name their own
			// provider below.
			if ((action.equals(GPS_LOCATION) && isProviderEnabled(LocationManager.GPS_PROVIDER))) {
				provider = LocationManager.GPS_PROVIDER;
			} else if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			}

			// With neither GPS nor network enabled nothing is requested, even for the passive
			// action.
			if (TextUtils.isEmpty(provider)) {
				LogUtil.info("LocationController", "network or gps providers are not enabled");
				return;
			}

            // Created before the request, so a one-shot action's cancel alarm is already armed
            // when requestSingleUpdate runs.
            PendingIntent locationPendingInt = createAlarmIntent(action);
			try {
				// The 1500 argument is a minimum distance in metres between delivered fixes, on
				// top of the 1800000 ms minimum interval.
				if (action.equals(NETWORK_LOCATION_CONTINOUS_UPDATE)) {
					// Request location every 30 minutes.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1800000, 1500, locationPendingInt);
				} else if (action.equals(PASSIVE_LOCATION_CONTINOUS_UPDATE)) {
					// Request location every 30 minutes.
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1800000, 1500, locationPendingInt);
				} else {
					// One-shot actions get a single fix from the chosen provider;
					// LocationChangedReceiver then removes the request.
					locationManager.requestSingleUpdate(provider, locationPendingInt);
				}

			} catch (IllegalArgumentException e) {
				LogUtil.warn("LocationController", "exception msg :" + e);//will suppress stack trace 
			} catch (SecurityException e) {
				LogUtil.warn("LocationController", "exception msg :" + e);//will suppress stack trace 
			}
			LogUtil.debug("LocationController", "requestLocationUpdate-end");
		}
		else {
			LogUtil.info("LocationController", "requestLocationUpdate Cancelled as: "
					+ " locationDisabled: " + locationPermissionAllowed + " hasLocationPermission: " + hasLocationPermission);
			// Clears any earlier registration for this action and, for one-shot actions, its
			// cancel alarm.
			cancelUpdate(action);
		}
	}

	/** Requests location update from all providers*/
	public void requestAllUpdates() {
		// With GPS off, the GPS one-shot falls back to the network provider, giving two one-shot
		// network requests under different actions.
		requestLocationUpdate(GPS_LOCATION);
		requestLocationUpdate(NETWORK_LOCATION);
		requestLocationUpdate(NETWORK_LOCATION_CONTINOUS_UPDATE);
		requestLocationUpdate(PASSIVE_LOCATION_CONTINOUS_UPDATE);
	}

	/**
	 * Handle the location intent.
	 * Location updates are stopped if either location is not allowed or the user is not logged in.
	 * 
	 * @param intent the broadcast carrying the location update
	 */
	public void handleLocationIntent(Intent intent) {
		boolean locationEnabled = AppLockUtils.isLocationAllowed();
		// Login is read from the STATUS preference; any value other than LOGGED IN SETTINGS,
		// including a missing one, counts as logged out and stops all updates.
		boolean isLogin = PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS");

		LogUtil.debug("LocationController", "LocationEnabled: " + locationEnabled + " isLogin: " + isLogin);

		if (!locationEnabled || !isLogin) {
			cancelAllUpdates();
			return;
		}

		// Broadcasts without the location extra are ignored; the fix itself is not passed on, only
		// a LOCATION_ONLY report is triggered.
		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			LogUtil.debug("LocationController", "intent has extra parameter");
			Location loc = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (loc != null) {
				// A new location update, send the report.
				LogUtil.info("LocationController","location change received from provider :" + loc.getProvider());
				ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.LOCATION_ONLY);
			}
		}
	}
}
