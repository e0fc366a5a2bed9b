package activity.behavior;

/**
 * Base of the screens: besides the admin app lock it applies the app lock (6), password expiry
 * (8), message notification (9) and notification banner (10) behaviours.
 */
public class AppLockBaseActivity extends AdminLockBehaviorActivity {

    public AppLockBaseActivity() {
        addBehaviorId(6);
        addBehaviorId(8);
        addBehaviorId(9);
        addBehaviorId(10);
    }
}
