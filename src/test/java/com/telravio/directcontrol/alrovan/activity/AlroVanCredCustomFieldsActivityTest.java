package com.telravio.directcontrol.alrovan.activity;

import static app.authentication.AuthenticationFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import alrovan.viewmodel.SecureItemViewViewModel;
import app.alrovan.api.AlroVanApi;
import app.databinding.CredentialDetailBinding;
import app.databinding.EditItemBinding;
import app.prefs.PrefUtils;
import app.util.ItemType;
import mgmt.ManagementServer;
import start.Enrolled;

/** A new password item gets its credentials, a custom field and notes from their editors, and is saved with them; with the
 *  tenant's end-to-end encryption on, it is saved and edited encrypted and read back in the clear. */
@RunWith(RobolectricTestRunner.class)
public class AlroVanCredCustomFieldsActivityTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Runs the editor that the form asked for: fills the given fields, then applies. */
    private static void edit(SecureItemCreateActivity form, Consumer<EditItemBinding> typing) {
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        AlroVanCredCustomFieldsActivity editor =
                Robolectric.buildActivity(AlroVanCredCustomFieldsActivity.class, asked.intent).setup().get();
        typing.accept(DataBindingUtil.findBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)));
        shadowOf(editor).clickMenuItem(R.id.apply_secureitem_action);
        shadowOf(form).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void credentialsCustomFieldAndNotesAreSavedWithTheItem() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemCreateActivity.LAUNCHER.start(list, null, ItemType.Password, false, 0, null);
        SecureItemCreateActivity form = Robolectric.buildActivity(SecureItemCreateActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        CredentialDetailBinding binding = DataBindingUtil.findBinding(((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0));
        binding.searchInput.setText("Mail");

        binding.phoneInput.performClick(); // user name and password
        edit(form, editor -> {
            editor.usernameEdit.setText("alice");
            editor.passwordEdit.setText("pw-2");
        });
        binding.label.performClick(); // a custom field
        edit(form, editor -> {
            editor.customTitleEdit.setText("PIN");
            editor.customValueEdit.setText("1234");
        });
        binding.addressInput.performClick(); // the password's notes
        edit(form, editor -> editor.notesEdit.setText("recovery codes in the safe"));

        shadowOf(form).clickMenuItem(R.id.save_secure_item);
        await(form::isFinishing);
        JSONObject saved = new JSONObject(server.received("/uprest/AddSecuredItem").get(0));
        assertEquals("alice", saved.getString("Username"));
        assertEquals("pw-2", saved.getString("Password"));
        assertEquals("recovery codes in the safe", saved.getString("Notes"));
        assertEquals("PIN", saved.getJSONArray("CustomFields").getJSONObject(0).getString("CustomFields_Key"));
        assertEquals("1234", saved.getJSONArray("CustomFields").getJSONObject(0).getString("CustomFields_Value"));
    }

    @Test
    public void endToEndEncryptedItemIsSavedEditedAndReadBack() throws Exception {
        PrefUtils.setBoolean("SecureItemsE2EEnabled", true);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemCreateActivity.LAUNCHER.start(list, null, ItemType.Password, false, 0, null);
        SecureItemCreateActivity form = Robolectric.buildActivity(SecureItemCreateActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        CredentialDetailBinding binding = DataBindingUtil.findBinding(((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0));
        binding.searchInput.setText("Mail");
        binding.phoneInput.performClick();
        edit(form, editor -> {
            editor.usernameEdit.setText("alice");
            editor.passwordEdit.setText("pw-2");
        });
        shadowOf(form).clickMenuItem(R.id.save_secure_item);
        await(form::isFinishing);
        JSONObject saved = new JSONObject(server.received("/uprest/AddSecuredItem").get(0));
        assertNotEquals("pw-2", saved.getString("Password"));

        String itemKey = new AlroVanApi().getAlroVan().getResult().getSecuredItems().get(0).getItemKey();
        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        await(() -> model.getSecureItem() != null && model.getSecureItem().getCredentials() != null);
        assertEquals("pw-2", model.getSecureItem().getCredentials().getResult().getP());
        shadowOf(view).clickMenuItem(R.id.edit_secure_item);
        SecureItemEditActivity editing = Robolectric.buildActivity(SecureItemEditActivity.class,
                shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
        CredentialDetailBinding edited = DataBindingUtil.findBinding(((ViewGroup) editing.findViewById(android.R.id.content)).getChildAt(0));
        edited.phoneInput.performClick();
        edit(editing, editor -> {
            editor.usernameEdit.setText("alice");
            editor.passwordEdit.setText("pw-3");
        });
        shadowOf(editing).clickMenuItem(R.id.save_secure_item);
        await(editing::isFinishing);
        assertNotEquals("pw-3", new JSONObject(server.received("/uprest/UpdateCredsForSecuredItem").get(0)).getString("Password"));

        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        SecureItemViewActivity reopened = Robolectric.buildActivity(SecureItemViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        SecureItemViewViewModel shown = new ViewModelProvider(reopened).get(SecureItemViewViewModel.class);
        await(() -> shown.getSecureItem() != null && shown.getSecureItem().getCredentials() != null);
        assertEquals("pw-3", shown.getSecureItem().getCredentials().getResult().getP());
    }
}
