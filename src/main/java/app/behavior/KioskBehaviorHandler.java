/*
 * Reports kiosk state to the behavior framework. isNotInKioskMode looks up the kiosk policy
 * controller and returns the negation of its MDM-launcher flag.
 */
package app.behavior;

import android.app.Activity;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.kiosk.DeviceKioskManager;
import app.log.LogUtil;

import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import ui.BehaviorFactory;

public class KioskBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 4;
    }

    @Override
    public BehaviorFactory obtain() {
        return new KioskBehaviorHandler();
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }

    @Override
    public boolean isNotInKioskMode(Activity activity) {
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        boolean isKioskInMode = false;
        // When no controller is registered, or it is not a DeviceKioskManager, the flag stays
        // false. The method then returns true, and the activity counts as not in kiosk mode.
        if (controller != null && controller instanceof DeviceKioskManager) {
            isKioskInMode = ((DeviceKioskManager)controller).isMdmLauncherEnabled();
            LogUtil.info(TAG, "isKioskInMode: " + isKioskInMode);
        }
        return !isKioskInMode;
    }

    private static final String TAG = "KioskBehaviorHandler";
}
