/*
 * Applies a device-integrity policy: when rooted devices are not allowed and the stored CTS
 * profile result is a mismatch, it starts an unenrollment on a background executor.
 */
package app.safetynet;

import com.telravio.directcontrol.ClientController;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import app.prefs.PrefUtils;

import app.log.LogUtil;

public class SafetyNetUtils {
    private static final String TAG = "SafetyNetUtils";
    /**
     * Enforces the SafetyNet policy.
     */
    public static void enforceSafetyNetPolicy() {
        boolean allowRooted = PrefUtils.getBoolean("pref_allow_rooted_device", false);
        LogUtil.info(TAG, "allowed rooted device: " + allowRooted);
        if (!allowRooted) {
            // Defaults to true, so a device with no stored result is treated as matching and is
            // not unenrolled.
            boolean isCTSProfileMatched = PrefUtils.getBoolean("pref_cts_profile_match", true);
            LogUtil.info(TAG, "isCTSProfileMatched " + isCTSProfileMatched);
            if (!isCTSProfileMatched) {

                // The unenroll runs off the calling thread, so this method returns before it
                // completes.
                TaskExecutor.getInstance().submit(new Runnable() {
                    @BackgroundTask
                    @Override
                    public void run() {
                        LogUtil.info(TAG, "Starting un-enroll as safetynet check failed and rooted device is not allowed");
                        ClientController.unenrollWithReason(true, 1);
                    }
                });
            }
        }
    }
}
