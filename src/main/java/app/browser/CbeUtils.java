/*
 * Static helpers used by the browser code: building a user-agent string from the app's package and
 * version name, converting between booleans and 0/1 ints, checking whether the installed client
 * meets a minimum version, and reading an asset file into a string.
 */
package app.browser;

import android.content.Context;

import app.log.LogUtil;
import app.security.AppUtils;
import app.security.DeviceUtils;
import app.util.IOUtils;

import com.telravio.directcontrol.IdentityApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang3.StringUtils;

public final class CbeUtils {

    public static String buildUserAgent() {
        Context context = IdentityApplication.getInstance();
        String packageID = context.getPackageName();
        String versionName = AppUtils.getVersionName(context);

        // Yields a string of the form Android/<package>/<versionName>.
        String userAgent = "Android" + "/" + packageID + "/" + versionName;
        LogUtil.debug("CBEUtils", "HearString: " + userAgent);

        return userAgent;
    }

    public static int boolToInt(boolean flag) {
        return flag? 1: 0;
    }

    public static boolean intToBool(int v) {
        // Only exactly 1 maps to true, so 2 or -1 both give false.
        return v == 1;
    }

    public static boolean isVersionSupported(Context ctx, String version) {
        // Default to true.
        if (ctx == null || version == null) {
            // A missing context or version counts as supported; a blank version below does as
            // well.
            return true;
        }

        String clientVer = AppUtils.getVersionName(ctx);
        LogUtil.debug("CBEUtils", "current client version: " + clientVer + " webapp version: " + version);

        boolean supportVersion = true;

        if (StringUtils.isNoneBlank(version)) {
            // Delegates the comparison to DeviceUtils, with the installed client version as the
            // first argument and the required version as the second.
            supportVersion = DeviceUtils.isNumericVersionAtLeast(clientVer, version);
        }
        LogUtil.debug("CBEUtils", "support " + supportVersion);

        return supportVersion;
    }

    /**
     * Utility method to read in contents of a file from /assets
     * @param fileName name of file to read
     * @return string content of file
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream inputStream = null;
        Reader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Reads in 1024-character chunks using the platform default charset, appending only
            // the characters actually read by each call.
            char[] inputBuffer = new char[1024];
            int charRead;

            inputStream = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((charRead = reader.read(inputBuffer)) != -1) {
                stringBuilder.append(inputBuffer, 0, charRead);
            }
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the caller gets whatever text was
            // read before the failure, possibly an empty string.
            LogUtil.error("CBEUtils", "read error " + e);
        } finally {
            // Both the stream and the reader are closed whether or not reading succeeded.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(reader);
        }

        return stringBuilder.toString();
    }
}
