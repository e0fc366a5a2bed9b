package activity.behavior;

import android.util.SparseArray;

import app.permission.PermissionHelper;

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

    /** Helpers whose permission request results this screen hands back, by request code. */
    private final SparseArray<PermissionHelper> permissionHelpers = new SparseArray<>();

    /** Keeps the helper for its request's result and asks for its permissions (held ones reach its callback at once). */
    public void registerPermissionCallback(PermissionHelper helper) {
        permissionHelpers.put(helper.getRequestCode(), helper);
        helper.checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper helper = permissionHelpers.get(requestCode);
        if (helper != null) {
            helper.onPermissionsResult(permissions, grantResults);
        }
    }
}
