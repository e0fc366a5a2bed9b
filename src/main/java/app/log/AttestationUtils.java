/*
 * Starts a Knox attestation for a caller-supplied nonce when an attestation service is reachable.
 * Otherwise it broadcasts a result intent, with extra value -3, limited to this app's own package.
 * One AttestationPolicy is created lazily and reused on later calls.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.integrity.AttestationPolicy;

import app.knox5.KnoxApiLevel;

public final class AttestationUtils {
    private static final String tag = "c";
    /**
     * Created on the first call that finds attestation available, then kept; it is only touched
     * inside the synchronized requestAttestation.
     */
    private static AttestationPolicy policy;

    private AttestationUtils() {
    }

    /**
     * Returns true without a package lookup when the Knox API level is 24 or higher. Below that,
     * it is true only if the package manager resolves a service for the bind action in that one
     * package.
     */
    private static boolean isKnoxAttestationAvailable(Context context) {
        if (KnoxApiLevel.isApiLevelAtLeast24()) {
            return true;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setPackage("com.sec.enterprise.knox.attestation");
        intent.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
        return packageManager.resolveService(intent, 0) != null;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot create two policies. An exception
     * from startAttestation is logged and swallowed, and no result broadcast is sent in that case.
     */
    public static synchronized void requestAttestation(Context context, String nonce) {
        LogUtil.debug(tag, "startAttestation begin");
        if (isKnoxAttestationAvailable(context)) {
            if (policy == null) {
                policy = new AttestationPolicy(context);
            }
            try {
                policy.startAttestation(nonce);
                return;
            } catch (Exception e) {
                LogUtil.debug(tag, "exception occurred while calling start attestation api" + e);
                return;
            }
        }
        // Attestation service missing: report failure to our own receiver
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
        intent.putExtra("com.samsung.android.knox.intent.extra.RESULT", -3);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
