package app.util;

import app.security.MdmState;

/**
 * Whether the device's policy compliance is to be checked at all. The counted policies are the
 * device-management ones (device admin, SAFE, Knox, work profile), which this app enforces only
 * while it acts as the MDM.
 */
public final class ComplianceUtils {
    private ComplianceUtils() {
    }

    public static boolean isComplianceCheckRequired() {
        return MdmState.isAppAsMdm();
    }
}
