package app.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.telravio.directcontrol.appmgmt.ShortcutForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import asynctask.ProfileDetailFragment;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;
import start.Enrolled;

/**
 * A bookmarks payload lists its bookmarks on the policy screen; tapping one not yet on the home screen asks
 * the launcher to pin its shortcut, and the payload then counts as applied.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksStrictPolicyTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static Preference bookmarkRow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putString("profile_type", "bookmarks_setting_safe_key");
        fragment.setArguments(args);
        host.getFragmentManager().beginTransaction().add(fragment, "detail").commit();
        host.getFragmentManager().executePendingTransactions();
        return ((PreferenceGroup) fragment.getPreferenceScreen().getPreference(0)).getPreference(0);
    }

    @Test
    public void tappedBookmarkIsPinnedAndThePayloadApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.bookmarks.safe", "com.telravio.mobile.bookmarks.safe.payload",
                "\"BookmarksToAdd\":[{\"Label\":\"Wiki\",\"Url\":\"https://wiki.example.com\"}]"));
        PolicyManagerHolder.getManager().loadPolicies();

        Preference wiki = bookmarkRow();
        assertEquals("Wiki", wiki.getTitle());
        wiki.getOnPreferenceClickListener().onPreferenceClick(wiki);
        Intent pin = shadowOf(app).getNextStartedService();
        assertEquals(ShortcutForegroundService.class.getName(), pin.getComponent().getClassName());
        Robolectric.buildService(ShortcutForegroundService.class, pin).create().startCommand(0, 1);
        assertEquals("Wiki", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel());

        PolicyManagerHolder.getManager().loadPolicies();
        // applied: the row no longer offers the shortcut
        assertNull(bookmarkRow().getOnPreferenceClickListener());
    }
}
