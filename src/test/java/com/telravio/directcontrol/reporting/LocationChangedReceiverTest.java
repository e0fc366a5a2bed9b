package com.telravio.directcontrol.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.telravio.directcontrol.PendingJobs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import mgmt.ManagementServer;
import start.Enrolled;
import start.FreshProcess;

/** A location fix delivered to LocationChangedReceiver is handed by LocationController to a location report. */
@RunWith(RobolectricTestRunner.class)
public class LocationChangedReceiverTest {
    private ManagementServer server;
    private Application app;

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
        ReportingManager.reset();
        PendingJobs.clear();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void platformFixTriggersLocationReport() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the continuous request that enrollment makes, now that location is on
        LocationController.getInstance().requestContinuousUpdates();
        // the platform fills the fix into the PendingIntent of the request
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(PendingJobs.has(1021));

        // the report as ReportingManager hands it to the service
        Robolectric.buildService(ReportingServiceTest.Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.CALL_HOME")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.LOCATION_ONLY));
        List<String> reports = server.received("/IosAppRest/UpdateDevSettings");
        assertEquals("48.1", new JSONObject(reports.get(reports.size() - 1)).getString("Latitude"));
    }

    @Test
    public void locationReportWithoutAFixIsReleasedByItsAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.LOCATION_ONLY);
        assertFalse(PendingJobs.has(1021));

        // no fix arrives: the one-minute alarm goes off as the system fires it
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals("repotinging_manager_location_alarm", shadowOf(alarm).getSavedIntent().getAction());
        alarm.send();
        ShadowLooper.idleMainLooper();
        assertTrue(PendingJobs.has(1021));
    }
}
