package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import alrovan.fragment.AlroVanListFragment;
import app.authentication.DevicesFragment;
import app.authentication.NotificationFragment;
import app.authentication.WebAppFragment;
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
        MainDrawerActivity screen = (MainDrawerActivity) ProgramStart.launch(ProgramStart.launcherIntent());
        assertEquals(1, screen.getSelectedId());
        assertTrue(shown(screen, 1) instanceof WebAppFragment);

        click(screen, 2);
        assertTrue(shown(screen, 2) instanceof AlroVanListFragment);
        click(screen, 4);
        assertTrue(shown(screen, 4) instanceof DevicesFragment);
        assertEquals(4, screen.getSelectedId());

        click(screen, -1);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("notifications") instanceof NotificationFragment);
    }
}
