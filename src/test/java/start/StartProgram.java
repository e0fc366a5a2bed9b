package start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import mgmt.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric (README): creates the application from the manifest, opens the
 * launcher with the intent given by the system properties start.action, start.data and start.extras
 * (key=value pairs, comma-separated), and prints the screen that it lands on. The management server's
 * stand-in runs on 127.0.0.1 meanwhile, set as the agent's LOGINURL (with start.enrolled=true the device is
 * first enrolled on it); start.command (operation|identifier|
 * content JSON) queues a command on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        ManagementServer server;
        if (Boolean.getBoolean("start.enrolled")) {
            server = Enrolled.enroll();
        } else {
            server = new ManagementServer().start();
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("LOGINURL", server.url()).commit();
        }
        String[] command = System.getProperty("start.command", "").split("\\|", 3);
        if (command.length == 3) {
            System.out.println("Queued command " + server.queueCommand(command[0], command[1], command[2]));
        }
        Intent intent = ProgramStart.launcherIntent();
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        Activity screen = ProgramStart.launch(intent);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        for (String text : ProgramStart.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        server.stop();
    }
}
