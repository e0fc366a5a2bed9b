/*
 * Holds one keyed policy row as plain public fields: numeric key, category, string value, apply
 * result and support flag. toContentValues writes them under the column names the "profile" table
 * uses, and toString prints them for logging.
 */
package app.util;

import android.content.ContentValues;

import app.log.LogUtil;

public final class SimplePolicy {
    public int policyKey;
    public int policyCategory;

    public String policyValue;
    public boolean policyResult;
    public boolean policySupported;

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("policykey", this.policyKey);
        // The category is written to "profiletype", the column KnoxBrowserManager fills with 5.
        contentValues.put("profiletype", this.policyCategory);
        contentValues.put("policyvalue", this.policyValue);
        contentValues.put("policyresult", this.policyResult);
        contentValues.put("policysupport", this.policySupported);
        return contentValues;
    }

    @Override
    public String toString() {
        // Labels differ from the field names, e.g. the key prints as "mPolicyName".
        StringBuilder sb = new StringBuilder();
        sb.append("mPolicyName: " + this.policyKey);

        sb.append(" mPolicyValue: " + this.policyValue);
        sb.append(" mPolicySetResult: " + this.policyResult);
        sb.append(" mPolicyCategory: " + this.policyCategory);
        sb.append(" mPolicySupported:" + this.policySupported);

        return sb.toString();
    }

    /**
     * Fields keep Java defaults: 0, null and false.
     */
    public SimplePolicy() {

    }

    public SimplePolicy(int policyKey, int policyCategory, String policyValue, boolean policyResult, boolean policySupported) {
        LogUtil.debug("SimplyPolicyObject", "SimplePolicyObject-begin");

        this.policyKey = policyKey;
        this.policyValue = policyValue;
        this.policyResult = policyResult;
        this.policyCategory = policyCategory;
        this.policySupported = policySupported;

        LogUtil.debug("SimplyPolicyObject", "SimplePolicyObject-end");
    }
}
