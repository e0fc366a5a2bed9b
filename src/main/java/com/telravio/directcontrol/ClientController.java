package com.telravio.directcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;

import afw.AfwManager;

import app.knox.aidl.KnoxAgentService;

import app.api.ApiProvider;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.umc.UMCReceiver;
import com.telravio.directcontrol.umc.UmcUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import com.telravio.mdm.samsung.R;

import app.policy6.KeyValueStore;
import app.policy6.SamsungAgentManager;
import app.policy6.UnenrollmentService;

import app.di2.ComponentHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import app.knox5.KnoxApiLevel;

import app.knox.license.KnoxLicenseHandlingModule;

import app.log.LogUtil;

import policy.AbstractPolicyController;

import policy2.PolicyManagerHolder;

import app.prefs.PrefUtils;

import app.admin.ReceiverManager;

import identity.sdk.EnrollmentException;
import identity.sdk.IdentityClientProvider;
import identity.sdk.NotRegisteredException;
import identity.sdk.SdkException;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.ValidationException;

import security.policy.SecurityPolicyController;

import app.util.NetworkUtils;

/**
 * Utility class to handle unenroll
 */
public final class ClientController {

    private static final String TAG = "UnenrollUtil";

    /**
     * Starts MdmRetrieveService in unenrollment mode with reason 2 and the skipannounceunenroll
     * flag set. The job id is looked up by the service's simple class name, so a rename needs a
     * matching ServiceIdRegistry entry.
     */
    public static void startUnenrollmentService(Context context) {
        final Class<?> clazz = MdmRetrieveService.class;
        Intent intent = new Intent(context, clazz);
        intent.putExtra("unenrollment", true);
        intent.putExtra("skipannounceunenroll", true);
        intent.putExtra("unenrollmentreason", 2);
        BaseJobService.startService(context, clazz,
                ServiceIdRegistry.serviceIds.get(clazz.getSimpleName()), intent);
    }

    /**
     * Clear the status and send a local enrollment update broadcast
     */
    private static void broadcastEnrollmentUpdate()
    {
        IdentityApplication app   = IdentityApplication.getInstance();
        // STATUS is removed before the broadcast, so receivers of ACTION_ENROLLMENT_UPDATE read
        // the cleared state.
        KeyValueStore.remove("STATUS");
        Intent intent = new Intent();
        intent.setAction("ACTION_ENROLLMENT_UPDATE");
        LocalBroadcaster.getInstance(app).sendBroadcast(intent);
    }

    /**
     * Announce to the cloud that the device is unenrolling
     */
    private static void announceUnenrollToCloud(Context context) {
        LogUtil.debug(TAG, "Inform cloud the device is unenrolling");
        // A missing connection is only logged. The announce call is still attempted, and its
        // failure ends in one of the catches below.
        if (!NetworkUtils.isNetworkConnected(context)) {
            LogUtil.warn(TAG, "Network not found could not announce to cloud ");
        }
        // Resources are fetched before the call so the SSLHandshakeException catch can store a
        // localized message.
        final Resources resources = context.getResources();
        try {
           LogUtil.debug(TAG, "AnnounceUnenroll result: " + ApiProvider.getInstance(
                    IdentityApplication.getInstance()).announceUnenroll(
                    ComponentHolder.getComponent().getDeviceInfo().getDeviceId()));
        }
        catch (ValidationException e) {
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
        }
        catch (Resources.NotFoundException e) {
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
        }
        catch (UnsupportedEncodingException e) {
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
        }
        catch (IllegalStateException e) {
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
        }
        catch (SSLHandshakeException e) {
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
            // Only a handshake failure leaves a message in ESERRORMESSAGE; every other failure is
            // just logged.
            KeyValueStore.put("ESERRORMESSAGE", resources.getString(R.string.notrustedcertificatefounderrormessage));
        }
        catch (IOException e) {
           // This must stay after the SSLHandshakeException catch. That exception is an
           // IOException subclass, so the narrower catch would be unreachable and fail to compile.
           LogUtil.warnWithCause(TAG, "announceUnenroll-failed", e);
        }

    }

    /**
     * Deactivate stored licenses if the device supports it and the network is available
     */
    private static void deactivateLicenseIfRequired(Context ctx){


        // Stored licenses are deactivated only on Knox API level 10 or higher with a connection;
        // otherwise they are left as they are.
        final boolean isDeActivationSupportedDevice = KnoxApiLevel.isApiLevelAtLeast10();
        final boolean isNetworkAvailable =  NetworkUtils.isNetworkConnected(ctx);
        LogUtil.debug(TAG, "deactivateLicenseIfRequired:isDeActivationSupportedDevice:isNetworkAvailable"+isDeActivationSupportedDevice+isNetworkAvailable);
        if(isDeActivationSupportedDevice && isNetworkAvailable)
        {
            new KnoxLicenseHandlingModule().deactivateStoredLicenses();
        }


    }


    public static int getUnenrollmentReason() {
        // Returns 0 when no reason was stored; unenrollWithReason writes this preference.
        return PrefUtils.getInt("pref_unenrollment_reason", 0);
    }

    // Reset the device settings through the background service.
    public static void resetDevice(Context appContext) {

        // Marks the store as PROCESSING with the reset message and clears the STATUS preference;
        // GenericBackgroundService does the actual reset.
        KeyValueStore.put("STATUS", "PROCESSING");
        KeyValueStore.put("ESMESSAGE", appContext.getResources().getString(R.string.resetting_to_original_settings));
        PrefUtils.setString("STATUS","");
        Class<?> clazz = GenericBackgroundService.class;
        Intent intent = new Intent(appContext, clazz);
        intent.setAction("com.telravio.directcontrol.action.RESET_DEVICE");
        UnenrollmentService.startServiceSafely(appContext, clazz,
                ServiceIdRegistry.serviceIds.get(clazz.getSimpleName()), intent);
        LogUtil.debug(TAG, "resetDevice-End");
    }

    public static void redirectToLogin(Context appContext) {
        LogUtil.debug(TAG, "redirectToLogin-begin");
        PrefUtils.setString("STATUS","");
        Intent intent = new Intent(appContext, Identity.class);
        // CLEAR_TOP closes activities above an existing Identity instance instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(intent);
        LogUtil.debug(TAG, "redirectToLogin-end");
    }

    /**
     * Remove container due to cloud unenroll
     */
    private static void removeContainer() {
        LogUtil.info(TAG, "Remove container based on policy during cloud unenroll");

        // -1 is logged when no agent is available or the remote call fails.
        int result = -1;
        try {
            KnoxAgentService agent = SamsungAgentManager.getInstance().getKnoxAgentService();
            if(agent != null) {
                result = agent.removeContainer();
            }
        } catch (RemoteException e) {
            LogUtil.warnException(TAG, e);
        }
        LogUtil.info(TAG, "Remove container, result:" + result);
    }

    /**
     * Notify cloud and security app for unenrollment
     */
    public static void unenrollAndNotifySecurityApp(Context appContext){
        announceUnenrollToCloud(appContext);
        // The wipe runs only when the security policy exists and is a SecurityPolicyController;
        // otherwise only the cloud is notified.
        AbstractPolicyController policy = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.security");
        if (policy != null && (policy instanceof SecurityPolicyController)) {
            SecurityPolicyController secController = (SecurityPolicyController) policy;
            secController.wipeDevice(1);
        }
    }

    /**
     * Lighter unenrollment before reenrolling. Licenses, device admin, the AFW profile and the
     * policy list are left alone, and only resetCredentialsOnly runs.
     */
    public static void reenrollInternally(Intent intent) {
        IdentityApplication appContext   = IdentityApplication.getInstance();
        Context                 context   = appContext;
        Intent                  broadcast = null;
        Intent                  reenroll  = null;

        //
        // Broadcast locally that the enrollment has been removed.
        //

        broadcast = new Intent("ACTION_UNENROLLMENT");
        LocalBroadcaster.getInstance(appContext).sendBroadcast(broadcast);

        ResetUtils.resetPolicies(appContext);

        //Removing the Container.
        //
        removeContainer();

        //
        // Notify the cloud that this client is unenrolled from the MDM.
        //
        announceUnenrollToCloud(appContext);
        unregisterDevice();
        UmcUtils.notifyUnenrolled(context);
        ResetUtils.resetCredentialsOnly(appContext);
        broadcastEnrollmentUpdate();
        reenroll = new Intent("com.telravio.directcontrol.action.UMC_REENROLL_INTERNALLY");
        // An explicit component delivers the broadcast to UMCReceiver only.
        reenroll.setComponent(new ComponentName(context, UMCReceiver.class));
        // Forwards the bundle from extra_umc_launch_extras unchanged to UMCReceiver.
        reenroll.putExtras(intent.getBundleExtra("extra_umc_launch_extras"));
        context.sendBroadcast(reenroll);
    }

    /**
     * Same service start as startUnenrollmentService, but without reason or skip flag, and the
     * processing status is set first.
     */
    public static void startUnenroll(Context context) {
        LogUtil.debug(TAG, "unenroll-Begin");
        KeyValueStore.put("STATUS", "PROCESSING");
        KeyValueStore.put("ESMESSAGE", context.getResources().getString(R.string.resetting_to_original_settings));
        PrefUtils.setString("STATUS","");
        final Class<?> clazz = MdmRetrieveService.class;
        Intent intent = new Intent(context, clazz);
        intent.putExtra("unenrollment", true);
        BaseJobService.startService(context, clazz,
                ServiceIdRegistry.serviceIds.get(clazz.getSimpleName()), intent);
        LogUtil.debug(TAG, "unenroll-End");
    }
    /**
     * Perform unenrollment, announcing it to the cloud if requested.
     */
    public static void unenroll(boolean announceToCloud) {
        LogUtil.debug(TAG, "unenroll-begin");
        IdentityApplication appContext   = IdentityApplication.getInstance();
        Context                 context   = appContext;
        Intent                  broadcast = null;

        //
        ResetUtils.clearEnrollmentStatus();
        LogUtil.debug(TAG, "status=" + PrefUtils.getString("STATUS", ""));
        // The foreground service is stopped and ACTION_UNENROLLMENT is sent before any policy or
        // container is reset.
        ReceiverManager.stopForegroundService(appContext);
        //
        // Broadcast locally that the enrollment has been removed.
        //

        broadcast = new Intent("ACTION_UNENROLLMENT");
        LocalBroadcaster.getInstance(appContext).sendBroadcast(broadcast);

        ResetUtils.resetPolicies(appContext);

        //Removing the Container.
        //
        removeContainer();

        KeyValueStore.remove("STATUS");
        PrefUtils.remove("RestrictedDeviceInformationForSso");

        //Deactivate license unless the unenrollment reason is 3
        int unenrollReason = getUnenrollmentReason();
        // Reason 3 keeps stored licenses active; any other value, including the default 0,
        // deactivates them where supported.
        if(unenrollReason != 3)
            deactivateLicenseIfRequired(appContext);
        // Sent once local policy, container and license cleanup is done, before the cloud is told
        // and credentials and device admin are removed.
        broadcast = new Intent("ACTION_UNENROLLMENT_CLEAN_COMPLETED");
        LocalBroadcaster.getInstance(appContext).sendBroadcast(broadcast);
        //
        // Notify the cloud that this client is unenrolled from the MDM.
        //
        if (announceToCloud) {
            announceUnenrollToCloud(appContext);
        }
        // The device is unregistered whether or not the cloud was told.
        unregisterDevice();
        UmcUtils.notifyUnenrolledIfNotAfw(context);
        AfwManager.getInstance().clearAfwProfile();
        PrefUtils.remove("prefs_otp");
        ResetUtils.removeDeviceAdmin(appContext);
        ResetUtils.resetCredentials(appContext);
        broadcastEnrollmentUpdate();
        // Policies are cleared last, after the enrollment update broadcast.
        PolicyManagerHolder.getManager().clearPolicies();
        LogUtil.debug(TAG, "unenroll-end");
    }

	/**
	 * Unenroll the app with unenroll reason add
	 *
	 * @param announceToCloud
	 *            - if this unenroll is announced to cloud
	 * @param reason
	 *            - unenrollment reason stored in the preferences
	 */
	public static void unenrollWithReason(boolean announceToCloud, int reason) {
		LogUtil.debug(TAG, "unenroll " + announceToCloud
				+ " reason: " + reason);
		// The reason must be stored before unenroll runs, because unenroll reads it back to decide
		// on license deactivation.
		PrefUtils.setInt("pref_unenrollment_reason", reason);
		unenroll(announceToCloud);
	}

    /**
     * Perform unregister device
     *
     */
    private static void unregisterDevice() {
        IdentityApplication appContext   = IdentityApplication.getInstance();
        Context                 context   = appContext;
        try {
            // Failures are only logged at debug level, so the calling unenrollment always
            // continues.
            IdentityClientProvider.getInstance(context).unregister();
            LogUtil.debug(TAG, "logout-success");
        }
        catch (EnrollmentException e) {
           LogUtil.debugWithCause(TAG, "logout-failed", e);
        }
        catch (NotRegisteredException e) {
           LogUtil.debugWithCause(TAG, "logout-failed", e);
        }
        catch (SdkException e) {
           LogUtil.debugWithCause(TAG, "logout-failed", e);
        }
        catch (IOException e) {
           LogUtil.debugWithCause(TAG, "logout-failed", e);
        }
    }
}
