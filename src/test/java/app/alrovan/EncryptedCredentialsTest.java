package app.alrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest;
import com.telravio.android.rest.data.pojo.alrovan.CredentialsResult;
import com.telravio.directcontrol.alrovan.activity.SecureItemViewActivity;

import alrovan.viewmodel.SecureItemViewViewModel;
import app.prefs.PrefUtils;
import app.util.ItemType;
import mgmt.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** With end-to-end encryption on, an opened vault item's credentials come encrypted to the device's own RSA key
 *  (RsaAesCipher) and are decrypted on the device. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedCredentialsTest {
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
    public void encryptedCredentialsAreDecryptedOnTheDevice() throws Exception {
        AddSecureItemRequest item = new AddSecureItemRequest("Bank login", "Password");
        item.setUsername("alice.b");
        item.setPassword("pw-1");
        item.setNotes("pin 1234");
        String itemKey = new AlroVanCreateEditUseCase().addSecureItem(item).getData().getResult();
        PrefUtils.setBoolean("SecureItemsE2EEnabled", true);

        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SecureItemViewActivity.ViewLauncher.launch(list, itemKey, ItemType.Password, false);
        Intent opened = shadowOf(list).getNextStartedActivity();
        SecureItemViewActivity view = Robolectric.buildActivity(SecureItemViewActivity.class, opened).setup().get();
        SecureItemViewViewModel model = new ViewModelProvider(view).get(SecureItemViewViewModel.class);
        for (int i = 0; i < 200 && (model.getSecureItem() == null || model.getSecureItem().getCredentials() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(model.getSecureItem().getCredentials());

        assertTrue(new JSONObject(server.received("/uprest/GetCredsForSecuredItem").get(0)).getString("publicKey")
                .startsWith("-----BEGIN PUBLIC KEY-----"));
        CredentialsResult shown = model.getSecureItem().getCredentials().getResult();
        assertEquals("pw-1", shown.getP());
        assertEquals("pin 1234", shown.getN());
    }
}
