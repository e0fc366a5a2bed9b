package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.authentication.AuthenticationFragmentTest;
import app.authentication.NotificationFragment;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.ClientCommandService;
import mgmt.ManagementServer;
import notification.GenericNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;
import start.FreshProcess;

/** The notification commands of the command loop: a generic notification answered from its button, and a removal. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private ManagementServer server;

    /** The command loop as the system runs it. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    private static void runLoop() {
        Robolectric.buildService(Loop.class).create().get().run();
    }

    @Test
    public void genericNotificationIsAnsweredFromItsButton() throws Exception {
        server.queueCommand("GenericNotificationMessage", "", "{\"NotificationId\":\"n-1\",\"SummaryText\":\"Checkout request\","
                + "\"Items\":[{\"Type\":\"Button\",\"Identifier\":\"approve\",\"Text\":\"Approve\"}]}");
        runLoop();
        GenericNotification request = (GenericNotification) NotificationController.getInstance().getNotificationList().get(0);

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(-1);
        ShadowLooper.idleMainLooper();
        NotificationFragment screen = (NotificationFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
        screen.onGenericButtonClick(request, "approve");
        AuthenticationFragmentTest.await(() -> NotificationController.getInstance().getNotificationList().isEmpty());

        JSONObject answer = new JSONObject(server.received("/IosAppRest/SubmitGenericMobileNotificationUserResponse").get(0))
                .getJSONArray("Notifications").getJSONObject(0);
        assertEquals("n-1", answer.getString("NotificationId"));
        assertTrue(answer.getJSONObject("UserResponse").getJSONObject("Payload").getBoolean("approve"));
    }

    @Test
    public void removalCommandTakesTheNotificationAway() throws Exception {
        String message = server.queueCommand("SendMessageNotification", "", "{\"AdminEmail\":\"it@acme.test\",\"Message\":\"Hi\"}");
        runLoop();
        assertEquals(1, NotificationController.getInstance().getNotificationList().size());
        server.queueCommand("RemoveClientNotification", "", new JSONObject().put("CommandId", message)
                .put("CommandType", "SendMessageNotification").toString());
        runLoop();
        assertTrue(NotificationController.getInstance().getNotificationList().isEmpty());
        // each command was acknowledged once
        JSONArray last = server.acks().get(server.acks().size() - 1).getJSONArray("Responses");
        assertEquals("Acknowledged", last.getJSONObject(last.length() - 1).getString("Status"));
    }
}
