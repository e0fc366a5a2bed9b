package com.telravio.directcontrol.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;

import q7.p_2;
import q7.w_2;

/**
 * A single operation retrieved from server
 */
@p_2(ignoreUnknown = true)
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

	@w_2("ActionName")
	public String getActionName() {
		return mActionName;
	}
	@w_2("ActionName")
	public void setActionName(String _action) {
		this.mActionName = _action;
	}

	private String mActionName;

	@w_2("ClassName")
	public String getClassName() {
		return mClassName;
	}
	@w_2("ClassName")
	public void setClassName(String _className) {
		this.mClassName = _className;
	}

	private String mClassName;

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

	@w_2("WifiOnly")
	public boolean getWifiOnly() {
		return mWifiOnly;
	}

	@w_2("WifiOnly")
	public void setWifiOnly(boolean _wifiOnly) {
		this.mWifiOnly = _wifiOnly;
	}

	@w_2("Password")
	public String getPassword() {
		return mPassword;
	}

	@w_2("Password")
	public void setPassword(String password) {
		this.mPassword = password;
	}

	@w_2("Data")
	public String getKnoxData() {
		return mKnoxData;
	}
	@w_2("Data")
	public void setKnoxData(String knoxData) {
		this.mKnoxData = knoxData;
	}

	@w_2("Phones")
	public List<String> getPhones() {
		return mPhones;
	}

	@w_2("Phones")
	public void setPhones(List<String> phones) {
		this.mPhones = phones;
	}

	@w_2("InstallType")
	public int getInstallType() {
		return mInstallType;
	}
	@w_2("InstallType")
	public void setInstallType(int _installType) {
		this.mInstallType = _installType;
	}

	@w_2("APKFilePath")
	public String getApkFilePath() {
		return mApkFilePath;
	}

	@w_2("APKFilePath")
	public void setApkFilePath(String apkFilePath) {
		this.mApkFilePath = apkFilePath;
	}

	@w_2("InstallOnSDCard")
	public boolean getInstallOnSdcard() {
		return mInstallOnSdcard;
	}

	@w_2("InstallOnSDCard")
	public void setInstallOnSdcard(boolean _installOnSdcard) {
		this.mInstallOnSdcard = _installOnSdcard;
	}

	@w_2("FileName")
	public String getFileName() {
		return mFileName;
	}

	@w_2("FileName")
	public void setFileName(String _fileName) {
		this.mFileName = _fileName;
	}

	@w_2("PackagePath")
	public String getPackagePath() {
		return mPackagePath;
	}
	@w_2("PackagePath")
	public void setPackagePath(String _url) {
		this.mPackagePath = _url;
	}

	@w_2("PackageName")
	public String getPackageName() {
		return mPackageName;
	}

	@w_2("PackageName")
	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	@w_2("LicenseLevelChangeType")
	public String getLicenseChangeType() {
		return mLicenseLevelChangeType;
	}

	@w_2("LicenseLevelChangeType")
	public void setLicenseChangeType(String _type) {
		this.mLicenseLevelChangeType = _type;
	}
	@w_2("Key")
	public String getKey() {
		return mKey;
	}

	@w_2("Key")
	public void setKey(String key) {
		this.mKey = key;
	}
	@w_2("KeepDataAndCache")
	public boolean getKeepDataAndCache() {
		return mKeepDataAndCache;
	}

	@w_2("KeepDataAndCache")
	public void setKeepDataAndCache(boolean _keepDataAndCache) {
		this.mKeepDataAndCache = _keepDataAndCache;
	}

	@w_2("EnforcementEnabled")
	public boolean getEnforcementEnabled() {
		return mEnforcementEnabled;
	}

	@w_2("EnforcementEnabled")
	public void setEnforcementEnabled(boolean _isEnforcementEnabled) {
		this.mEnforcementEnabled = _isEnforcementEnabled;
	}
	@w_2("MailPayload")
	public String getMailPayload() {
		return mMailPayload;
	}

	@w_2("AppInfo")
	public Map<String, Object> getAppInfo() {
		return mAppInfo;
	}

	@w_2("AppInfo")
	public void setAppInfo(Map<String, Object> appInfo) {
		this.mAppInfo = appInfo;
	}

	@w_2("Message")
	public String getMessage() {
		return mMessage;
	}

	@w_2("Message")
	public void setMessage(String message) {
		this.mMessage = message;
	}
	@w_2("Reason")
	public String getReason() {
		return mReason;
	}

	@w_2("Reason")
	public void setReason(String _reason) {
		this.mReason = _reason;
	}

	@w_2("UDID")
	public String getUdid() {
		return mUdid;
	}

	@w_2("UDID")
	public void setUdid(String _udid) {
		this.mUdid = _udid;
	}

	@w_2("MailPayload")
	public void setMailPayload(Object _mailPayload) {
		mMailPayload = "";

		if (_mailPayload instanceof LinkedHashMap) {
			try {
				JSONObject jsonObject = new JSONObject(_mailPayload.toString());

				mMailPayload = jsonObject.toString();
			} catch (JSONException e) {
				LogUtil.error(TAG, "setMailPayload " + e);
			}
		}
	}

}
