package com.telravio.directcontrol.searchusers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.SearchView;

import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.authentication.AuthenticationFragmentTest;
import mgmt.ManagementServer;
import start.Enrolled;

/** The user search's own checks: nothing is returned without a pick, unsupported characters stay out of the query,
 *  and a directory that can't be reached closes the search. */
@RunWith(RobolectricTestRunner.class)
public class SearchUsersActivityTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        server.directoryUser("Alice Smith", "alice@acme.test", "user-alice");
        server.directoryUser("Bob Jones", "bob@acme.test", "user-bob");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void doneNeedsAPickAndTheQueryDropsUnsupportedCharacters() throws Exception {
        SearchUsersActivity screen = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        AuthenticationFragmentTest.await(() -> server.received("/core/GetDirectoryServices").size() == 1);
        screen.findViewById(R.id.search_users_done).performClick();
        assertFalse(screen.isFinishing());

        ((SearchView) screen.findViewById(R.id.searchUsers)).setQuery("<ali>", false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AuthenticationFragmentTest.await(() -> server.received("/UserMgmt/DirectoryServiceQuery").size() == 1);
        assertTrue(server.received("/UserMgmt/DirectoryServiceQuery").get(0).contains("\"user\":\"ali\""));
    }

    @Test
    public void unreachableDirectoryClosesTheSearch() throws Exception {
        server.stop();
        SearchUsersActivity screen = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        AuthenticationFragmentTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
