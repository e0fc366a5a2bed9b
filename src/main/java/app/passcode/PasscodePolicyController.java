/*
 * Takes passcode payloads delivered as property lists, stores them as database rows of profile
 * type 1, and later pushes those rows to the device through a PasscodePolicy object; devices where
 * isSafeDevice() holds also get profile type 8 rows applied. apply() only stores a payload.
 * loadPolicies() runs the common loader and then the type 8 loader, passing one MutableInt
 * password quality through both, and ends in tryToEnforceUserInputPwd(). Three boolean preferences
 * (PREF_WAIT4RESET_PWD, PREF_PROMPT_RESET_PWD and PREF_PWD_ENFORCED) carry the prompt and reset
 * state between calls. setResetPasswordToken() must run before completeResetPasswordWithToken(),
 * because the second reads the token and user the first stores.
 */
package app.passcode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import app.util.SimplePolicy;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.ResetPasswordActivity;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy6.SamsungAgentManager;
import app.policy6.ProfileInfo;
import app.policy6.MdmSettings;
import policy.CachedPolicyController;
import app.log.LogUtil;
import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.knox5.KnoxApiLevel;
import app.util.AppLockUtils;
import app.security.AfwUtils;
import app.di2.ComponentHolder;
import device.info.DeviceInfo;
import garlaro.AdvancedRestrictionController;

/**
 * Policy controller for passcode payloads; evaluation, compliance counting and removal are exposed
 * through the overridden CachedPolicyController hooks.
 */
public class PasscodePolicyController extends CachedPolicyController {

	private static final String TAG = "PasscodePolicyController";

	/**
	 * Maps each passcode payload key name to the numeric policy key used in the database rows, for
	 * example the minimum length key to 11.
	 */
	private HashMap<String,Integer> policyKeyMap;
	/**
	 * Keyed by payload id; holds only PasscodePolicyKeys.payloadId, so getPolicyIndex returns null
	 * for any other id.
	 */
	private Map<String, Map<String,Integer>> policyKeyMapByPayload = new HashMap<>();
	/**
	 * Every device-side passcode call in this controller goes through this object, created once in
	 * the constructor.
	 */
	private PasscodePolicy passcodeManager;
	/**
	 * The token from the latest setResetPasswordToken call, kept so completeResetPasswordWithToken
	 * can present the same bytes later; null until that first call.
	 */
	private byte[] resetToken = null;
	private String resetTokenUser = "";
	/**
	 * Set only by countCompliant; hasPolicies and getCompliantCount report the values from the
	 * most recent count.
	 */
	private boolean mDoesPolicyExist;
	private int mNonCompliantPolicyNumber;
	/**
	 * Matched by substring against the class name of the top running activity, so a name that only
	 * contains one of these entries also counts as a reset screen.
	 */
	private static final String[] knownResetActivities = {
			"com.telravio.directcontrol.activity.ResetPasswordActivity",
			"com.android.settings.ChooseLockGeneric",
			"com.android.settings.ChooseLockPatternTutorial",
			"com.android.settings.ChooseLockPattern",
			"com.android.settings.ChooseLockPassword"
	};
	
	// construction
	public PasscodePolicyController() {
		// The factory result must be in place before any load, reset or token method runs.
		passcodeManager = PasscodePolicyFactory.getPasscodePolicy();
		initPolicyKeyMap();		
	}

	/*
	 * Check the policy support. 
	 */
	private void checkPolicySupport(List<SimplePolicy> list) {
		// Updates each row in place: the support flag is recomputed for keys 301, 302, 306, 309
		// and 311 from the vendor API level, while every other key keeps the flag it already had.
		LogUtil.debug(TAG, "checkPolicyForSupport-begin");
		for (SimplePolicy policy : list) {
			switch (policy.policyKey) {
				case 301:
				case 302:
				case 306:
				case 309:
					policy.policySupported = KnoxApiLevel.isApiLevelAtLeast6();
					break;
				case 311:
					policy.policySupported = KnoxApiLevel.isApiLevelAtLeast12();
					// From API level 13 on, level 12 is no longer enough for key 311: the
					// policy-name map must also contain key 1, and a null map counts as
					// unsupported.
					if (KnoxApiLevel.isApiLevelAtLeast13()) {
						Map<Integer, String> complexRules = passcodeManager.getPolicyNames();
						policy.policySupported = (complexRules != null) && complexRules.containsKey(1);
					}
					break;
				default:
					break;
			}

			LogUtil.debug(TAG, "polcyKey: " + policy.policyKey + " support: " + policy.policySupported);
			// Any row that ends up unsupported is also marked as failed, so a stored success flag
			// never survives a support loss.
			if (!policy.policySupported) {
				policy.policyResult = false;
			}
		}
		LogUtil.debug(TAG, "checkPolicyForSupport-end");
	}
	
	/**
	 * Clears the device settings first, then deletes the type 1 rows and turns PP_FORCEPIN off, so
	 * a later loadPolicies takes the force-pin-off branch and does not load common rules again.
	 */
	private void resetCommonProfile() {
		LogUtil.debug(TAG, "doResetCommonProfile-begin");
		resetPasswordSettings();

		DBAdapter dbAdapter = DBAdapter.getInstance();
		dbAdapter.deleteProfiles(1);
		
		PrefUtils.setBoolean("PP_FORCEPIN", false);
		
		LogUtil.debug(TAG, "doResetCommonProfile-end");
	}
	
	// Removes the restrictions stored for the SAFE container
	private void resetSafeProfile() {
		// Only on devices where isSafeDevice() holds; elsewhere the type 8 rows are left in the
		// database.
		LogUtil.debug(TAG, "doResetSafeProfile-begin");
		
		if (SamsungAgentManager.getInstance().isSafeDevice()) {
			LogUtil.debug(TAG, "deleteAllRestrictions: " + passcodeManager.isEncryptionEnabled());
			
			DBAdapter dbAdapter = DBAdapter.getInstance();
			List<SimplePolicy> pwdPolicies = dbAdapter.getPolicyList(8);
			
			LogUtil.debug(TAG, "pwdPolicies.size() = " + pwdPolicies.size());
			
	    	// Each stored row is undone through setPasswordSettingsSafe before the rows are
	    	// deleted, because the rows are the only record of which keys were applied.
	    	for (SimplePolicy pwdPolicy : pwdPolicies) {
	    		setPasswordSettingsSafe(pwdPolicy);
	    	}
	    	
	    	dbAdapter.deleteRows("profile", "profiletype=?", new String[] {String.valueOf(8)});
		}

		LogUtil.debug(TAG, "doResetSafeProfile-end");
	}
	
	/**
	 * Replaces all type 1 rows with rows built from the first entry of the payload's content
	 * array; an empty array leaves the old rows, the preferences and the device untouched.
	 */
	private void saveCommonPasscodeProfile(NSDictionary policyPayload) {
		LogUtil.debug(TAG, "doSaveCommonPasscodeProfile---->begin");

	    NSObject[] contentPlistObjects = ((NSArray) policyPayload.objectForKey("content")).getArray();
        LogUtil.info(TAG, "the common restriction payload has number of contents: " +  contentPlistObjects.length);
	    if (contentPlistObjects.length > 0) {
	    	// Clearing this flag lets tryToEnforceUserInputPwd check compliance once more for the
	    	// new profile.
	    	PrefUtils.setBoolean("PREF_PWD_ENFORCED", false);
	    	// Only the first content dictionary is read; any further entries are ignored.
	    	NSDictionary contentPlist = (NSDictionary)contentPlistObjects[0];
		    ProfileInfo profileInfo = new ProfileInfo(policyPayload);
		    //at least, turned on force pin key
		    PrefUtils.setBoolean("PP_FORCEPIN", true);		    
			
		    DBAdapter dbAdapter = DBAdapter.getInstance();
			// The old type 1 rows are deleted just before the insert at the end, so keys missing
			// from the new payload do not survive from an earlier one.
			List<ContentValues> pwdPolicies = new ArrayList<>();
			
			// delete existing passcode polices
			dbAdapter.deleteRows("profile", "profiletype=?", 
					new String[] {String.valueOf(1)});
			if (contentPlist.objectForKey("minLength") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 11);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("minLength")).intValue()));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("maxFailedAttempts") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 12);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("maxFailedAttempts")).intValue()));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("maxInactivity") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 13);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("maxInactivity")).longValue() * 1000 * 60));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("requireAlphanumeric") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 14);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("requireAlphanumeric")).boolValue()));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("minComplexChars") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 15);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("minComplexChars")).intValue()));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("maxPINAgeInDays") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 16);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("maxPINAgeInDays")).longValue() * 1000 * 60 * 60 * 24));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			if (contentPlist.objectForKey("pinHistory") != null) {
				ContentValues pwdPolicy = new ContentValues();				
				pwdPolicy.put("policysupport", true);
				pwdPolicy.put("policyresult", true);
				pwdPolicy.put("policykey", 17);
				pwdPolicy.put("policyvalue", 
						String.valueOf(((NSNumber)contentPlist.objectForKey("pinHistory")).intValue()));
				pwdPolicy.put("profiletype", 1);
				pwdPolicies.add(pwdPolicy);
			}
			// Rows 19, 110, 111 and 112 carry profile metadata and are written without
			// policysupport or policyresult values.
			ContentValues pwdPolicy = new ContentValues();				
			pwdPolicy.put("policykey", 19);
			pwdPolicy.put("policyvalue", profileInfo.getDisplayName());
			pwdPolicy.put("profiletype", 1);
			pwdPolicies.add(pwdPolicy);
			
			ContentValues pwdPolicy1 = new ContentValues();				
			pwdPolicy1.put("policykey", 110);
			pwdPolicy1.put("policyvalue", profileInfo.getIdentifier());
			pwdPolicy1.put("profiletype", 1);
			pwdPolicies.add(pwdPolicy1);
			
			ContentValues pwdPolicy2 = new ContentValues();				
			pwdPolicy2.put("policykey", 111);
			pwdPolicy2.put("policyvalue", String.valueOf(profileInfo.getVersion()));
			pwdPolicy2.put("profiletype", 1);
			pwdPolicies.add(pwdPolicy2);
			
			ContentValues pwdPolicy3 = new ContentValues();				
			pwdPolicy3.put("policykey", 112);
			pwdPolicy3.put("policyvalue", String.valueOf(profileInfo.isRemovalDisallowed()));
			pwdPolicy3.put("profiletype", 1);
			pwdPolicies.add(pwdPolicy3);
				
			// All rows go in through one insertAll call after the delete above.
			dbAdapter.insertAll("profile", pwdPolicies);
		}
	    
		LogUtil.debug(TAG, "doSaveCommonPasscodeProfile---->end");
	}
	
	/**
	 * Returns 32 random bytes from SecureRandom.generateSeed, used as the reset password token.
	 */
	private byte[] generateResetSeed() {
		SecureRandom sr = new SecureRandom();
		return sr.generateSeed(32);
	}
	
	/**
	 * The default is used only when the key is absent (the map returns null), so a stored empty
	 * string is returned unchanged.
	 */
	private String getValueOrDefault(HashMap<Integer, String> data, int key, String defValue) {
		String tmp = data.get(key);
		return (tmp != null ? tmp : defValue);	
		
	}
	
	/**
	 * Only one payload id is registered here; getPolicyIndex returns null for any other id.
	 */
	private void initPolicyKeyMap() {
		policyKeyMap = new HashMap<>();
		policyKeyMap = new HashMap<>();
		policyKeyMap.put(PasscodePolicyKeys.forcePinKey, 20);
		policyKeyMap.put(PasscodePolicyKeys.minLengthKey, 11);
		policyKeyMap.put(PasscodePolicyKeys.maxFailedAttemptsKey, 12);
		policyKeyMap.put(PasscodePolicyKeys.maxInactivityKey, 13);
		policyKeyMap.put(PasscodePolicyKeys.requireAlphanumericKey, 14);
		policyKeyMap.put(PasscodePolicyKeys.minComplexCharsKey, 15);
		policyKeyMap.put(PasscodePolicyKeys.maxPinAgeInDaysKey, 16);
		policyKeyMap.put(PasscodePolicyKeys.pinHistoryKey, 17);
		policyKeyMapByPayload.put(PasscodePolicyKeys.payloadId, policyKeyMap);
	}
	
	/**
	 * Looks only at the top activity of the most recent task; an empty task list means false.
	 */
	private boolean isResetPasswordActivityRunning() {
		ActivityManager am = (ActivityManager) IdentityApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		
		if (taskInfo.size() > 0){
			ComponentName componentInfo = taskInfo.get(0).topActivity;

			for (String reset : knownResetActivities)
			{
				if(componentInfo.getClassName().indexOf(reset)>=0)
				{
					LogUtil.info(TAG, "Find system reset password activity running, name="+componentInfo.getClassName());
					return true;
				}
			}
			LogUtil.debug(TAG, "Reset password activity is not running, current activity="+componentInfo.getClassName());
		}
		return false;
	}
	
	/**
	 * Reads the type 1 rows and pushes them to the device, raising the shared quality as it goes;
	 * loadSafePasscodePolicies may raise it further afterwards.
	 */
	@SuppressLint("NewApi")
	private void loadCommonPasswordPolicies(MutableInt quality) {
		LogUtil.debug(TAG, "loadCommonPasswordPolicies-BEGIN");
		
		try {
			DBAdapter dbAdapter = DBAdapter.getInstance();			
			// With no common rows the method returns before touching quality, so it stays at the
			// caller's PASSWORD_QUALITY_UNSPECIFIED.
			HashMap<Integer, String> policies = dbAdapter.getPolicyValueMap(1);
			if(policies.size()==0)
			{
				return;
			}
			//set default For Common Container
			quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			
			// Later checks only raise quality. For example, minLength 6 with requireAlphanumeric
			// true and no key 15 goes from SOMETHING to NUMERIC and then to ALPHANUMERIC.
			int password_authReq = Integer.parseInt(getValueOrDefault(policies, 11, "0"));
			if (password_authReq > 0) {
				quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
			}
			
			// The minimum length is not set from Android 10 on.
			if (!AppLockUtils.isQOrLater()) {
				passcodeManager.setMinLength(password_authReq);
			}
			LogUtil.debug(TAG, "key=" + 11 + " value=" + password_authReq);
			
			
			//it is possible the requireAlphanumeric and minComplexChars are not set together
			Boolean alphaNum =  Boolean.valueOf(getValueOrDefault(policies, 14, "false")); 
			// The default "false" means a missing key 14 leaves quality unchanged.
			if (alphaNum) {
				quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			}
			
			// Presence alone decides here: any stored key 15 value, including "0", selects
			// PASSWORD_QUALITY_COMPLEX.
			String lowlevel = getValueOrDefault(policies, 15, null);
			if (lowlevel != null) {
				quality.setValue(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
			}
			
			// Quality is written before the count and length rules that follow, in the order this
			// loader uses.
			passcodeManager.setPasswordQuality(quality.intValue());			
			LogUtil.debug(TAG,"Common Password quality set::"+  quality);
			LogUtil.debug(TAG,"Common Password quality after set: "+  passcodeManager.getPasswordQuality());
			
			// In CC mode the failed-attempt limit and the history length are skipped, so the
			// device keeps whatever values it already had.
			boolean ccModeEnabled = AdvancedRestrictionController.getInstance().isCcModeEnabled();
			
			//failed attempts are not set in CC mode
			if (!ccModeEnabled) {
				int fail = Integer.parseInt(getValueOrDefault(policies, 12, "0")); 
				passcodeManager.setMaxFailedAttempts(fail);
				LogUtil.debug(TAG, "key=" + 12 + " value=" + fail);
			} 			
			
			// Key 13 is stored in milliseconds, so it can be passed to the lock timeout without
			// conversion; a missing key gives 0.
			long lock = Long.parseLong(getValueOrDefault(policies, 13, "0"));
			passcodeManager.setMaxTimeToLock(lock);
			LogUtil.debug(TAG, "key=" + 13 + " value=" + lock);
			
	        // The expiration timeout is written only when it differs from the current one, so an
	        // unchanged value is not re-applied on every load.
	        long old =  passcodeManager.getPasswordExpirationTimeout();
	        long newone = Long.parseLong(getValueOrDefault(policies, 16, "0"));

			if (old != newone) {
				passcodeManager.setPasswordExpirationTimeout(newone);
			}
			LogUtil.debug(TAG, "key=" + 16 + " value=" + newone);

			if (!ccModeEnabled) {
				int pinhistory =  Integer.parseInt(getValueOrDefault(policies, 17, "0"));
				passcodeManager.setPasswordHistoryLength(pinhistory);
				LogUtil.debug(TAG, "key=" + 17 + " value=" + pinhistory);
			}

			// Key 15 is parsed again as an integer here; the earlier read only tested whether it
			// was present.
			int complexchars =  Integer.parseInt(getValueOrDefault(policies, 15, "0"));

			// Like the minimum length, the minimum symbol count is not set from Android 10 on.
			if (!AppLockUtils.isQOrLater()) {
				passcodeManager.setMinSymbolCount(complexchars);
			}
			LogUtil.debug(TAG, "key=" + 15 + " value=" + complexchars);
			
		} catch (Resources.NotFoundException e) {
			LogUtil.warnWithCause(TAG, "Problems loading password policy", e);
			e.printStackTrace();
		}
		LogUtil.debug(TAG, "loadCommonPasswordPolicies-end");
	}
	
	/**
	 * Reads the stored quality into a local, applies the type 8 rows, raises the local quality,
	 * writes it to the device and saves the updated rows with their results.
	 */
	private void loadSafePasscodePolicies(MutableInt quality) {
		LogUtil.debug(TAG, "loadSAFEPasscodePolicies-begin");
    	DBAdapter dbAdapter = DBAdapter.getInstance();
    	List<SimplePolicy> pwdPolicies = dbAdapter.getPolicyList(8);
    	// Support must be refreshed first, because both loops below skip unsupported rows.
    	checkPolicySupport(pwdPolicies);
    	int qualityValue = quality.intValue();
    	
    	// Check the policy result
    	for (SimplePolicy pwdPolicy : pwdPolicies) {
    		LogUtil.debug(TAG, pwdPolicy.toString());
    		// Only rows that are supported and not yet successful are applied again, so rows that
    		// succeeded earlier are not re-sent.
    		if ((!pwdPolicy.policyResult) && (pwdPolicy.policySupported)) {
    			switch (pwdPolicy.policyKey) {
	    			case 300:
	    				// The storage setting is written only when the stored flag differs from
	    				// what isPasscodeSupported() reports; otherwise the row counts as met.
	    				boolean enabled = passcodeManager.isPasscodeSupported();
		    			if (Boolean.valueOf(pwdPolicy.policyValue) != enabled)
		                    pwdPolicy.policyResult = passcodeManager.setStorageEncryption(Boolean.valueOf(pwdPolicy.policyValue));
		    			else
		                    pwdPolicy.policyResult = true;
		                break;
	    			case 301:
	    				pwdPolicy.policyResult = passcodeManager.setRequireEncryption(Boolean.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 302:
	    				pwdPolicy.policyResult = passcodeManager.isRequireAlphanumericSupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 303:
	    				pwdPolicy.policyResult = passcodeManager.isMinComplexSupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 304:
	    				pwdPolicy.policyResult = passcodeManager.isMaxInactivitySupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 305:
	    				pwdPolicy.policyResult = passcodeManager.isPinAgeSupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 306:
	    				pwdPolicy.policyResult = passcodeManager.isPinHistorySupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 307:
	    				pwdPolicy.policyResult = passcodeManager.isPasswordAgeSupported(Integer.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 308:
	    				pwdPolicy.policyResult = passcodeManager.setPasswordPattern(pwdPolicy.policyValue);
		                break;
	    			case 309:
	    				pwdPolicy.policyResult = passcodeManager.setCameraDisabled(Boolean.valueOf(pwdPolicy.policyValue));
		                break;
	    			case 310:
	    				// parse pwdPolicy.policyValue to a list of string
                        try {
                            // The stored value is a JSON array of strings; a parse failure is
                            // logged and leaves the row's result as it was.
                            JSONArray jArrayDisallowedStrings = new JSONArray(pwdPolicy.policyValue);
                            List<String> disallowedStrings = new ArrayList<String>(jArrayDisallowedStrings.length());

                            for (int i = 0; i < jArrayDisallowedStrings.length(); i++) {
                                disallowedStrings.add(jArrayDisallowedStrings.getString(i));
                            }
                            pwdPolicy.policyResult = passcodeManager.applyPolicyNames(disallowedStrings);
                        } catch (JSONException e) {
                            LogUtil.debugException(TAG, e);
                        }
	                    break;
	    			case 311:
                        boolean enable = Boolean.valueOf(pwdPolicy.policyValue);
                        if (passcodeManager.isMaxFailedAttemptsSupported(1) != enable) {
                            pwdPolicy.policyResult = passcodeManager.setComplexRule(1, enable);
                        } else {
                            pwdPolicy.policyResult = true;
                        }
                        break;
					default:
						LogUtil.debug(TAG, "Passcode policy is not found: "+pwdPolicy.policyKey);
			    		break;
	    		}	
    		}
    	}
    	
    	// This loop covers every supported row, failed or not, and each case only raises the
    	// quality. With the Android quality constants rising from SOMETHING through NUMERIC,
    	// ALPHABETIC and ALPHANUMERIC to COMPLEX, a NUMERIC start with key 302 present ends at
    	// ALPHABETIC.
    	for (SimplePolicy pwdPolicy : pwdPolicies) {
    		LogUtil.debug(TAG, pwdPolicy.toString());
    		if (pwdPolicy.policySupported) {
    			switch (pwdPolicy.policyKey) {
	    			case 302:
	    				if (qualityValue <= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)
	    					qualityValue = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
		                break;
	    			case 304:
					case 305:
					case 306:
					case 310:
	    				if (qualityValue <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
	    					qualityValue = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		                break;
	    			case 308:
	    				if (qualityValue <= DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
	    					qualityValue = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
		                break;
	    			case 311:
	    				// Key 311 set to false raises the quality to SOMETHING only when no
	    				// quality has been chosen yet (0 is UNSPECIFIED).
	    				if (!Boolean.valueOf(pwdPolicy.policyValue) && qualityValue <= 0)
	    					qualityValue = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
		                break;
					default:
						LogUtil.debug(TAG, "No passcode quality deciding policy "+pwdPolicy.policyKey);
						break;
    			}
    		}
    	}

		// On API level 11 and below, raise the "something" quality to numeric.
		if (KnoxApiLevel.isApiLevelAtMost11() &&
				qualityValue == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
			LogUtil.debug(TAG, "Safe Passcode quality: " + qualityValue);
			qualityValue = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		}

        LogUtil.debug(TAG, "Safe Passcode quality: " + qualityValue);
        // A single setPasswordQuality call carries the combined result of both loaders.
        boolean qualityResult = passcodeManager.setPasswordQuality(qualityValue);
        LogUtil.debug(TAG, "Safe Passcode quality: result  " + qualityResult +
                "Current quality:" + passcodeManager.getPasswordQuality());
    	
    	// Saving the rows keeps each policyResult, which countCompliant later reads to count
    	// failed rows.
    	dbAdapter.insertPolicies("profile", pwdPolicies);
		LogUtil.debug(TAG, "loadSAFEPasscodePolicies-begin");
	}

	/**
	 * On devices where isSafeDevice() holds, the set-password screen opens directly and all three
	 * prompt flags are settled. Elsewhere the prompt flag stays on and the app's reset screen
	 * opens unless a known reset screen is already on top.
	 */
	private void promptResetPasswordUI() {
		LogUtil.debug(TAG, "promptResetPasswordUI begin");
		if (SamsungAgentManager.getInstance().isSafeDevice()) {
			// SAFE devices are not prompted; the password change is enforced directly.
			enforcePasswordChange();

			PrefUtils.setBoolean("PREF_WAIT4RESET_PWD", false);
			//promptResetPassword should be cleaned up as well
			PrefUtils.setBoolean("PREF_PROMPT_RESET_PWD", false);
			// Once you have completed the enforcePwdChange-- you will get only one chance to enforce pwd.
			PrefUtils.setBoolean("PREF_PWD_ENFORCED", true);
		} else {
			// Left true, so each later tryToEnforceUserInputPwd keeps coming back here until
			// another path clears it.
			PrefUtils.setBoolean("PREF_PROMPT_RESET_PWD", true);

			// If no reset password activity is in front, open our
			// reset password activity.
			if(!isResetPasswordActivityRunning()) {
				Context context = IdentityApplication.getInstance().getApplicationContext();
				Intent resetIntent = new Intent(context, ResetPasswordActivity.class);
				resetIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(resetIntent);
			}
		}
		LogUtil.debug(TAG, "promptResetPasswordUI end");
	}
	
	/**
	 * Reset this device to the default password state.
	 */
	@SuppressLint("NewApi")
	private void resetPasswordSettings() {
		// Sets quality to unspecified and every length, count and timeout to 0; a
		// SecurityException stops the sequence at the failing call, and the error is only logged.
		LogUtil.debug(TAG, "resetPasswordSettings-begin");
		try {
			passcodeManager.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			passcodeManager.setMaxFailedAttempts(0);
			passcodeManager.setMaxTimeToLock(0L);
			passcodeManager.setMinLength(0);
			passcodeManager.setPasswordExpirationTimeout(0L);
			passcodeManager.setPasswordHistoryLength(0);
			passcodeManager.setMinLetterCount(0);
			passcodeManager.setMinLowerCaseCount(0);
			passcodeManager.setMinNonLetterCount(0);
			passcodeManager.setMinNumericCount(0);
			passcodeManager.setMinSymbolCount(0);
			passcodeManager.setMinUpperCaseCount(0);
			LogUtil.debug(TAG, "clearPasswordPolicies-success");
		} catch (SecurityException ex) {
			LogUtil.warnWithCause(TAG, "Problems clearing password policy: ", ex);
		}
		LogUtil.debug(TAG, "resetPasswordSettings-end");
	}
	
	/**
	 * Undoes one stored row for supported keys by calling the matching passcode method with fixed
	 * arguments, not the stored value; unsupported rows are skipped.
	 */
	private void setPasswordSettingsSafe(SimplePolicy settings) {
		LogUtil.debug(TAG, "setPasswordSettingsSAFE-begin Object: " + settings.toString());
		
		if (settings.policySupported) {
			switch (settings.policyKey) {
				case 300:
					passcodeManager.setStorageEncryption(true);
					break;
				case 301:
					passcodeManager.setRequireEncryption(false);
					break;
				case 302:
					passcodeManager.isRequireAlphanumericSupported(0);
					break;
				case 303:
					passcodeManager.isMinComplexSupported(0);
					break;
				case 304:
					passcodeManager.isMaxInactivitySupported(0);
					break;
				case 305:
					passcodeManager.isPinAgeSupported(0);
					break;
				case 306:
					passcodeManager.isPinHistorySupported(0);
					break;
				case 307:
					passcodeManager.isPasswordAgeSupported(0);
					break;
				case 308:
					passcodeManager.isEncryptionEnabled();
					break;
				case 309:
					passcodeManager.setCameraDisabled(true);
					break;
				case 310:
                    List<String> disallowedStrings = new ArrayList<String>();
                    disallowedStrings.add("");
                    passcodeManager.applyPolicyNames(disallowedStrings);
					break;
				case 311:
					passcodeManager.setComplexRule(1, true);
					break;
				default:
					LogUtil.debug(TAG, "Passcode policy is not found: " + settings.policyKey);
					break;
			}
		}
		LogUtil.debug(TAG, "setPasswordSettingsSAFE-end");
	}
	
	/**
	 * Expects Payloads, then the passcode payload id, then Result, with NotValid, Pending and
	 * Success objects inside; getJSONObject throws JSONException if any of them is missing.
	 */
	private void updatePendingResults(JSONObject evalResult) throws JSONException {

        JSONObject payload = evalResult.getJSONObject("Payloads").getJSONObject(PasscodePolicyKeys.payloadId);
        JSONObject results = payload.getJSONObject("Result");

	    // The force pin result depends on whether the current passcode is sufficient,
	    // so it is never reported as not valid.
	    if (PrefUtils.getBoolean("PP_FORCEPIN", false)) {
	        // The force pin key is moved out of NotValid into Pending or Success depending on the
	        // current password.
	        JSONObject invalid = results.getJSONObject("NotValid");
	        invalid.remove(PasscodePolicyKeys.forcePinKey);
	    
	        if (!isPasswordSufficient())
	        {
	            JSONObject pending = results.getJSONObject("Pending");
	            pending.put(PasscodePolicyKeys.forcePinKey, new JSONObject());
	        }
	        else
	        {
	            JSONObject success = results.getJSONObject("Success");
	            success.put(PasscodePolicyKeys.forcePinKey, new JSONObject());
	        }
	    }
	
	/*
	 * If the currently active password/pin is NOT sufficient, the successful
	 * alphanumeric and complex character results are moved to pending.
	 */
	    if (!isPasswordSufficient())
	    {
	        // For example, an insufficient password with requireAlphanumeric in Success leaves
	        // that key only in Pending.
	        JSONObject success = results.getJSONObject("Success");
	        JSONObject pending = results.getJSONObject("Pending");
	        if (success.has(PasscodePolicyKeys.requireAlphanumericKey))
	        {
	            pending.put(PasscodePolicyKeys.requireAlphanumericKey, new JSONObject());
	            success.remove(PasscodePolicyKeys.requireAlphanumericKey);

	        }

	        if (success.has(PasscodePolicyKeys.minComplexCharsKey))
	        {
	            pending.put(PasscodePolicyKeys.minComplexCharsKey, new JSONObject());
	            success.remove(PasscodePolicyKeys.minComplexCharsKey);
	        }	    	
	    }

	    // The edited payload is passed to summarizeResult and then the whole result to
	    // computeStatusFromPayloads, so the moves above take effect before both.
	    summarizeResult(payload);
		computeStatusFromPayloads(evalResult);
	}
	


	/**
	 * Removes both the common payload and the type 8 payload.
	 */
	@Override
	public void reset() {
		applyRemovals("com.telravio.mobile.passcode");
		//we also need to delete restrictions from safe container
		applyRemovals("com.telravio.mobile.password.safe");
	}

	/**
	 * Dispatches by payload id; an unknown id is only logged.
	 */
	@SuppressLint("NewApi")
	@Override
	public void applyRemovals(String payloadId) {
		if (StringUtils.equals(payloadId, "com.telravio.mobile.passcode")) {
			resetCommonProfile();
		} else if (StringUtils.equals(payloadId, "com.telravio.mobile.password.safe")) {
			resetSafeProfile();
		} else {
			LogUtil.warn(TAG, "Unknown passcode payload id: " + payloadId);
		}
	}

	/**
	 * Stores the payload only and always reports true; nothing reaches the device until
	 * loadPolicies runs.
	 */
	@Override
	public boolean apply(NSDictionary payload) {
		saveCommonPasscodeProfile(payload);
		return true;
	}

	/**
	 * Table 1 matches the profile type used for the common passcode rows.
	 */
	@Override
	protected int getTableId() {
		return 1;
	}

	@Override
	protected Map<String, Integer> getPolicyIndex(String payloadId) {
		return policyKeyMapByPayload.get(payloadId);
	}

	/**
	 * Completes the password reset with the stored token and user, then
	 * brings the main screen to the front.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public void completeResetPasswordWithToken() {
		// Uses the token and user stored by setResetPasswordToken, with 1 passed as the flags
		// argument. The main screen is opened whether the reset succeeded or not, unless one of
		// the caught exceptions is thrown first.
		try {
			boolean reset = passcodeManager.resetPasswordWithToken(resetTokenUser, resetToken, 1);
			if (!reset) {
				LogUtil.error(TAG, "completeResetPassword Failed");
			}

			Context context = IdentityApplication.getInstance().getApplicationContext();
			Intent intent = new Intent(context, MainDrawerActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} catch (SecurityException | IllegalStateException se) {
			LogUtil.errorWithCause(TAG, "unable to resetPasswordWithToken: ", se);
		}
	}

	/**
	 * Opens the platform screen for setting a password; promptResetPasswordUI and
	 * tryToEnforceUserInputPwd both come through here.
	 */
	public void enforcePasswordChange() {
		LogUtil.debug(TAG, "enforcePwdChange-begin");
		passcodeManager.launchSetPasswordActivity();
		LogUtil.debug(TAG, "enforcePwdChange-end");
	}

	/**
	 * Recomputes both counters from the stored rows. For example, with common rows present, an
	 * insufficient password and two failed supported type 8 rows, the count is 3.
	 */
	@Override
	public void countCompliant() {
		LogUtil.info(TAG, "checkPasswordCompliance-begin");
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		try {
			DBAdapter db = DBAdapter.getInstance();
			HashMap<Integer,String> polices = db.getPolicyValueMap(1);
			// All common rules together add at most one to the count, either for an insufficient
			// active password or for an expired one.
			if(polices.size()>0) {
				mDoesPolicyExist = true;
				DevicePolicyManager mgr = (DevicePolicyManager)IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
				boolean isActivePwdSufficient = mgr.isActivePasswordSufficient();
				boolean isPwdExpired = isPasswordExpired();
				if (!isActivePwdSufficient || isPwdExpired) {
					mNonCompliantPolicyNumber++;
				}
			}
			
			if (SamsungAgentManager.getInstance().isSafeDevice()) {
				DBAdapter dbAdapter = DBAdapter.getInstance();
				List<SimplePolicy> pwdPolicies = dbAdapter.getPolicyList(8);
				
				if (pwdPolicies.size() > 0) {
					mDoesPolicyExist = true;
					for (SimplePolicy pwdPolicy : pwdPolicies) {
						// Each type 8 row that is supported but failed adds one.
						if ((!pwdPolicy.policyResult) && (pwdPolicy.policySupported)) {
							mNonCompliantPolicyNumber++;
						}
					}
				}
			}
		}  catch(SecurityException e) {
				LogUtil.warn(TAG,e.getMessage());
		}
		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}
	
	@Override
	public boolean hasPolicies() {
		return mDoesPolicyExist;
	}
	
	/**
	 * Checks if current active password has expired.
	 * @return true if password expired, false if otherwise. 
	 */
	public boolean isPasswordExpired() {
	    // Expiration comes from the device admin registered as DAReceiver.
	    LogUtil.debug(TAG, "isPasswordExpired-end");
		boolean isExpired = false;
		Context ctx = IdentityApplication.getInstance();
		ComponentName cn = new ComponentName(ctx, DAReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        long passwordExpireTime = dpm.getPasswordExpiration(cn);
        long currentTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "passwordExpiration: " + passwordExpireTime + " currentTime: " + currentTime );
    	// A value of 0 or less means no expiration is set, so the password never counts as
    	// expired.
    	if (passwordExpireTime <= 0) {
   		 	isExpired = false;
    	} else if (currentTime - passwordExpireTime >= 0) {
    		isExpired = true;
    	}
    	LogUtil.debug(TAG, "isPasswordExpired-end isExpired: " + isExpired);
    	return isExpired;
	}

	/**
	 * Checks to see if device's current password is compliant wrt agent's
	 * password policies.
	 */
	public boolean isPasswordSufficient() {
		// Compliance is decided entirely by the passcode object.
		return passcodeManager.checkCompliance();
	}
	
	/**
	 * Returns the count of non-compliant policies from the last countCompliant call, not a count
	 * of compliant ones.
	 */
	@Override
	public int getCompliantCount() {
		return mNonCompliantPolicyNumber;
	}
	
	/**
	 * Reset the password. It is useful for remove password. If remove password
	 * failed, it fallback to notify user to do the manual change.
	 */
	public void resetPassword() {
		// The rules are relaxed before clearPassword, then loadPolicies applies the stored rules
		// again. On success PREF_WAIT4RESET_PWD stays true, so the tryToEnforceUserInputPwd call
		// at the end of loadPolicies goes into promptResetPasswordUI.
		LogUtil.debug(TAG, "resetPassword-begin");
		// Set before the clear is attempted, so any code reading the flag during the attempt sees
		// a reset in progress.
		PrefUtils.setBoolean("PREF_WAIT4RESET_PWD", true);
		// Reset in progress, wait for the activity that actually causes the reset to complete
		try {
			// A SecurityException here is only logged; clearPassword still runs.
			passcodeManager.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			passcodeManager.setMinLength(0);
		} catch (SecurityException ex) {
			LogUtil.warnWithCause(TAG, "error in resetPassword: ", ex);
		}
		boolean succeeded = passcodeManager.clearPassword();
		LogUtil.debug(TAG, "mPasscodeManager.resetPassword(): " + succeeded);
		// Reset the password failed, we fallback to notify user to change
		// password
		// and reload policies. 
		if (!succeeded) {
			LogUtil.debug(TAG, "resetPassword-failed, set the PREF_WAIT4RESET_PWD=false, and set PREF_PROMPT_RESET_PWD=true");
			PrefUtils.setBoolean("PREF_WAIT4RESET_PWD", false);
			PrefUtils.setBoolean("PREF_PROMPT_RESET_PWD", true);
		}
		// Runs on both outcomes and re-applies the stored policies to the device.
		loadPolicies();
		LogUtil.debug(TAG, "resetPassword-end");
	}
	
	/**
	 * Generates and sets a new reset password token for the given user. If the
	 * token is not active yet, the reset password activity is opened, otherwise
	 * the reset is completed right away.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public void setResetPasswordToken(String username) {
		// The token and user are stored before the device call, so both stay in the fields even if
		// that call throws.
		resetToken = generateResetSeed();
		resetTokenUser = username;
		try
		{
			boolean cleared = passcodeManager.setResetToken(resetToken);
			if (cleared) {
				// A token that is not yet active opens the reset screen with the extra request set
				// to true; an active one completes the reset at once. If setResetToken returns
				// false, nothing more happens.
				if (!passcodeManager.isResetTokenActive()) {
					Context context = IdentityApplication.getInstance().getApplicationContext();
					Intent resetIntent = new Intent(context, ResetPasswordActivity.class);
					resetIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					resetIntent.putExtra("request", true);
					context.startActivity(resetIntent);
				} else {
					completeResetPasswordWithToken();
				}
			}
		}
		catch (SecurityException se)
		{
			LogUtil.errorWithCause(TAG, "unable to setResetPasswordToken: ", se);
		}
	}
	
	/**
	 * Locks the device now if the input is 0, else sets the maximum time to lock.
	 * @param mins lock timeout in minutes, turned into milliseconds for the device policy
	 */
	public void setDeviceLock(int mins) {
		// 0 locks the device now; any other value, including a negative one, is passed to the lock
		// timeout after conversion.
		LogUtil.debug(TAG, "setDeviceLock-begin time: " + mins);
        // lockNow may throw a NullPointerException on some platforms.
		if (mins == 0) {
			try {
				passcodeManager.lockDevice();
			} catch (NullPointerException e) {
				MdmSettings.getInstance(IdentityApplication.getInstance());
				DeviceInfo di = ComponentHolder.getComponent().getDeviceInfo();
				// Model and build are added to the log so the failing platform can be identified.
				String productInfo = "Product:" + di.getModelAndProduct() + ", OSBuild:" + di.getBuildDisplay();

				LogUtil.errorWithCause(TAG, "Null pointer exception happens when calling lockNow(). " + productInfo, e);
			}
		} else {
			// The multiplication is done in long, so large inputs do not overflow. For example, 5
			// gives 300000.
			passcodeManager.setMaxTimeToLock(mins * 1000L * 60);
		}
		LogUtil.debug(TAG, "setDeviceLock-end");
	}

	/*
	 * Try to to enforce user change pwd if user force set a deactive pwd 
	 */
	public void tryToEnforceUserInputPwd() {
		// The pending prompt flags are checked first. Otherwise, once per enforcement cycle (until
		// PREF_PWD_ENFORCED is cleared), a non-compliant password opens the set-password screen.
		LogUtil.debug(TAG, "tryToEnforceUserInputPwd-->Begin");
		boolean wait4PromptResetPwd = PrefUtils.getBoolean("PREF_WAIT4RESET_PWD", false);
		boolean promptResetPassword = PrefUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);
		boolean enforcePwdCanceled = PrefUtils.getBoolean("PREF_PWD_ENFORCED", false);
        LogUtil.debug(TAG, "wait4PromptResetPwd=" + wait4PromptResetPwd);
        LogUtil.debug(TAG, "promptResetPassword=" + promptResetPassword);        
        LogUtil.debug(TAG, "enforcePwdCanceled=" + enforcePwdCanceled);
        if (wait4PromptResetPwd || promptResetPassword) {
        	promptResetPasswordUI();
        } else if (!enforcePwdCanceled) {
            boolean isPasswordSufficient = passcodeManager.checkCompliance();
            LogUtil.debug(TAG, "isPasswordSufficient=" + isPasswordSufficient);
            if(!isPasswordSufficient) {
            	enforcePasswordChange();
            }
            // Set even when the password was sufficient, so the compliance check is not repeated
            // on later loads.
            PrefUtils.setBoolean("PREF_PWD_ENFORCED", true);
        }
        LogUtil.debug(TAG, "tryToEnforceUserInputPwd-->End");
	}
	
	/**
	 * Used when force pin is off. It only continues a prompt already under way and never starts a
	 * compliance check.
	 */
	public void tryToEnforceUserInputPwdWhenPwdRemoved() {
		LogUtil.debug(TAG, "tryToEnforceUserInputPwdWhenPwdRemoved-->Begin");
		boolean wait4PromptResetPwd = PrefUtils.getBoolean("PREF_WAIT4RESET_PWD", false);
		boolean promptResetPassword = PrefUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);
		
        LogUtil.debug(TAG, "wait4PromptResetPwd=" + wait4PromptResetPwd);
        LogUtil.debug(TAG, "promptResetPassword=" + promptResetPassword);
        
        //Even if no new pwd policies come, we need to prompt current pwd reset 
        //since prompt reset pwd dialog already displayed
        if (wait4PromptResetPwd || promptResetPassword) {
        	promptResetPasswordUI();
        }
        LogUtil.debug(TAG, "tryToEnforceUserInputPwdWhenPwdRemoved-->End");
	}

	/**
	 * Evaluate Passcode policies. 
	 * - pending results have to be reevaluated, because it may be checking to see
	 *	 if the current passcode/pin meets requirements.
	 */
	@Override
	public JSONObject evaluatePolicy(NSObject request, String payloadId) throws JSONException {

		// Pending results are adjusted only in work profile mode or below Android 10; otherwise
		// the base evaluation is returned as it is.
		JSONObject evalResult = evaluate(request, payloadId);
		// The check may throw a NullPointerException from isAdminActive
		try {
			if (AfwUtils.isAfwMode(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				updatePendingResults(evalResult);
			}
		} catch (NullPointerException npe) {
			LogUtil.info(TAG, "isAdminActive threw " + npe.getMessage());
		}
		return evalResult;
	}

	/**
	 * Common rules come first so the shared quality starts from them; the type 8 loader can only
	 * raise it, and enforcement runs last against the combined rules.
	 */
	@Override
	public void loadPolicies() {
		LogUtil.debug(TAG, "loadPasswordPolicies-BEGIN");
		// The default true means that before any payload has set or cleared the flag, the common
		// rows are still loaded.
		boolean forcePin =  PrefUtils.getBoolean("PP_FORCEPIN", true);
		LogUtil.debug(TAG, "forcePin is" + forcePin);
		// Starts at UNSPECIFIED and is only raised along the way; loadCommonPasswordPolicies
		// leaves it unchanged when there are no common rows.
		MutableInt quality = new MutableInt(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		
		if (forcePin) {
			//if Force pin turned on, we should load match pwd settings
			loadCommonPasswordPolicies(quality);
		} else {
			//force pin turned off
			tryToEnforceUserInputPwdWhenPwdRemoved();	
		}
		
		if (SamsungAgentManager.getInstance().isSafeDevice()) {
			loadSafePasscodePolicies(quality);			
		}
		// Runs on both branches, after all rules have been written.
		this.tryToEnforceUserInputPwd();
		LogUtil.debug(TAG,"loadPasswordPolicies-End");
	}
}
