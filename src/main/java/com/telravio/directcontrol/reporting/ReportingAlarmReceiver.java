/*
 * Receives the reporting alarms and, while the client is logged in, hands them to the
 * ReportingManager singleton. The daily alarm reschedules itself and then runs a daily report, and
 * the location and apps alarms requeue requests left in their delayed states.
 */
package com.telravio.directcontrol.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.AppLockUtils;
import app.log.LogUtil;

/**
 * A simple broadcast receiver used for handling the reportingManager alarms.
 */
public class ReportingAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "ReportingAlarmReceiver";
    /**
     * Logs the API level before scheduling the next daily report.
     */
    private void scheduleDailyReportWithLog(){
        LogUtil.info(TAG, "the current api level is: "+Build.VERSION.SDK_INT);
        ReportingManager.getInstance().scheduleDailyReport();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "onReceive called");
        String action = intent.getAction();
        LogUtil.info(TAG, "action received: "+action);
        if(action == null) {
            return;
        }
        // Alarms arriving while logged out are dropped, and the daily alarm is not rescheduled
        // here.
        if (!AppLockUtils.isLoggedIn()) {
            LogUtil.info(TAG, "The client is not enrolled, return");
            return;
        }
        switch (action)
        {
            case "repotinging_manager_24_alarm":
                // Rescheduling comes first, so the next alarm is already set even if the report
                // run throws.
                scheduleDailyReportWithLog();
                ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.DAILY_REPORTING);
                break;
            case "repotinging_manager_location_alarm":
                // Only LOCATION_ONLY requests in DELAYED_LOC are requeued; the apps alarm does the
                // same for APP_CHANGE in DELAYED_APPS.
                ReportingManager.getInstance().requeueRequestsInState(ReportingManager.ReportEventType.LOCATION_ONLY, 
                        ReportingManager.RequestState.DELAYED_LOC);
                break;                
            case "repotinging_manager_apps_alarm":
                ReportingManager.getInstance().requeueRequestsInState(ReportingManager.ReportEventType.APP_CHANGE, 
                        ReportingManager.RequestState.DELAYED_APPS);
                break;
            // Unknown actions are ignored.
            default:
                break;
        }
    }
}
