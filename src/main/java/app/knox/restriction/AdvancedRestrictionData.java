/*
 * Reads the profile values for this policy into three fields: a boolean from key 5901, plus a JSON
 * object under key 5902 that carries a CC mode flag and a maximum failed-attempts count. Parsing
 * happens once, in the constructor. The applied state is not stored on the object; it lives in a
 * changed flag held by KnoxProviderUtils. updateCcModeSupport writes a support flag back to the
 * profile row keyed 5902.
 */
package app.knox.restriction;

import android.content.ContentValues;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class AdvancedRestrictionData extends BaseConfig {
    private boolean mODETrustedBootVerification;
    private boolean mCCMode;
    private int mCCModeMaximumAttemptsBeforeWipe;

    public AdvancedRestrictionData(Map<Integer, String> profileData) {
        LogUtil.debug("KnoxAdavanceRestrictionPolicy", "KnoxAdavanceRestrictionPolicy");

        if (profileData.containsKey(5901)) {
            // Boolean.valueOf(String) yields true only for "true" in any letter case, so any other
            // text leaves this false.
            mODETrustedBootVerification = Boolean.valueOf(profileData.get(5901));
            LogUtil.debug("KnoxAdavanceRestrictionPolicy", "mODETrustedBootVerification=" + mODETrustedBootVerification);
        }

        if (profileData.containsKey(5902)) {
            String pkccm = profileData.get(5902);
            try {
                JSONObject json = new JSONObject(pkccm);
                if (json.has("CCModeEnable")) {
                    mCCMode = json.getBoolean("CCModeEnable");
                }
                // The default of 10 is set only after the JSON parses and CCModeEnable is read; if
                // the JSON fails to parse, or getBoolean throws, the count stays 0. For example,
                // {"CCModeEnable":true} gives mCCMode true and 10 attempts.
                mCCModeMaximumAttemptsBeforeWipe = 10;
                if (json.has("CCModeMaximumAttemptsBeforeWipe")) {
                    mCCModeMaximumAttemptsBeforeWipe = json.getInt("CCModeMaximumAttemptsBeforeWipe");
                }
            } catch (JSONException e) {
                // On a JSONException the fields keep whatever was assigned before the throw.
                LogUtil.debugException("KnoxAdavanceRestrictionPolicy", e);
            }
            LogUtil.debug("KnoxAdavanceRestrictionPolicy", "mCCMode=" + mCCMode);
        }
    }

    @Override
    public boolean isApplied() {
        // This and setApplied share one changed flag in opposite senses: setApplied(true)
        // makes this return true.
        return !KnoxProviderUtils.isGarlaRoPolicyChanged();
    }

    @Override
    public void setApplied(boolean deviceSet) {
        KnoxProviderUtils.setGarlaRoPolicyChanged(!deviceSet);
    }

    public boolean isCcModeEnabled() {
        return mCCMode;
    }

    public int getCcModeMaxAttemptsBeforeWipe() {
        return mCCModeMaximumAttemptsBeforeWipe;
    }

    public boolean isOdeTrustedBootVerificationEnabled() {
        return mODETrustedBootVerification;
    }

    /**
     * Sets the policysupport column on every profile row whose policykey matches "5902", and logs
     * the number of rows changed.
     */
    public void updateCcModeSupport(boolean supported) {
        ContentValues associateUri = new ContentValues();
        associateUri.put("policysupport", supported);
        int rows = KnoxProviderUtils.updateProfile(associateUri, "policykey=?",
                new String[]{String.valueOf(5902)});
        LogUtil.debug("KnoxAdavanceRestrictionPolicy", "updateCCModeSupport: "+supported+ " row "+rows);
    }
}
