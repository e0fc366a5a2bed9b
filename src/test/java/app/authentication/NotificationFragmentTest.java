package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.notification.NotificationController;
import notification.BaseNotification;
import mgmt.ManagementServer;
import start.Enrolled;

/** The notifications screen lists an administrator's message that the command loop brought, and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
    /** The command loop as the system runs it. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void adminMessageIsListedAndDeleted() throws Exception {
        server.queueCommand("SendMessageNotification", "", "{\"AdminEmail\":\"it@acme.test\",\"Message\":\"Update your phone\"}");
        Robolectric.buildService(Loop.class).create().get().run();

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(-1);
        ShadowLooper.idleMainLooper();
        NotificationFragment screen = (NotificationFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
        RecyclerView list = screen.requireView().findViewById(R.id.notification_recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 1);
        BaseNotification message = NotificationController.getInstance().getNotificationList().get(0);
        assertEquals("Update your phone", message.getMessage());

        screen.onDelete(message, 0);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(NotificationController.getInstance().getNotificationList().isEmpty());
    }
}
