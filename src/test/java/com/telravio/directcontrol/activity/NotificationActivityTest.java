package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.directcontrol.activity.view.ImageTextButton;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.mdm.samsung.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.authentication.AuthenticationFragmentTest;
import app.authentication.NotificationFragment;
import app.authentication.WorkflowDialogFragment;
import app.authentication.WorkflowGrantFragment;
import app.authentication.WorkflowReasonFragment;
import app.notification.NotificationController;
import mgmt.ManagementServer;
import start.Enrolled;
import start.FreshProcess;

/** A workflow request from the administrator, approved for its time window or rejected with a reason, on the
 *  phone's notification screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private static final String ANSWERS = "/IosAppRest/SubmitGenericMobileNotificationUserResponse";

    /** The command loop as the system runs it. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        // a new process holds no database or notification list yet
        app.policy6.ProfileControllerTest.newProcess();
        NotificationController.instance = null;
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A request for access from start to end, with an approve and a reject button; the notification screen showing it. */
    private NotificationFragment request(long start, long end, boolean readOnly) throws Exception {
        JSONObject window = new JSONObject().put("AssignmentType", "Window").put("StartTime", utc(start))
                .put("EndTime", utc(end)).put("ReadOnly", readOnly);
        JSONObject content = new JSONObject().put("NotificationId", "wf-1").put("SummaryText", "Bob asks for the server login")
                .put("Items", new JSONArray()
                        .put(new JSONObject().put("Type", "Button").put("Identifier", "Approve").put("Text", "Approve")
                                .put("ConfirmationDialogType", "WorkFlowJobDialogCheckoutLoginGrant")
                                .put("ExtData", new JSONObject().put("ConfirmationDialogText", "Grant Bob the login?")
                                        .put("ConfirmationDialogUiData", window).toString()))
                        .put(new JSONObject().put("Type", "Button").put("Identifier", "Reject").put("Text", "Reject")
                                .put("ConfirmationDialogType", "WorkFlowJobDialogReason")
                                .put("ExtData", new JSONObject().put("ConfirmationDialogText", "Reject Bob's request?").toString())));
        server.queueCommand("GenericNotificationMessage", "", content.toString());
        Robolectric.buildService(Loop.class).create().get().run();

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.notification_recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return (NotificationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the notification's button with this text; returns the dialog that it opens. */
    private static WorkflowDialogFragment tap(NotificationFragment screen, String text, String tag) {
        click(screen.requireView(), text);
        screen.getChildFragmentManager().executePendingTransactions();
        return (WorkflowDialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View button = view;
            while (!(button instanceof ImageTextButton)) {
                button = (View) button.getParent();
            }
            return button.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static MenuItem submit(WorkflowDialogFragment dialog) {
        return dialog.getToolbar().getMenu().findItem(R.id.action_submit);
    }

    @Test
    public void approvalIsPostedWithItsWindowAndLeavesTheList() throws Exception {
        long start = (System.currentTimeMillis() / 1000 + 60) * 1000;
        long end = start + 7200000;
        NotificationFragment screen = request(start, end, false);
        WorkflowDialogFragment grant = tap(screen, "Approve", WorkflowGrantFragment.TAG);
        assertEquals("Grant Bob the login?",
                ((TextView) grant.requireView().findViewById(R.id.workflow_approve_content)).getText().toString());

        grant.onMenuItemClick(submit(grant));
        AuthenticationFragmentTest.await(() -> server.received(ANSWERS).size() == 1);
        JSONObject answer = new JSONObject(server.received(ANSWERS).get(0)).getJSONArray("Notifications").getJSONObject(0);
        assertEquals("wf-1", answer.getString("NotificationId"));
        JSONObject payload = answer.getJSONObject("UserResponse").getJSONObject("Payload");
        assertTrue(payload.getBoolean("Approve"));
        assertEquals("window", payload.getString("AssignmentType"));
        assertEquals(utc(start), payload.getString("StartTime"));
        assertEquals(utc(end), payload.getString("EndTime"));
        // the server took it: the request leaves the list
        RecyclerView list = screen.requireView().findViewById(R.id.notification_recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void rejectionNeedsAReason() throws Exception {
        NotificationFragment screen = request(System.currentTimeMillis(), System.currentTimeMillis() + 3600000, false);
        WorkflowDialogFragment reason = tap(screen, "Reject", WorkflowReasonFragment.FRAGMENT_TAG);
        assertFalse(submit(reason).isEnabled());

        ((EditText) reason.requireView().findViewById(R.id.workflow_reason_input_text)).setText("Not on call");
        assertTrue(submit(reason).isEnabled());
        reason.onMenuItemClick(submit(reason));
        AuthenticationFragmentTest.await(() -> server.received(ANSWERS).size() == 1);
        JSONObject payload = new JSONObject(server.received(ANSWERS).get(0)).getJSONArray("Notifications").getJSONObject(0)
                .getJSONObject("UserResponse").getJSONObject("Payload");
        assertTrue(payload.getBoolean("Reject"));
        assertEquals("Not on call", payload.getString("Reason"));
        // the server took it: the request leaves the list (before the next test's process begins)
        RecyclerView list = screen.requireView().findViewById(R.id.notification_recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void messageWithoutButtonsIsListed() throws Exception {
        server.queueCommand("GenericNotificationMessage", "",
                new JSONObject().put("NotificationId", "wf-2").put("SummaryText", "Servers down tonight").toString());
        Robolectric.buildService(Loop.class).create().get().run();
        RecyclerView list = Robolectric.buildActivity(NotificationActivity.class).setup().get()
                .findViewById(R.id.notification_recycler_view);
        AuthenticationFragmentTest.await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void expiredRequestIsNotApproved() throws Exception {
        long now = System.currentTimeMillis();
        NotificationFragment screen = request(now - 7200000, now - 3600000, true);
        WorkflowDialogFragment grant = tap(screen, "Approve", WorkflowGrantFragment.TAG);
        grant.onMenuItemClick(submit(grant));

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.workflow_request_is_expired),
                Shadows.shadowOf(error).getMessage().toString());
        assertTrue(server.received(ANSWERS).isEmpty());
    }
}
