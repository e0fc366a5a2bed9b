package activity.behavior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle calls that a behaviour-based activity passes on to each of its behaviour handlers.
 */
public interface ActivityLifecycleCallbacks {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onActivityStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onActivityStop(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    /**
     * Asked on back press: false keeps the activity (the device is in kiosk mode).
     */
    boolean isNotInKioskMode(Activity activity);
}
