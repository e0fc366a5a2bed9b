package start;

import android.app.Application;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.telravio.directcontrol.pushnotification.PushNotificationUtil;

import enrollment.EnrollCompleteTask;
import identity.sdk.IdentityClientProvider;
import mgmt.ManagementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Brings the program to the enrolled state against the server stand-in, as the enrollment flow's EnrollTask
 *  (the enrollment call, and the push provider that its answer names) and EnrollCompleteTask do. The caller stops
 *  the returned server. */
public final class Enrolled {
    private Enrolled() {
    }

    public static ManagementServer enroll() throws Exception {
        ManagementServer server = new ManagementServer().start();
        Application app = RuntimeEnvironment.getApplication();
        // the installed package's signing certificate, which the enrollment payload hashes
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(server.signerCertificate().getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOGINURL", server.url()).commit();
        org.json.JSONObject result = IdentityClientProvider.getInstance(app).enroll("acme", "alice", "secret", "A", null);
        PushNotificationUtil.savePushInfo(result.optString("PushNotificationProvider"), result.optString("ClientApiKey"));
        new EnrollCompleteTask().waitForEvent();
        return server;
    }
}
