/*
 * Shows the server's welcome page after login by starting WelcomeActivity with the welcome info
 * passed as a JSON string. It returns 3 (skip) in profile-owner mode or when the login step stored
 * no welcome object, and 0 once the activity has been started.
 */
package enrollment;

import android.content.Context;
import android.content.Intent;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.WelcomeActivity;

import org.json.JSONObject;

import app.eventtask.AbstractEventTask;
import app.log.LogUtil;
import app.security.AfwUtils;

public class WelcomeTask extends AbstractEventTask {
    private static final String TAG = "j";

    public WelcomeTask() {
        super("welcome_enrollment");
    }

    @Override
    public int runTask() {
        LogUtil.info(TAG, "WelcomeScreen Task.");
        Context context = IdentityApplication.getInstance();
        if (AfwUtils.isProfileOwner(context)) {
            LogUtil.info(TAG, "Skip welcome screen as it's in profile owner");
            return 3;
        }

        Object welcomeInfoObj = getObject("meta_welcome_info");
        // instanceof is also false for null, so a missing entry counts as no welcome info.
        if (!(welcomeInfoObj instanceof JSONObject)) {
            LogUtil.info(TAG, "Skip welcome screen as there is no welcome info");
            return 3;
        }
        JSONObject welcomeInfo = (JSONObject) welcomeInfoObj;
        // remove icon info from the welcome info
        welcomeInfo.remove("Icon");
        // The activity gets the JSON as a string extra. NEW_TASK is required because the start
        // comes from the application context.
        context.startActivity(
                new Intent(context, WelcomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.telravio.directcontrol.activity.EXTRA_WELCOME_INFO", welcomeInfo.toString())
        );
        LogUtil.info(TAG, "Prompt welcome screen");
        return 0;
    }
}
