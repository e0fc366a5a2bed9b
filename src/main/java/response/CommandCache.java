package response;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

/**
 * Acknowledgements of handled commands, kept per cmdUid in the shared preferences file of the
 * given name until the server stops sending the command, so that a command is run once even when
 * its acknowledgement was lost.
 */
public class CommandCache {
    private static final String TAG = "CommandCache";

    private final SharedPreferences prefs;

    public CommandCache(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public boolean isCommandCached(String cmdUid) {
        return cmdUid != null && prefs.contains(cmdUid);
    }

    public void cacheResponse(String cmdUid, JSONObject response) {
        if (cmdUid == null || response == null) {
            return;
        }
        prefs.edit().putString(cmdUid, response.toString()).commit();
    }

    /**
     * Drops the acknowledgements of the commands that the server no longer sends.
     */
    public void retainCommands(Set<String> cmdUids) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String cmdUid : prefs.getAll().keySet()) {
            if (!cmdUids.contains(cmdUid)) {
                editor.remove(cmdUid);
            }
        }
        editor.commit();
    }

    /**
     * A new request body holding every cached acknowledgement.
     */
    public JSONObject getResponse() {
        JSONObject response = ResponseBuilder.newResponse();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                response.getJSONArray(ResponseBuilder.RESPONSES).put(new JSONObject(String.valueOf(entry.getValue())));
            } catch (JSONException e) {
                LogUtil.errorWithCause(TAG, "Dropping unreadable acknowledgement of " + entry.getKey(), e);
            }
        }
        return response;
    }

    public void clearCache() {
        prefs.edit().clear().commit();
    }
}
