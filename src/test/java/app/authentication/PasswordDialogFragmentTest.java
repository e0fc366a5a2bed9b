package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mgmt.ManagementServer;
import start.Enrolled;
import start.ProgramStart;

/** Changing the user's password from the settings screen: the server checks the current one and takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordDialogFragmentTest {
    private static final String CHANGES = "/UserMgmt/ChangeUserPassword";
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static AlertDialog passwordDialog(IdentitySettings settings) {
        ShadowLooper.idleMainLooper();
        PreferenceFragment root = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference change = root.findPreference(settings.getString(R.string.change_password_key));
        change.getOnPreferenceClickListener().onPreferenceClick(change);
        settings.getSupportFragmentManager().executePendingTransactions();
        // the dialog's show listener wires the save button
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((PasswordDialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("passwordFragmentTag")).getDialog();
    }

    private static void type(AlertDialog dialog, String current, String next, String confirm) {
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(next);
        ((EditText) dialog.findViewById(R.id.confirm_new_password)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordIsChangedOnceTheFieldsAgree() throws Exception {
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class).setup().get();
        AlertDialog dialog = passwordDialog(settings);

        // a confirmation that differs stays on the form
        type(dialog, "secret", "n3w-Secret", "n3w-Secert");
        assertEquals(settings.getString(R.string.passwords_do_not_match),
                String.valueOf(((EditText) dialog.findViewById(R.id.confirm_new_password)).getError()));
        assertTrue(dialog.isShowing());

        type(dialog, "secret", "n3w-Secret", "n3w-Secret");
        AuthenticationFragmentTest.await(() -> !dialog.isShowing());
        JSONObject sent = new JSONObject(server.received(CHANGES).get(0));
        assertEquals("secret", sent.getString("oldPassword"));
        assertEquals("n3w-Secret", sent.getString("newPassword"));
        assertTrue(ProgramStart.visibleTexts(settings).contains(settings.getString(R.string.your_password_has_been_changed)));
    }

    @Test
    public void wrongCurrentPasswordShowsTheServersAnswer() throws Exception {
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class).setup().get();
        AlertDialog dialog = passwordDialog(settings);
        type(dialog, "guess", "n3w-Secret", "n3w-Secret");
        AuthenticationFragmentTest.await(() -> !dialog.isShowing());
        assertTrue(ProgramStart.visibleTexts(settings).contains("The current password is not correct."));
    }

    @Test
    public void failedRequestIsReportedNotTakenAsDone() throws Exception {
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class).setup().get();
        AlertDialog dialog = passwordDialog(settings);
        server.stop(); // the request cannot reach the server
        type(dialog, "secret", "n3w-Secret", "n3w-Secret");
        AuthenticationFragmentTest.await(() -> !dialog.isShowing());
        TextView shown = settings.findViewById(R.id.snackbar_text);
        assertNotNull(shown);
        assertFalse(shown.getText().toString().isEmpty());
        assertFalse(ProgramStart.visibleTexts(settings).contains(settings.getString(R.string.your_password_has_been_changed)));
    }
}
