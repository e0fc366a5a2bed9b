/*
 * Finishes managed provisioning from the intent that carries the admin extras bundle.
 * handleProvisioning branches on device ownership. As device owner, it stores any pushed login
 * settings, grants runtime permissions in the background, allows lock task mode for this package
 * and opens LoginMfaActivity. Otherwise it needs extras and calls wipeData without them. With
 * extras, it copies the prefs_value JSON into preferences, names and enables the profile, and
 * grants permissions. It then either opens LoginMfaActivity with the OTP or stores the OTP. The
 * context, DevicePolicyManager and admin ComponentName captured in the constructor are shared by
 * every step.
 */
package afw;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;

import app.cipher.CipherController;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.security.DeviceUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.AppLockUtils;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.mdm.samsung.R;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningHandler
{

	private static final String TAG = "g";

	private Context context;
	private DevicePolicyManager policyManager ;
	private ComponentName adminComponent;


	/**
	 * The policy manager and admin component set here are reused by every handler below, so the
	 * given context must be able to return the device policy service.
	 */
	public ProvisioningHandler(Context context)
	{
		this.context = context;
		policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = DAReceiver.getComponentName(context);

	}

	/**
	 * Extras may be null on this path, in which case only the credential step is skipped. A
	 * SecurityException from lock-task setup or the activity start is logged and ends the method.
	 */
	private void handleDeviceOwner(final Context context, PersistableBundle extras) {

		LogUtil.info(TAG, "handledeviceowner");
		try {

			if (extras != null) {
				saveLoginCredentials(extras);
			}


			// Any exception inside the submitted task is caught and logged at debug level, so it
			// never reaches the outer SecurityException handler.
			TaskExecutor.getInstance().submit(new Runnable()
			{
				@BackgroundTask
				@Override
				public void run()
				{
					try
					{
						// Unlike the profile-owner grant, this list also includes both location
						// permissions.
						AfwUtils.grantPermissionsForContext(context, ProvisioningHandler.this.adminComponent, context.getPackageName(),
								Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.GET_ACCOUNTS,
								Manifest.permission.CAMERA,
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION
						);
					}

					catch (Exception e)
					{
						LogUtil.debug(TAG, e.getMessage());
					}
				}
			});

			// Lock task mode is allowed for this app's package alone, replacing whatever list was
			// set before.
			policyManager.setLockTaskPackages(adminComponent, new String[] {context.getPackageName()});
			LogUtil.info(TAG, "handleDeviceOwner: goind to loginMFAactivity");
			// FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an Activity.
			Intent loginIntent = new Intent(context, LoginMfaActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(loginIntent);
		} catch (SecurityException se)
		{
			LogUtil.errorWithCause(TAG, "handleDeviceOwner Failed!!!", se);
		}
	}

	/**
	 * handleProvisioning calls this only with non-null extras. Device settings are applied first
	 * so that preferences and the logging level are in place before the profile steps.
	 */
	private void handleProfileOwner(final Context context, PersistableBundle extras) {
		try {
			applyDeviceSettings(context, extras);

			AfwUtils.enableCrossProfileIntents(context, adminComponent);

			policyManager.setProfileName(adminComponent, context.getString(R.string.app_name));
			policyManager.setProfileEnabled(adminComponent);

			// A null list permits every input method; the boolean result is only logged.
			boolean permittedInputMethods = policyManager.setPermittedInputMethods(this.adminComponent,null);
			LogUtil.info(TAG,"setPermittedInputMethods: "+permittedInputMethods);
			//Start task to grant permissions
			TaskExecutor.getInstance().submit(new Runnable()
            {
                @BackgroundTask
                @Override
                public void run()
                {
                    try
                    {
                        AfwUtils.grantPermissionsForContext(context, ProvisioningHandler.this.adminComponent, context.getPackageName(),
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.CAMERA
                        );
                    }

                    catch (Exception e)
                    {
                        LogUtil.debug(TAG, e.getMessage());
                    }
                }
            });

			// Before Android 10 the OTP travels to LoginMfaActivity as an extra with the setup
			// action. If user_otp_code is absent, null is passed or stored on both branches.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
				Intent loginIntent = new Intent(context, LoginMfaActivity.class)
				    .setAction("com.telravio.directcontrol.afw.ACTION_AFW_SETUP")
				    .putExtra("user_otp_code", extras.getString("user_otp_code"))
				    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(loginIntent);
			} else {
				//From Android 10 the otp is saved in Preferences for later use.
				PrefUtils.setString("prefs_otp", extras.getString("user_otp_code"));
			}
		} catch (SecurityException se)
		{
			LogUtil.errorWithCause(TAG, "handleProfileOwner Failed!!!", se);
		}
	}

	/**
	 * If admin pushed the username password to device then save credentials
	 *
	 * @param extras provisioning extras sent by the admin
	 */
	private void saveLoginCredentials(PersistableBundle extras) {

		/*Saving loginurl provided */
		String loginUrl = extras.getString("LOGINURL");
		// A null or empty value leaves any earlier stored LOGINURL untouched.
		if (StringUtils.isNotEmpty(loginUrl)) {
			PrefUtils.setString("LOGINURL", loginUrl);
		}
		String enableCertPinning = extras.getString("ENABLE_CERT_PINNING");
        if (StringUtils.isNotEmpty(enableCertPinning)) {
            // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
            // stores false.
            PrefUtils.setBoolean("ENABLE_CERT_PINNING", Boolean.valueOf(enableCertPinning));
        }

        String isProdServer = extras.getString("PIN_PROD_SERVER");
        if (StringUtils.isNotEmpty(isProdServer)) {
            PrefUtils.setBoolean("PIN_PROD_SERVER",Boolean.valueOf(isProdServer));
        }

		String adminProvisionedUserName = extras.getString("AFW_ADMIN_PROVISIONED_USERNAME");
		String adminProvisionedPassword = extras.getString("AFW_ADMIN_PROVISIONED_PASSSWORD");

		// Without a username extra, the credentials come from telravio_user inside prefs_value and
		// from login_password. A JSON error leaves the username empty, so nothing is saved.
		if(!StringUtils.isNotEmpty(adminProvisionedUserName) && extras.getString("prefs_value") != null)
		{
			try {
				JSONObject jsonObject = new JSONObject(extras.getString("prefs_value"));
				// A missing telravio_user throws JSONException, which is caught below and leaves
				// the username empty.
				adminProvisionedUserName = (String) jsonObject.get("telravio_user");
				adminProvisionedPassword = extras.getString("login_password");
			} catch (JSONException e) {
				LogUtil.error(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		// Both values must be non-empty. For example, a username from prefs_value with no
		// login_password extra saves nothing.
		if (StringUtils.isNotEmpty(adminProvisionedUserName) && StringUtils.isNotEmpty(adminProvisionedPassword)) {
			LogUtil.info(TAG, "Username password set by admin");
			/*Set credentials to enable access to locked apps */
			JSONObject detailJson = new JSONObject();
			try {
				detailJson.put("username", adminProvisionedUserName);
				detailJson.put("password", adminProvisionedPassword);
				// Credentials are handed over as a JSON string with username and password fields.
				AppLockUtils.setCredentials(detailJson.toString());
			} catch (JSONException e) {
				LogUtil.errorWithCause(TAG, "Failed to parse ", e);
			}
		}
	}

	/**
	 * prefs_value is written before ENABLE_LOGGING is read, so a logging flag inside that JSON
	 * takes effect here.
	 */
	private void applyDeviceSettings(Context context, PersistableBundle extras) {
		//save the preference values
		savePreferenceValues(extras.getString("prefs_value"));

		// Saving device udid corresponding to device.
		ComponentHolder.getComponent().getDeviceInfo().setDeviceId(DeviceUtils.getDeviceUdid(context));

		boolean isDebugMode = PrefUtils.getBoolean("ENABLE_LOGGING",false);

		LogUtil.info(TAG, "isDebugMode " + isDebugMode);
		LogUtil.setVerbose(isDebugMode);

		MdmSettings.reload();
		MdmSettings mdmSetting = MdmSettings.getInstance(context);
		// tenantName is filled from the decrypted login_password extra.
		mdmSetting.tenantName = CipherController.getInstance().decrypt(extras.getString("login_password"));

	}


	/**
	 * Saves the values of the given JSON object into the preferences.
	 *
	 * @param prefsValue JSON object with the preference values
	 */
	private void savePreferenceValues(String prefsValue) {

		// A null string writes nothing and does not touch the editor.
		if (prefsValue == null) {
			return;
		}
		SharedPreferences.Editor editor = PrefUtils.edit();
		try {
			JSONObject object = new JSONObject(prefsValue);
			for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				// A failure on one key is logged and the loop continues with the remaining keys.
				try {
					Object value = object.get(key);
					// Only String, Integer and Boolean values are stored. Others, such as 1.5
					// (Double), nested objects or JSON null, are skipped silently.
					if (value instanceof String)
						editor.putString(key, (String) value);
					else if (value instanceof Integer)
						editor.putInt(key, (Integer) value);
					else if (value instanceof Boolean)
						editor.putBoolean(key, (Boolean) value);
				} catch (JSONException e) {
					LogUtil.errorWithCause(TAG, "savePreferenceValues", e);
				}
			}
			// Values are committed together after the loop; unparseable JSON reaches the outer
			// catch before any commit.
			editor.commit();
		} catch (JSONException e) {
			LogUtil.errorWithCause(TAG, "savePreferenceValues", e);
		}
	}

	public void handleProvisioning(Intent intent) {

		PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
		// Device owners go ahead even without extras. The profile path below cannot, because it
		// reads the extras directly.
		if (AfwUtils.isDeviceOwner(context)) {
			 handleDeviceOwner(context, extras);
		} else {
			if (extras == null) {
				LogUtil.error(TAG, "No data sent for profile creation, abort flow");
				// With no extras there is nothing to configure the profile with, so wipeData is
				// called instead of continuing.
				policyManager.wipeData(0);
			} else {
				handleProfileOwner(context, extras);
			}
		}

	}
}
