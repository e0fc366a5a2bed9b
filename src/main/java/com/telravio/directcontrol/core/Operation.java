/*
 * Describes one command from the server as a bean that Jackson binds. Each annotated getter/setter
 * pair ties a JSON key such as "ActionName" or "UDID" to a private field, and the class annotation
 * makes Jackson skip unknown keys. Pairs without an annotation fall back to Jackson's default
 * names, taken from the method names. The only logic is in setMailPayload, which turns an
 * object-valued payload into JSON text.
 */
package com.telravio.directcontrol.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A single operation retrieved from server
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operation{
	private static final String TAG = "Operation";

	private String mFileName;
	private String mPackagePath;
	private List<String> mPhones;
	private String mMessage;
	private String mReason;
	private String mUdid;
	private String mApkFilePath;
	private Map<String, Object> mAppInfo;
	private boolean mEnforcementEnabled;

	private String mMailPayload;

	@JsonProperty("ActionName")
	public String getActionName() {
		return mActionName;
	}
	@JsonProperty("ActionName")
	public void setActionName(String _action) {
		this.mActionName = _action;
	}

	private String mActionName;

	@JsonProperty("ClassName")
	public String getClassName() {
		return mClassName;
	}
	@JsonProperty("ClassName")
	public void setClassName(String _className) {
		this.mClassName = _className;
	}

	private String mClassName;

	/**
	 * This pair has no annotation, so Jackson binds it to the key "cmdUid", derived from the
	 * method names. The identifier, queries, content and operation pairs below work the same way.
	 */
	public String getCmdUid() {
		return mCmdUid;
	}
	public void setCmdUid(String _uid) {
		this.mCmdUid = _uid;
	}

	private String mCmdUid;

	public String getIdentifier() {
		return mIdentifier;
	}
	public void setIdentifier(String _identifier) {
		this.mIdentifier = _identifier;
	}

	private String mIdentifier;

	private String mKey;
	private String mLicenseLevelChangeType;
	private String mPackageName;
	private String mPassword;
	private String mKnoxData;
	/**
	 * Primitive fields keep their Java defaults, 0 and false, when the JSON leaves out their keys.
	 */
	private int mInstallType;
	private String mOperation;
	private String mQueries;
	private Object mContent;

	private boolean mInstallOnSdcard;
	private boolean mWifiOnly;
	private boolean mKeepDataAndCache;

	public String getQueries() {
		return mQueries;
	}
	public void setQueries(String _queries) {
		this.mQueries = _queries;
	}

	/**
	 * Holds whatever Jackson builds for the value, such as a map, list, string or number, so
	 * readers must check its type.
	 */
	public Object getContent() {
		return mContent;
	}
	public void setContent(Object _content) {
		this.mContent = _content;
	}

	public String getOperation() {
		return mOperation;
	}
	public void setOperation(String _op) {
		this.mOperation = _op;
	}

	@JsonProperty("WifiOnly")
	public boolean getWifiOnly() {
		return mWifiOnly;
	}

	@JsonProperty("WifiOnly")
	public void setWifiOnly(boolean _wifiOnly) {
		this.mWifiOnly = _wifiOnly;
	}

	@JsonProperty("Password")
	public String getPassword() {
		return mPassword;
	}

	@JsonProperty("Password")
	public void setPassword(String password) {
		this.mPassword = password;
	}

	/**
	 * The JSON key "Data" is stored in mKnoxData.
	 */
	@JsonProperty("Data")
	public String getKnoxData() {
		return mKnoxData;
	}
	@JsonProperty("Data")
	public void setKnoxData(String knoxData) {
		this.mKnoxData = knoxData;
	}

	@JsonProperty("Phones")
	public List<String> getPhones() {
		return mPhones;
	}

	@JsonProperty("Phones")
	public void setPhones(List<String> phones) {
		this.mPhones = phones;
	}

	@JsonProperty("InstallType")
	public int getInstallType() {
		return mInstallType;
	}
	@JsonProperty("InstallType")
	public void setInstallType(int _installType) {
		this.mInstallType = _installType;
	}

	@JsonProperty("APKFilePath")
	public String getApkFilePath() {
		return mApkFilePath;
	}

	@JsonProperty("APKFilePath")
	public void setApkFilePath(String apkFilePath) {
		this.mApkFilePath = apkFilePath;
	}

	@JsonProperty("InstallOnSDCard")
	public boolean getInstallOnSdcard() {
		return mInstallOnSdcard;
	}

	@JsonProperty("InstallOnSDCard")
	public void setInstallOnSdcard(boolean _installOnSdcard) {
		this.mInstallOnSdcard = _installOnSdcard;
	}

	@JsonProperty("FileName")
	public String getFileName() {
		return mFileName;
	}

	@JsonProperty("FileName")
	public void setFileName(String _fileName) {
		this.mFileName = _fileName;
	}

	@JsonProperty("PackagePath")
	public String getPackagePath() {
		return mPackagePath;
	}
	@JsonProperty("PackagePath")
	public void setPackagePath(String _url) {
		this.mPackagePath = _url;
	}

	@JsonProperty("PackageName")
	public String getPackageName() {
		return mPackageName;
	}

	@JsonProperty("PackageName")
	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	@JsonProperty("LicenseLevelChangeType")
	public String getLicenseChangeType() {
		return mLicenseLevelChangeType;
	}

	@JsonProperty("LicenseLevelChangeType")
	public void setLicenseChangeType(String _type) {
		this.mLicenseLevelChangeType = _type;
	}
	@JsonProperty("Key")
	public String getKey() {
		return mKey;
	}

	@JsonProperty("Key")
	public void setKey(String key) {
		this.mKey = key;
	}
	@JsonProperty("KeepDataAndCache")
	public boolean getKeepDataAndCache() {
		return mKeepDataAndCache;
	}

	@JsonProperty("KeepDataAndCache")
	public void setKeepDataAndCache(boolean _keepDataAndCache) {
		this.mKeepDataAndCache = _keepDataAndCache;
	}

	@JsonProperty("EnforcementEnabled")
	public boolean getEnforcementEnabled() {
		return mEnforcementEnabled;
	}

	@JsonProperty("EnforcementEnabled")
	public void setEnforcementEnabled(boolean _isEnforcementEnabled) {
		this.mEnforcementEnabled = _isEnforcementEnabled;
	}
	/**
	 * Returns null if no payload was bound. Returns an empty string if the payload was not a JSON
	 * object or could not be converted. Otherwise it returns compact JSON text.
	 */
	@JsonProperty("MailPayload")
	public String getMailPayload() {
		return mMailPayload;
	}

	@JsonProperty("AppInfo")
	public Map<String, Object> getAppInfo() {
		return mAppInfo;
	}

	@JsonProperty("AppInfo")
	public void setAppInfo(Map<String, Object> appInfo) {
		this.mAppInfo = appInfo;
	}

	@JsonProperty("Message")
	public String getMessage() {
		return mMessage;
	}

	@JsonProperty("Message")
	public void setMessage(String message) {
		this.mMessage = message;
	}
	@JsonProperty("Reason")
	public String getReason() {
		return mReason;
	}

	@JsonProperty("Reason")
	public void setReason(String _reason) {
		this.mReason = _reason;
	}

	@JsonProperty("UDID")
	public String getUdid() {
		return mUdid;
	}

	@JsonProperty("UDID")
	public void setUdid(String _udid) {
		this.mUdid = _udid;
	}

	/**
	 * Takes Object because Jackson binds a JSON object given to an Object parameter as a
	 * LinkedHashMap, which is then written out again with org.json. For example, the payload
	 * {"To":"a"} becomes the string {"To":"a"}, while a string or array payload leaves the field
	 * empty.
	 */
	@JsonProperty("MailPayload")
	public void setMailPayload(Object _mailPayload) {
		// Cleared first, so a payload that is not a map, or that fails to convert, never leaves an
		// earlier value behind.
		mMailPayload = "";

		if (_mailPayload instanceof LinkedHashMap) {
			try {
				JSONObject jsonObject = new JSONObject((Map<?, ?>) _mailPayload);

				mMailPayload = jsonObject.toString();
			} catch (Exception e) {
				// Conversion errors are only logged, and the field stays empty.
				LogUtil.error(TAG, "setMailPayload " + e);
			}
		}
	}

}
