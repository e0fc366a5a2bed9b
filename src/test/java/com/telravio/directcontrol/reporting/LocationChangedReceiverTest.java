package com.telravio.directcontrol.reporting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.telravio.directcontrol.PendingJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mgmt.ManagementServer;
import start.Enrolled;

/** A location fix delivered to LocationChangedReceiver is handed by LocationController to a location report. */
@RunWith(RobolectricTestRunner.class)
public class LocationChangedReceiverTest {
    private ManagementServer server;
    private Application app;

    @Before
    public void enroll() throws Exception {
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
    public void gpsFixTriggersLocationReport() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        new LocationChangedReceiver().onReceive(app, new Intent(LocationController.GPS_LOCATION)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        ShadowLooper.idleMainLooper();
        assertTrue(PendingJobs.has(1021));
    }
}
