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
 * Secrets stored through CipherController: encrypted with the key that it keeps in the device's key
 * store, and the stored envelope names the manager that decrypts it.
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
        assertEquals(CipherFactory.TYPE_M, envelope.getInt("EncryptedType"));
        assertEquals("wifi-password", cipher.decrypt(stored));

        // Values written before encryption existed are not JSON and come back unchanged.
        assertEquals("legacy-psk", cipher.decrypt("legacy-psk"));
    }
}
