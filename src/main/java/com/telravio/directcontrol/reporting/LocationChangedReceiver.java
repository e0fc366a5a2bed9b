/*
 * Receives the location and timeout broadcasts that LocationController schedules and routes each
 * action back to that controller's singleton. A one-shot GPS or network result also removes its
 * request, a continuous result is only handled, and a cancel action drops the matching one-shot
 * request.
 */
package com.telravio.directcontrol.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

/**
 * Simple broadcast receiver implementation to detect the GPS location changes.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtil.debug("LocationChangedReceiver", "Action received :" + action);
		// A broadcast without an action is logged and otherwise ignored.
		if (action != null) {
			LocationController controller = LocationController.getInstance();
			if (action.equals(LocationController.GPS_LOCATION) || action.equals(LocationController.NETWORK_LOCATION)) {
				// The one-shot request and its 3-minute cancel alarm are removed before the fix is
				// processed, so no second fix or later timeout follows.
				controller.cancelUpdate(action);
				controller.handleLocationIntent(intent);
			} else if (action.equals(LocationController.NETWORK_LOCATION_CONTINOUS_UPDATE)
                    || action.equals(LocationController.PASSIVE_LOCATION_CONTINOUS_UPDATE)) {
				controller.handleLocationIntent(intent);
            }
			else if (action.equals(LocationController.CANCEL_GPS_LOCATION_UPDATE)) {
				// The 3-minute timeout fired before a GPS fix arrived, so the waiting request is
				// dropped.
				controller.cancelUpdate(LocationController.GPS_LOCATION);
			} else if (action.equals(LocationController.CANCEL_NW_LOCATION_UPDATE)) {
				controller.cancelUpdate(LocationController.NETWORK_LOCATION);
			}
		}
	}
	
}
