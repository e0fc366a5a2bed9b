package com.telravio.directcontrol;

import android.content.Intent;

import app.log.LogUtil;

/**
 * Job service (job id 1014 in ServiceIdRegistry) for the MDM state changes that callers hand off
 * the main thread: unenrollment (extras unenrollment, skipannounceunenroll, unenrollmentreason)
 * and the UMC re-enrollment (extra_umc_reenroll with extra_umc_launch_extras).
 */
public class MdmRetrieveService extends BaseJobService {
    private static final String TAG = "MdmRetrieveService";

    /**
     * Command kinds that Operations groups the retrieved operations by; a name it does not know
     * falls under Unknown.
     */
    public enum OperationType {
        Unknown
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("extra_umc_reenroll", false)) {
            LogUtil.info(TAG, "UMC re-enrollment");
            ClientController.reenrollInternally(intent);
        } else if (intent.getBooleanExtra("unenrollment", false)) {
            boolean announceToCloud = !intent.getBooleanExtra("skipannounceunenroll", false);
            LogUtil.info(TAG, "unenrollment, announce: " + announceToCloud);
            if (intent.hasExtra("unenrollmentreason")) {
                ClientController.unenrollWithReason(announceToCloud, intent.getIntExtra("unenrollmentreason", 0));
            } else {
                ClientController.unenroll(announceToCloud);
            }
        } else {
            LogUtil.warn(TAG, "Nothing to do for " + intent);
        }
    }
}
