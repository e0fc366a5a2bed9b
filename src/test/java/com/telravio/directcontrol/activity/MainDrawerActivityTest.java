package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import alrovan.fragment.AlroVanListFragment;
import app.adapter.DrawerAdapter;
import app.adapter.DrawerItem;
import app.authentication.AuthenticationFragment;
import app.authentication.DevicesFragment;
import app.authentication.MobileAppListFragment;
import app.authentication.NotificationFragment;
import app.authentication.SetupFragment;
import app.authentication.WebAppFragment;
import app.prefs.PrefUtils;
import app.qrlogin.ScanLoginQrFragment;
import mgmt.ManagementServer;
import start.Enrolled;
import start.ProgramStart;

/** An enrolled device starts on the main drawer, home on web apps; each drawer entry opens its section by its code. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static Fragment shown(MainDrawerActivity screen, long code) {
        ShadowLooper.idleMainLooper();
        FragmentManager fragments = screen.getSupportFragmentManager();
        fragments.executePendingTransactions();
        return fragments.findFragmentByTag(String.valueOf(code));
    }

    private static void click(MainDrawerActivity screen, long code) {
        ListView drawer = screen.findViewById(R.id.left_drawer_list);
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == code) {
                position = i;
            }
        }
        drawer.performItemClick(null, position, code);
    }

    @Test
    public void enrolledStartOpensTheDrawerSections() throws Exception {
        PrefUtils.setBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", true); // the authenticator entry is shown
        MainDrawerActivity screen = (MainDrawerActivity) ProgramStart.launch(ProgramStart.launcherIntent());
        assertTrue(shown(screen, 1) instanceof WebAppFragment);

        click(screen, 2);
        assertTrue(shown(screen, 2) instanceof AlroVanListFragment);
        click(screen, 4);
        assertTrue(shown(screen, 4) instanceof DevicesFragment);
        click(screen, 3);
        assertTrue(shown(screen, 3) instanceof MobileAppListFragment);
        click(screen, 6);
        assertTrue(shown(screen, 6) instanceof AuthenticationFragment);
        click(screen, 7);
        assertTrue(shown(screen, 7) instanceof SetupFragment);
        click(screen, 8);
        assertTrue(shown(screen, 8) instanceof ScanLoginQrFragment);

        click(screen, -1);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("notifications") instanceof NotificationFragment);
    }
    @Test
    public void anEntryAddedToTheShownDrawerReachesItsList() {
        MainDrawerActivity screen = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        ListView drawer = screen.findViewById(R.id.left_drawer_list);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        adapter.addItem(new DrawerItem(99, "Added", R.drawable.icn_about, null, 0, 9));
        assertEquals(adapter.getCount(), drawer.getCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletGetsTheRightPanelAndKeepsItsOrientation() {
        MainDrawerActivity screen = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        assertNotNull(screen.findViewById(R.id.content_frame_right));
        assertNotNull(screen.findViewById(R.id.additional_right_toolbar));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        assertTrue(shown(screen, 1) instanceof WebAppFragment);
    }
}
