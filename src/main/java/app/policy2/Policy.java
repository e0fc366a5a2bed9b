/*
 * Represents one policy setting identified by profile id, payload id and key, with its value and
 * apply result kept together in one JSON object that is saved as the "policy_status" column.
 * setValue and setResult mark the object modified, which PolicyCollection.saveChanges uses to
 * decide what to write or delete. mergeFrom compares this local copy with a server copy and marks
 * it changed or deleted.
 */
package app.policy2;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DbUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

public class Policy {
/**
 * Stored by name under the "Result" JSON key and read back with valueOf.
 */
public enum  PolicyResult{
    Applied,            //应用成功
    PartiallyApplied,   //部分应用
    NotApplied,         //未应用，可能是改变了Json或新创建一个Policy
    Pending,            //等待应用
    Failed,             //应用失败
    Deleted ,            //待删除
    NotSupport
}
    String profileId;
    String payloadId;
    String policyKey;
    JSONObject json;
    /**
     * Set by setValue and setResult and never cleared in this class; objects built from a Cursor
     * start false.
     */
    boolean modified = false;

    /**
     * The new policy ends up modified, so a later save writes it.
     */
    public Policy(String profileId, String payloadId, String policyKey, Object value) {
        this(profileId, payloadId, policyKey);
        setValue(value);
        setResult(PolicyResult.NotApplied);
    }
    /**
     * Joins the three parts with hyphens, e.g. ("p1", "pl", "js") gives "p1-pl-js"; this is the
     * map key in PolicyCollection and the "policy_uuid" column.
     */
    public static String buildUuid(String profileId, String payloadId, String policyKey) {
        return profileId + "-" + payloadId + "-" + policyKey;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public String getPayloadId() {
        return payloadId;
    }

    /**
     * 策略转换为ContentValues
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("policy_uuid", getUuid());
        contentValues.put("profile_id", this.getProfileId());
        contentValues.put("payLoad_id", this.getPayloadId());
        contentValues.put("policy_key", this.getPolicyKey());
        // The whole JSON, value and result together, goes into one column.
        contentValues.put("policy_status", this.getJson().toString());
        return contentValues;
    }

    public String getProfileId() {
        return profileId;
    }


    /**
     * A missing or unknown "Result" makes valueOf throw; the error is logged and null is returned.
     */
    public PolicyResult getResult() {
        PolicyResult result = null;
        try {
            result = PolicyResult.valueOf(json.optString("Result"));
        } catch (IllegalArgumentException e) {
            LogUtil.error("Policy", "Failed to getResult: " + e);
        }
        return result;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getUuid() {
        return buildUuid(profileId, payloadId, policyKey);
    }

    public Object getValue() {
        return json.opt("Value");
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * result must not be null, since its name is taken before the put.
     */
    public void setResult(PolicyResult result) {
        try {
            json.put("Result", result.name());
            modified = true;
        } catch (JSONException e) {
            LogUtil.error("Policy", "Failed to set result " + e);
        }
    }

    /**
     * Marks the policy modified even when the new value equals the old one.
     */
    public void setValue(Object value) {
        try {
            json.put("Value", value);
            modified = true;
        } catch (JSONException e) {
            LogUtil.error("Policy", "Failed to set value " + e);
        }
    }

    /**
     * Null server copy means the server dropped it, so it is marked Deleted; if either value is
     * null nothing changes; otherwise values are compared as strings ignoring case, e.g. "true" vs
     * "TRUE" keeps the local copy, "1" vs "0" takes the server value and resets the result to
     * NotApplied.
     */
    public void mergeFrom(Policy serverPolicy) {
        if (serverPolicy == null) {
            // Delete it locally.
            setResult(PolicyResult.Deleted);
        } else {
            Object localValue = getValue();
            Object serverValue = serverPolicy.getValue();
            if (localValue == null || serverValue == null) {
                // Skip any two empty value.
            } else {
                if (!StringUtils.equalsIgnoreCase(localValue.toString(), serverValue.toString()))  {
                    setValue(serverValue);
                    setResult(PolicyResult.NotApplied);
                }
            }
        }
    }

    public Policy(String profileId, String payloadId, String policyKey) {
        this(profileId, payloadId, policyKey, new JSONObject());
    }

    /**
     * The JSON object is kept as given, so later changes to it by the caller show up here.
     */
    public Policy(String profileId, String payloadId, String policyKey, JSONObject json) {
        this.profileId = profileId;
        this.payloadId = payloadId;
        this.policyKey = policyKey;
        this.json = json;
    }

    /**
     * Rebuilds a policy from a row; "policy_status" must hold valid JSON or this throws, and the
     * policy starts unmodified.
     */
    public Policy(Cursor cursor) throws JSONException {
        this.profileId = cursor.getString(DbUtils.getColumnIndex(cursor, "profile_id"));
        this.payloadId = cursor.getString(DbUtils.getColumnIndex(cursor, "payLoad_id"));
        this.policyKey = cursor.getString(DbUtils.getColumnIndex(cursor, "policy_key"));
        String json = cursor.getString(DbUtils.getColumnIndex(cursor, "policy_status"));
        this.json = new JSONObject(json);
    }
}
