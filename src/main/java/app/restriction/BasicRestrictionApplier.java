/*
 * Pushes three restriction settings (share list, camera and secure keypad) onto a Knox container
 * through the restriction and container configuration policies that the controller's container
 * manager returns. For each setting, apply() reads the desired value and compares it with the
 * device's value, and it calls the setter only when the two differ. A success is counted, and the
 * result is recorded in a map under a fixed key. At the end the applier marks the policy applied
 * and reports a fixed total of 3 along with the success count and the map.
 */
package app.restriction;

import knox.provider.BasePolicy;
import app.knox.Knox1ContainerController;
import app.log.LogUtil;
import knox.provider.PolicyReporter;

import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.HashMap;

public final class BasicRestrictionApplier extends BasePolicy<Knox1ContainerController> {
    public BasicRestrictionApplier(Knox1ContainerController containerControllerKitKat) {
        super(containerControllerKitKat);
    }

    @Override
    public void loadConfig() {
        // A fresh RestrictionSettings is read from the provider on every call, and apply() casts
        // getConfig() to that type, so this must run before apply().
        setConfig(RestrictionSettings.load());
    }

    @Override
    public void apply() {
        LogUtil.info(TAG, "Attempt to apply restriction policy.");
        RestrictionSettings restrictionSettings = (RestrictionSettings) getConfig();
        try {
            KnoxContainerManager knoxContainerManager = getController().getContainerManager();
            RestrictionPolicy restrictionPolicy = knoxContainerManager.getRestrictionPolicy();
            ContainerConfigurationPolicy containerConfigurationPolicy = knoxContainerManager.getContainerConfigurationPolicy();
            int succeededCount = 0;
            HashMap<String, Boolean> results = new HashMap<String, Boolean>();

            boolean isGetShareListAllowed = restrictionSettings.isShareListAllowed();
            boolean ret = false;
            // The setter runs only when the device value differs from the desired one. A match
            // counts as a success without any call, so repeated runs leave unchanged settings
            // alone.
            if (isGetShareListAllowed != restrictionPolicy.isShareListAllowed()) {
                ret =  restrictionPolicy.allowShareList(isGetShareListAllowed);
                LogUtil.debug(TAG, "actually allowShareList:" + isGetShareListAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Allow share list:" + isGetShareListAllowed + ", result=" + ret);
            if(ret) {
                succeededCount ++;
            }
            results.put("knox_restriction_allow_sharelist", ret);

            boolean isGetCameraAllowed = restrictionSettings.isCameraAllowed();
            ret = false;
            if (isGetCameraAllowed != restrictionPolicy.isCameraEnabled(false)) {
                ret =  restrictionPolicy.setCameraState(isGetCameraAllowed);
                LogUtil.debug(TAG, "actually setCameraState:" + isGetCameraAllowed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Allow camera:" + isGetCameraAllowed + ", result="+ret);
            if(ret) {
                succeededCount ++;
            }
            results.put("knox_restriction_allow_camera", ret);

            boolean isGetSecureKeypadUsed = restrictionSettings.isSecureKeypadUsed();
            ret = false;
            if (isGetSecureKeypadUsed != containerConfigurationPolicy.isUseSecureKeypadEnabled()) {
                ret = containerConfigurationPolicy.setUseSecureKeypad(isGetSecureKeypadUsed);
                LogUtil.debug(TAG, "actually setUseSecureKeypad:" + isGetSecureKeypadUsed);
            } else {
                ret = true;
            }
            LogUtil.info(TAG, "Use secure keypad:" + isGetSecureKeypadUsed + ", result="+ret);
            if(ret) {
                succeededCount ++;
            }
            results.put("knox_restriction_use_securekeypad", ret);

            // This runs even when some setters returned false. For example, if setCameraState
            // fails, succeededCount is 2 and the policy is still marked applied.
            restrictionSettings.setApplied(true);
            // The total of 3 is a literal that matches the three steps above, so a new step here
            // needs this number raised too.
            PolicyReporter.report("knox_restriction", 3, succeededCount, results);
        } catch (SecurityException e) {
            // setApplied is skipped on this path, so the policy stays marked as changed.
            // Only a failure status is reported.
            LogUtil.warn(TAG, "Failed to apply restriction policy. \n" + e);
            PolicyReporter.report("knox_restriction", false);
        }
    }

}
