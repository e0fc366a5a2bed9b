package activity.behavior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Callbacks that do nothing; handlers override the calls they need.
 */
public class EmptyActivityCallbacks implements ActivityLifecycleCallbacks {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public boolean isNotInKioskMode(Activity activity) {
        return true;
    }
}
