package enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefUtils;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.mdm.samsung.R;
import mgmt.ManagementServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import start.FreshProcess;
import start.ProgramStart;

/** An enrollment that the tenant refuses: the flow undoes it and the login screen tells the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTaskTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The enrollment job as the system runs it. */
    static class Job extends AuthenticationService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    @Before
    public void startServer() throws Exception {
        FreshProcess.reset();
        server = new ManagementServer().start();
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(server.signerCertificate().getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOGINURL", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    @Test
    public void refusedEnrollmentShowsTheServersReason() throws Exception {
        server.refuseEnrollment(2, "This user is blocked.");
        Activity login = ProgramStart.launch(ProgramStart.launcherIntent());
        WebView web = login.findViewById(R.id.loginmfawebview);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "loginresult://?Result=" + Uri.encode("{\"Auth\":\"token-1\",\"User\":\"alice\"}"));
        AtomicBoolean undone = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                undone.set(true);
            }
        }, new IntentFilter("ACTION_UNENROLLMENT"));

        // the work that startEnrollment enqueued
        Robolectric.buildService(Job.class).create().get().run(new Intent(context, AuthenticationService.class)
                .putExtra("enrollment-type", 1).putExtra("meta_login_auth", "{\"auth\":\"token-1\"}"));
        long end = System.currentTimeMillis() + 20000;
        while (!undone.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();

        assertTrue(undone.get());
        assertTrue(server.devices().isEmpty());
        assertEquals("", PrefUtils.getString("STATUS", ""));
        ShadowAlertDialog shown = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.unable_to_log_in), shown.getTitle().toString());
        assertEquals("This user is blocked.", shown.getMessage().toString());
    }
}
