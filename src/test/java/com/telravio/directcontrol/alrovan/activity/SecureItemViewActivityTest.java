package com.telravio.directcontrol.alrovan.activity;

import static app.authentication.AuthenticationFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest;
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.reporting.ReportingService;
import com.telravio.directcontrol.searchusers.activity.SearchUsersActivity;
import com.telravio.mdm.samsung.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alrovan.viewmodel.SecureItemViewViewModel;
import app.alrovan.AlroVanCreateEditUseCase;
import app.credential.CredentialItem;
import app.databinding.CredentialDetailBinding;
import app.util.ItemType;
import app.util.SharePermissionMapper;
import mgmt.ManagementServer;
import principals.PrincipalType;
import start.Enrolled;
import start.ProgramStart;

/**
 * A vault item opened from the list shows what the server keeps and copies its credentials; from its view it is
 * edited and shared with a user of the directory for a time window, or shared straight from the view; the
 * tenant's report can turn editing off.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureItemViewActivityTest {
    private ManagementServer server;
    private String itemKey;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        AddSecureItemRequest item = new AddSecureItemRequest("Bank login", "Password");
        item.setUsername("alice.b");
        item.setPassword("pw-1");
        itemKey = new AlroVanCreateEditUseCase().addSecureItem(item).getData().getResult();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void openedItemCopiesItsCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        Intent opened = shadowOf(list).getNextStartedActivity();
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class, opened).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        await(() -> Boolean.FALSE.equals(model.getLoading().getValue()));
        assertEquals("Bank login", model.getSecureItem().getResult().getName());

        view.onItemSelected("");
        await(() -> "alice.b".equals(clip(app)));
        view.onItemRemoved("");
        await(() -> "pw-1".equals(clip(app)));
    }

    private static String clip(Application app) {
        ClipData copied = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        return copied == null ? null : String.valueOf(copied.getItemAt(0).getText());
    }

    /** The user's tap on a picker's set button, after picking the given day. */
    private static void pick(Activity share, Calendar day) {
        ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, asked.intent).setup().get();
        picker.getCalendar().setTimeInMillis(day.getTimeInMillis());
        TimePicker time = picker.findViewById(R.id.timeView);
        time.setHour(day.get(Calendar.HOUR_OF_DAY));
        time.setMinute(day.get(Calendar.MINUTE));
        shadowOf(picker).clickMenuItem(R.id.save_secure_item);
        shadowOf(share).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The intent that the item's view screen starts when the user taps edit, once the item has loaded. */
    private Intent editorIntent() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        await(() -> Boolean.FALSE.equals(model.getLoading().getValue()));
        shadowOf(view).clickMenuItem(R.id.edit_secure_item);
        return shadowOf(view).getNextStartedActivityForResult().intent;
    }

    @Test
    public void itemIsEditedAndSharedWithAUserFromTheSearch() throws Exception {
        server.directoryUser("Bob Baker", "bob@acme.example", "uuid-bob");
        SecureItemEditActivity edit = Robolectric.buildActivity(SecureItemEditActivity.class, editorIntent()).setup().get();
        CredentialDetailBinding form = DataBindingUtil.findBinding(((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0));
        form.nameInput.setText("Online banking");

        form.saveButton.performClick();
        ShadowActivity.IntentForResult shareAsked = shadowOf(edit).getNextStartedActivityForResult();
        SecureItemShareActivity share = Robolectric.buildActivity(SecureItemShareActivity.class, shareAsked.intent).setup().get();
        share.onFocusChange(share.findViewById(R.id.et_shareusers), true);
        ShadowActivity.IntentForResult searchAsked = shadowOf(share).getNextStartedActivityForResult();
        SearchUsersActivity search = Robolectric.buildActivity(SearchUsersActivity.class, searchAsked.intent).setup().get();
        ((SearchView) search.findViewById(R.id.searchUsers)).setQuery("bob", false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the search waits for the typing to pause
        // the user taps the row that the list shows
        ViewGroup rows = search.findViewById(R.id.search_users_list);
        await(() -> ProgramStart.visibleTexts(search).contains("Bob Baker"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Bob Baker".equals(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        search.findViewById(R.id.search_users_done).performClick();
        shadowOf(share).receiveResult(searchAsked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        Calendar from = Calendar.getInstance();
        from.set(2030, Calendar.MARCH, 1, 9, 0, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 7);
        share.onFocusChange(share.findViewById(R.id.et_sharestarttime), true);
        pick(share, from);
        share.onFocusChange(share.findViewById(R.id.et_shareendtime), true);
        pick(share, to);
        ShadowLooper.idleMainLooper();
        shadowOf(share).clickMenuItem(R.id.apply_secureitem_action);
        await(share::isFinishing);
        shadowOf(edit).receiveResult(shareAsked.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());

        shadowOf(edit).clickMenuItem(R.id.save_secure_item);
        await(edit::isFinishing);
        JSONObject kept = new JSONObject(server.received("/uprest/UpsertPermissionsForSecuredItem").get(0))
                .getJSONArray("SharedPermissions").getJSONObject(0);
        assertEquals("uuid-bob", kept.getString("Principal"));
        assertEquals(SharePermissionMapper.Companion.formatIsoDate("/Date(" + from.getTimeInMillis() + ")/"), kept.getString("StartTime"));
        assertEquals(SharePermissionMapper.Companion.formatIsoDate("/Date(" + to.getTimeInMillis() + ")/"), kept.getString("EndTime"));
        assertEquals("Online banking", new JSONObject(server.received("/uprest/UpdateSecuredItem").get(0)).getString("Description"));
    }

    @Test
    public void editIsKeptWhenTheDeviceTurns() throws Exception {
        ActivityController<SecureItemEditActivity> edit = Robolectric.buildActivity(SecureItemEditActivity.class, editorIntent()).setup();
        edit.recreate();
        // no "could not load" message, whose OK would close the screen
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharedFromItsViewTheItemKeepsItsEarlierShares() throws Exception {
        AddSecureItemRequest shared = new AddSecureItemRequest("Team wiki", "Password");
        shared.setSharedPermissions(List.of(new SharedPermissionsItem(true, false, "", "User", false, "uuid-bob", "Bob Baker", "", "")));
        String sharedKey = new AlroVanCreateEditUseCase().addSecureItem(shared).getData().getResult();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemViewActivity.ViewLauncher.launch(list, sharedKey, ItemType.Password, false);
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        await(() -> Boolean.FALSE.equals(model.getLoading().getValue()));

        view.findViewById(R.id.shareSecureItem).performClick();
        ShadowActivity.IntentForResult shareAsked = shadowOf(view).getNextStartedActivityForResult();
        SecureItemShareActivity share = Robolectric.buildActivity(SecureItemShareActivity.class, shareAsked.intent).setup().get();
        share.onFocusChange(share.findViewById(R.id.et_shareusers), true);
        ShadowActivity.IntentForResult searchAsked = shadowOf(share).getNextStartedActivityForResult();
        ArrayList<CredentialItem> picked = new ArrayList<>(List.of(new CredentialItem(PrincipalType.User, "Carol", "carol@acme.example", "uuid-carol")));
        shadowOf(share).receiveResult(searchAsked.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SEARCHUSERRESULTS", picked));
        ShadowLooper.idleMainLooper();
        shadowOf(share).clickMenuItem(R.id.apply_secureitem_action);
        await(share::isFinishing);

        JSONArray kept = new JSONObject(server.received("/uprest/UpsertPermissionsForSecuredItem").get(0)).getJSONArray("SharedPermissions");
        assertEquals(2, kept.length());
        assertEquals("uuid-bob", kept.getJSONObject(0).getString("Principal"));
        assertEquals("uuid-carol", kept.getJSONObject(1).getString("Principal"));
    }

    /** The reporting job as the system runs it. */
    static class Report extends ReportingService {
        void run() {
            onHandleWork(new Intent("com.telravio.directcontrol.action.CALL_HOME")
                    .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        }
    }

    @Test
    public void tenantThatTurnsMobileEditingOffHidesTheEditAction() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        Intent opened = shadowOf(list).getNextStartedActivity();
        SecureItemViewActivity editable = Robolectric.buildActivity(SecureItemViewActivity.class, opened).setup().get();
        await(() -> shadowOf(editable).getOptionsMenu().findItem(R.id.edit_secure_item).isVisible());

        server.settings(new JSONObject().put("MobileAlroVanEditEnabled", false));
        Robolectric.buildService(Report.class).create().get().run();
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class, opened).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        await(() -> Boolean.FALSE.equals(model.getLoading().getValue()));
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(view).getOptionsMenu().findItem(R.id.edit_secure_item).isVisible());
    }
}
