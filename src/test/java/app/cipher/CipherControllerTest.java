package app.cipher;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Secrets stored through CipherController: with no AndroidKeyStore on this host the default
 * manager takes over, and the stored envelope still names the manager that decrypts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CipherControllerTest {

    @Test
    public void encryptedValueRoundTripsAndOldPlainValuesPassThrough() throws Exception {
        CipherController.init(RuntimeEnvironment.getApplication());
        CipherController cipher = CipherController.getInstance();

        String stored = cipher.encrypt("wifi-password");
        JSONObject envelope = new JSONObject(stored);
        assertEquals(CipherFactory.TYPE_DEFAULT, envelope.getInt("EncryptedType"));
        assertEquals("wifi-password", cipher.decrypt(stored));

        // Values written before encryption existed are not JSON and come back unchanged.
        assertEquals("legacy-psk", cipher.decrypt("legacy-psk"));
    }
}
