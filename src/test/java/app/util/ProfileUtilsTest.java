package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server profile goes through the path ClientCommandService gives it: JSON to plist, saved as a
 * binary plist file, then read back by ProfileController's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileUtilsTest {

    private static final String PROFILE = "{\"id\":\"uid-1\",\"name\":\"Wi-Fi\",\"version\":3,"
            + "\"removalDisallowed\":true,\"content\":[{\"type\":\"com.telravio.mobile.wifi\","
            + "\"SSID\":\"corp\",\"Port\":\"8080\",\"AutoJoin\":true}]}";

    @Test
    public void savedProfileIsReadBackAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        NSDictionary profile = JSONPropertyListParser.parse(PROFILE.getBytes());
        ProfileUtils.saveProfile(context, profile);

        File[] files = ProfileUtils.getProfileFiles(context);
        assertEquals(1, files.length);
        NSDictionary read = ProfileUtils.readProfile(files[0].getAbsolutePath());
        assertEquals("uid-1", PListUtils.getString(read, "id"));
        assertEquals(3, PListUtils.getInt(read, "version", -1));
        NSObject[] content = PListUtils.getArray(read, "content");
        NSDictionary payload = (NSDictionary) content[0];
        assertEquals("corp", PListUtils.getString(payload, "SSID"));
        assertTrue(PListUtils.getBoolean(payload, "AutoJoin", false));
        // A number sent as text stays text: the typed getter falls back to its default.
        assertEquals(-1, PListUtils.getInt(payload, "Port", -1));

        ProfileUtils.removeProfile(context, "uid-1");
        assertEquals(0, ProfileUtils.getProfileFiles(context).length);
    }

    @Test
    public void profileWhoseEncodedIdHasASlashIsSavedAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        // "uid???" encodes to "dWlkPz8/"
        ProfileUtils.saveProfile(context, JSONPropertyListParser.parse(PROFILE.replace("uid-1", "uid???").getBytes()));
        assertEquals(1, ProfileUtils.getProfileFiles(context).length);

        ProfileUtils.removeProfile(context, "uid???");
        assertEquals(0, ProfileUtils.getProfileFiles(context).length);
    }

    @Test
    public void unreadableFileGivesNoProfile() throws Exception {
        File file = File.createTempFile("profile", ".plist");
        java.nio.file.Files.write(file.toPath(), "not a plist".getBytes());
        assertNull(ProfileUtils.readProfile(file.getAbsolutePath()));
        assertFalse(PListUtils.getBoolean(new NSDictionary(), "missing", false));
    }
}
