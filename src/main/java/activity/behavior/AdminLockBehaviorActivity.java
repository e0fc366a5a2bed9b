package activity.behavior;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.behavior.AdminAppLockBehaviorHandler;
import app.behavior.AppLockBehaviorHandler;
import app.behavior.AuthenticationBehaviorHandler;
import app.behavior.AuthenticationStatusChangeHandler;
import app.behavior.KioskBehaviorHandler;
import app.behavior.LifecycleLoggingBehaviorHandler;
import app.behavior.MessageNotificationBehaviorHandler;
import app.behavior.NotificationBehaviorHandler;
import app.behavior.OrientationBehaviorHandler;
import app.behavior.PasswordExpiryBehaviorHandler;
import app.behavior.SsoOnlyBehaviorHandler;
import app.behavior.TenantDisableBehaviorHandler;

/**
 * Activity that runs behaviour handlers: it keeps the set of behaviour ids it asks for, makes a
 * handler for each when it is created and passes every lifecycle call on to them. By default the
 * lifecycle logging (-1), orientation (-2) and admin app lock (7) behaviours apply.
 */
public class AdminLockBehaviorActivity extends ToolbarActivity {

    /** One handler of each kind, in id order; each activity gets its own through obtain(). */
    private static final ActivityBehavior[] BEHAVIORS = {
            new OrientationBehaviorHandler(),
            new LifecycleLoggingBehaviorHandler(),
            new AuthenticationBehaviorHandler(),
            new AuthenticationStatusChangeHandler(),
            new SsoOnlyBehaviorHandler(),
            new KioskBehaviorHandler(),
            new TenantDisableBehaviorHandler(),
            new AppLockBehaviorHandler(),
            new AdminAppLockBehaviorHandler(),
            new PasswordExpiryBehaviorHandler(),
            new MessageNotificationBehaviorHandler(),
            new NotificationBehaviorHandler(),
    };

    private final Set<Integer> behaviorIds = new TreeSet<>();
    private final List<ActivityLifecycleCallbacks> callbacks = new ArrayList<>();

    public AdminLockBehaviorActivity() {
        addBehaviorId(-1);
        addBehaviorId(-2);
        addBehaviorId(7);
    }

    public void addBehaviorId(int id) {
        behaviorIds.add(id);
    }

    public void removeBehaviorId(int id) {
        behaviorIds.remove(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbacks.clear();
        for (ActivityBehavior behavior : BEHAVIORS) {
            if (behaviorIds.contains(behavior.getBehaviorId())) {
                callbacks.add(((ActivityBehavior) behavior.obtain()).getCallbacks());
            }
        }
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onActivityStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onActivityStop(this);
            callback.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onDestroy(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onNewIntent(this, intent);
        }
    }

    /**
     * Back leaves the screen unless a behaviour reports kiosk mode.
     */
    @Override
    public void onBackPressed() {
        for (ActivityLifecycleCallbacks callback : new ArrayList<>(callbacks)) {
            if (!callback.isNotInKioskMode(this)) {
                return;
            }
        }
        super.onBackPressed();
    }
}
