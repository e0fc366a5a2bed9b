package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.OtpAccountDetailsActivity;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.otp.HotpGenerator;
import app.otp.OtpAccount;
import app.otp.OtpAccountManager;
import app.otp.OtpUtil;
import mgmt.ManagementServer;
import start.Enrolled;

/** The authenticator section: an account added by its key is saved on the server and shows its code; delete removes it. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest {
    private static final String KEY = "JBSWY3DPEHPK3PXP";
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the background work has made done true (five seconds at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void accountAddedByKeyShowsItsCodeAndIsDeleted() throws Exception {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(6);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.add_account_button).performClick();
        main.findViewById(R.id.enterAuthKey).performClick();
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OtpAccountDetailsActivity.class.getName(), form.intent.getComponent().getClassName());

        OtpAccount typed = new OtpAccount();
        typed.setIssuer("ACME");
        typed.setAccountName("alice");
        typed.setBase32Secret(KEY);
        typed.setType("Totp");
        typed.setAlgorithm("Sha1");
        typed.setDigits(6);
        typed.setPeriod(30);
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, new Intent().putExtra("account", typed));

        await(() -> server.received("/oath/SaveProfile").size() == 1);
        // pull to refresh: the list as the server now holds it
        ((AuthenticationFragment) main.getSupportFragmentManager().findFragmentByTag("6")).onRefresh();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);
        OtpAccount saved = IdentityApplication.getInstance().getAppComponent().getAccounts().get(0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // the code of this 30-second window, or of the one before when the window turned since the list was drawn
        long window = System.currentTimeMillis() / 30000;
        HotpGenerator codes = new HotpGenerator(OtpUtil.createSigner(saved), 6);
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.code_text)).getText().toString();
        assertTrue(shown, shown.equals(codes.generateCode(window)) || shown.equals(codes.generateCode(window - 1)));

        list.getChildAt(0).findViewById(R.id.more_menu_image).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.delete_account_menu) {
                menu.performItemClick(null, i, i);
            }
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, server.received("/oath/DeleteProfiles").size());
    }

    @Test
    public void accountSavedUnderANewUuidIsNotKeptTwice() throws Exception {
        OtpAccount account = new OtpAccount();
        account.setUuid("old-uuid");
        account.setIssuer("ACME");
        account.setAccountName("alice");
        account.setBase32Secret(KEY);
        account.setType("Totp");
        account.setAlgorithm("Sha1");
        account.setDigits(6);
        account.setPeriod(30);
        OtpAccountManager store = IdentityApplication.getInstance().getAppComponent();
        store.replaceAccounts(new ArrayList<>(Collections.singletonList(account)));

        // the server's answer to the save, which names the account by another uuid
        store.updateAccount(account, new JSONObject().put("Issuer", "ACME").put("AccountName", "alice")
                .put("Period", 30).put("Digits", 6).put("Algorithm", "Sha1").put("Type", "Totp").put("Uuid", "new-uuid"));
        store.loadAccounts();
        assertEquals(1, store.getAccounts().size());
        assertEquals("new-uuid", store.getAccounts().get(0).getUuid());
    }
}
