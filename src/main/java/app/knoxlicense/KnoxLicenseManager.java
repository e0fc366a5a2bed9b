package app.knoxlicense;

import app.license.LicenseStore;
import app.prefs.PrefUtils;

/**
 * The licence states that the compliance counters gate on, read from what the licence broadcasts stored
 * (see KnoxLicenseChecker). The container side is the Knox licence (KLMS), the device side the enterprise
 * licence (ELM). States: 1 no answer from the device yet, 2 the device refused the activation, 3 activated.
 */
public final class KnoxLicenseManager {
    public static final int STATE_PENDING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_ACTIVATED = 3;

    private static final KnoxLicenseManager INSTANCE = new KnoxLicenseManager();

    private KnoxLicenseManager() {
    }

    public static KnoxLicenseManager getInstance() {
        return INSTANCE;
    }

    public int getLicenseState(boolean container) {
        String statusKey = container ? "edm.intent.extra.knox_license.status" : "edm.intent.extra.license.status";
        if (!PrefUtils.hasKey(statusKey)) {
            return STATE_PENDING;
        }
        boolean activated = container ? KnoxLicenseChecker.isLicenseValid() : KnoxLicenseChecker.isElmLicenseActivated();
        return activated ? STATE_ACTIVATED : STATE_FAILED;
    }

    /** 1 when the Knox licence is entitled but Knox mode is not activated on the device, else 0. */
    public int getEnableKnoxState() {
        return LicenseStore.isKnoxLicensed() && !PrefUtils.getBoolean2("PREF_KNOX_MODE_ACTIVATED", false) ? 1 : 0;
    }
}
