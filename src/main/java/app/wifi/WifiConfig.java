/*
 * Holds one Wi-Fi network's settings, built either from a profile dictionary whose payloads carry
 * the network, a root certificate and a PKCS#12 user certificate, or from a stored database row.
 * The dictionary path walks the payloads in order, so the network payload must come before the
 * certificate payloads: the certificate names are built from ssid, and the network payload resets
 * clientCertPassword. securityType is a bit mask filled while parsing. isValid checks it,
 * toContentValues writes the fields out with secrets encrypted, the cursor constructor reads them
 * back with decryption, and buildReusableWifiInfo turns them into a WifiAdminConfig.
 */
package app.wifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.util.FileUtility;

import app.log.LogUtil;
import app.cipher.CipherController;
import app.database.DbUtils;
import app.policy6.MdmSettings;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.util.encoders.Base64;

import app.policy6.ProfileInfo;

import app.knox.aidl.WifiAdminConfig;

public class WifiConfig {

	public String clientCertPath = "";
	public String clientCertPassword;
	public String rootCertPath;
	public int eapType;
	/**
	 * Bit mask, not a single value: 2 for None, 4 for WEP, 8 for WPA, plus one bit per accepted
	 * EAP method (0x10, 0x40, 0x80, 0x100, 0x200, 0x400). Bits are OR-ed in, so one network can
	 * carry several at once.
	 */
	public int securityType;
	/**
	 * The payload path sets this to -1 and the cursor constructor sets it from the row's id
	 * column. Within this class it is only printed by toString.
	 */
	private int recordId;
	public String password = "";
	private String username = "";
	private boolean hidden;
	private String outerIdentity = "";
	/**
	 * The payload path sets this to 1 when a non-empty EAPPassword is read. Otherwise it stays 0
	 * unless loaded from a row.
	 */
	private int passwordConfigured;
	private String innerAuthentication = "";
	public String ssid;
	private ProfileInfo profileInfo;
	public String networkIp;
	public String networkSubnetMask;
	public String networkGateway;
	public String networkPrimaryDns;
	public String networkSecondaryDns;
	/**
	 * The payload path never sets this, so it stays 0 there. The cursor constructor reads it from
	 * the row, and matches compares it.
	 */
	public int errorOccurredInConfig;
	public String wepKey1;
	public String wepKey2;
	public String wepKey3;
	public String wepKey4;
	/**
	 * Taken from NetworkWEPKeyId. When that key is absent it defaults to 1, and the profile's
	 * Password becomes wepKey1.
	 */
	public int networkWepKeyId;
	public boolean autoJoin;
	public boolean enabled;
	/**
	 * applyWifiPayload sets 0 for the managed wifi payload type and 1 for the safe wifi payload
	 * type.
	 */
	public int target;
	// cert payloads
	public byte[] rootCertData;
	/**
	 * Decoded PKCS#12 bytes. When this is null, getUserCertData loads the bytes from
	 * userCertFileName and caches them here.
	 */
	public byte[] userCertData;
	public String userCertInstallName;
	public String rootCertInstallName;
	/**
	 * The install name plus .cer, with path separators stripped so the result stays a single file
	 * name.
	 */
	public String rootCertFileName;
	public String userCertFileName;
	private ProxyConfig proxyConfig;

	public WifiConfig() {
	}
	
	/**
	 * Null-tolerant comparison of the five static IP fields: two nulls count as equal, as
	 * StringUtils.equals treats them.
	 */
	private boolean sameNetworkConfig(WifiConfig another) {
		return StringUtils.equals(this.networkIp, another.networkIp)
				&& StringUtils.equals(this.networkSubnetMask, another.networkSubnetMask)
				&& StringUtils.equals(this.networkGateway, another.networkGateway)
				&& StringUtils.equals(this.networkPrimaryDns, another.networkPrimaryDns)
				&& StringUtils.equals(this.networkSecondaryDns, another.networkSecondaryDns);
	}
	
	/**
	 * Maps the proxy type text to the code handed to WifiAdminConfig: Manual gives 1, Auto gives
	 * 2, and anything else gives 0. Matching is case-sensitive, so manual gives 0. type must be
	 * non-null, because switching on a null String throws.
	 */
	private int parseProxyType(String type) {
		// ProxyType Proxy type. Can be Manual, Auto, or None.
		int value;
		switch (type) {
		case "Manual":
			value = 1;
			break;
		case "Auto":
			value = 2;
			break;
		default:
			value = 0;
		}
		return value;
	}

	/**
	 * Falls back to the tenant name from MdmSettings when the password field is empty. This lets
	 * the PSK and PEAP/TTLS checks pass without a parsed password; for example, password ""
	 * returns the tenant name.
	 */
	private String getEffectivePassword() {
		return TextUtils.isEmpty(password) 
				? MdmSettings.getInstance(IdentityApplication.getInstance().getApplicationContext()).tenantName
				: password;
	}
	
	/**
	 * Fills the network fields from one wifi payload. SSID_STR and EncryptionType are cast without
	 * null checks, so both must be present, and a missing or unknown type throws
	 * IllegalArgumentException. securityType is OR-ed: EncryptionType WPA with AcceptEAPTypes [25]
	 * gives 8 | 0x10 = 0x18.
	 */
	private void applyWifiPayload(ProfileInfo info, NSDictionary wifiProfile) {
		recordId = -1;
		ssid = ((NSString) wifiProfile.objectForKey("SSID_STR")).toString();
		String securityString = ((NSString) wifiProfile.objectForKey("EncryptionType")).toString();
		// Read before the switch because the WEP branch copies it into wepKey1 when no key id is
		// given.
		if (wifiProfile.objectForKey("Password") != null) {
			password = wifiProfile.objectForKey("Password").toString();
		}

		switch (securityString) {
		case "None":
			securityType |= 2;
			break;
		case "WEP":
			securityType |= 4;
			if (wifiProfile.objectForKey("WEPKey1") != null) {
				wepKey1 = ((NSString) wifiProfile.objectForKey("WEPKey1")).toString();
			}
			if (wifiProfile.objectForKey("WEPKey2") != null) {
				wepKey2 = ((NSString) wifiProfile.objectForKey("WEPKey2")).toString();
			}
			if (wifiProfile.objectForKey("WEPKey3") != null) {
				wepKey3 = ((NSString) wifiProfile.objectForKey("WEPKey3")).toString();
			}
			if (wifiProfile.objectForKey("WEPKey4") != null) {
				wepKey4 = ((NSString) wifiProfile.objectForKey("WEPKey4")).toString();
			}
			if (wifiProfile.objectForKey("NetworkWEPKeyId") != null) {
				// The id is stored as text and parsed, so a non-numeric value throws
				// NumberFormatException.
				networkWepKeyId = Integer.valueOf(((NSString) wifiProfile.objectForKey("NetworkWEPKeyId")).toString());
			} else {
				networkWepKeyId = 1;
				wepKey1 = password;
			}
			break;
		case "WPA":
			securityType |= 8;
			break;
		default:
			// Unmatched encryption text adds no bit here. An EAP network gets its bits from
			// AcceptEAPTypes below.
			LogUtil.debug(TAG, "maybe EAP-X wifi: " + securityString);
			break;
		}
		NSString wifiType = (NSString) wifiProfile.objectForKey("type");
		if (wifiType == null) {
			LogUtil.error(TAG,"wifi type is not found");
			throw new IllegalArgumentException("wifi type is not found");
		} else if (StringUtils.equals(wifiType.toString(), "com.telravio.wifi.managed")) {
			target = 0; // this is a system wifi profile
		} else if (StringUtils.equals(wifiType.toString(), "com.telravio.mobiledevice.wifi.safe")) {
			target = 1; // this is a safe wifi profile
		} else {
			LogUtil.error(TAG, "unknown wifi type: " + wifiType);
			throw new IllegalArgumentException("unknown type in the wifi payload: " + wifiType);
		}
		if (wifiProfile.objectForKey("HIDDEN_NETWORK") != null) {
			// The entry's text is reparsed through NSNumber's string constructor to get a boolean.
			// When the key is absent, hidden keeps its default of false.
			hidden = new NSNumber(wifiProfile.objectForKey("HIDDEN_NETWORK").toString()).boolValue();
		}

		if (wifiProfile.objectForKey("AutoJoin") != null) {
			autoJoin = new NSNumber(wifiProfile.objectForKey("AutoJoin").toString()).boolValue();
		}	

		NSDictionary eapClinetAttrs = (NSDictionary) wifiProfile.objectForKey("EAPClientConfiguration");
		if (eapClinetAttrs != null) {
			if (eapClinetAttrs.objectForKey("UserName") != null) {
				username = (eapClinetAttrs.objectForKey("UserName")).toString();
			}
			if (eapClinetAttrs.objectForKey("OuterIdentity") != null) {
				outerIdentity = ((NSString) eapClinetAttrs.objectForKey("OuterIdentity")).toString();
			}
			// Only a non-empty EAPPassword replaces the Password read earlier and marks
			// passwordConfigured. An empty entry keeps the earlier value.
			if (eapClinetAttrs.objectForKey("EAPPassword") != null
					&& eapClinetAttrs.objectForKey("EAPPassword").toString().length() > 0) {
				password = eapClinetAttrs.objectForKey("EAPPassword").toString();
				passwordConfigured = 1;
			}
			if (eapClinetAttrs.objectForKey("TTLSInnerAuthentication") != null) {
				innerAuthentication = ((NSString) eapClinetAttrs.objectForKey("TTLSInnerAuthentication"))
						.toString();
			}
			if (eapClinetAttrs.objectForKey("AcceptEAPTypes") != null) {
				NSObject[] obj = ((NSArray) eapClinetAttrs.objectForKey("AcceptEAPTypes")).getArray();

				// each accepted EAP method number adds its security type bit
				for (NSObject aObj : obj) {
					// Each array entry must be an NSNumber. 13 sets 0x40, the bit
					// buildReusableWifiInfo treats as EAP-TLS; 25 sets 0x10 (EAP-PEAP) and 21 sets
					// 0x80 (EAP-TTLS). 17, 18 and 43 set bits that buildReusableWifiInfo never
					// picks, and other numbers are ignored.
					switch (((NSNumber) aObj).intValue()) {
					case 13:
						securityType |= 0x40;
						break;
					case 17:
						securityType |= 0x200;
						break;
					case 18:
						securityType |= 0x400;
						break;
					case 21:
						securityType |= 0x80;
						break;
					case 25:
						securityType |= 0x10;
						break;
					case 43:
						securityType |= 0x100;
						break;
					default:
						break;
					}
				}
			}
		}
		// clientCertPassword is reset here, so a PKCS#12 payload's Password survives only if that
		// payload comes after this one.
		clientCertPath = "";
		rootCertPath = "";
		clientCertPassword = "";
		rootCertPath = PListUtils.getString(wifiProfile, "rootcertpath");
		clientCertPath = PListUtils.getString(wifiProfile, "clientcertpath");
		clientCertPassword = PListUtils.getString(wifiProfile, "clientcertpassword");
		networkIp = PListUtils.getString(wifiProfile, "NetworkIp");
		networkSubnetMask = PListUtils.getString(wifiProfile, "NetworkSubnetMask");
		networkGateway = PListUtils.getString(wifiProfile, "NetworkGateway");
		networkPrimaryDns = PListUtils.getString(wifiProfile, "NetworkPrimaryDNS");
		networkSecondaryDns = PListUtils.getString(wifiProfile, "NetworkSecondaryDNS");
		// The Proxy dictionary is converted to JSON text and parsed by ProxyConfig. Without it,
		// proxyConfig stays null and buildReusableWifiInfo sets no proxy fields.
		if (PListUtils.getDictionary(wifiProfile, "Proxy") != null) {
			proxyConfig = ProxyConfig.parse(PListUtils.toJSONPropertyList(PListUtils.getDictionary(wifiProfile, "Proxy")), true);
		}
		profileInfo = info;
	}
	
	/**
	 * Decodes the Base64 content into rootCertData and names the certificate after ssid. For
	 * example, ssid Office gives install name ca_cert_device_wifi_Office and file
	 * ca_cert_device_wifi_Office.cer. Without content nothing changes, so the names stay null.
	 */
	private void applyRootCert(NSDictionary rootCert) {
		NSString value = (NSString) rootCert.objectForKey("content");
		if (value != null) {
			rootCertData = Base64.decode(value.toString());			
			rootCertInstallName = "ca_cert_device_wifi_"+ssid;
			rootCertFileName = rootCertInstallName + ".cer";
			if (rootCertFileName.contains(File.separator)) {
				rootCertFileName = rootCertFileName.replaceAll(File.separator, "");
			}
		}
	}
	
	/**
	 * Works like applyRootCert for the PKCS#12 payload, but with a .pfx file name. Its Password,
	 * when present, becomes clientCertPassword even if the payload has no content.
	 */
	private void applyUserCert(NSDictionary userCert) {
		NSString value = (NSString) userCert.objectForKey("content");
		if (value != null) {
			userCertData = Base64.decode(value.toString());			
			userCertInstallName = "user_cert_device_wifi_"+ssid;
			userCertFileName = userCertInstallName + ".pfx";
			if (userCertFileName.contains(File.separator)) {
				userCertFileName = userCertFileName.replaceAll(File.separator, "");
			}
		}
		
		NSString password = (NSString) userCert.objectForKey("Password");
		if (password != null) {
			clientCertPassword = password.toString();
		}
	}
	
	/**
	 * Checks every set bit, not just the first: WEP needs at least one key, and WPA and PEAP/TTLS
	 * need the effective password. A mask of 0x18 must pass both the PSK and PEAP checks, which
	 * test the same password. EAP-TLS and the remaining EAP bits are not checked.
	 */
	private boolean isSecurityValid() {
		if ((securityType & 4) > 0) {
			if (TextUtils.isEmpty(wepKey1) && TextUtils.isEmpty(wepKey2) && TextUtils.isEmpty(wepKey3)
					&& TextUtils.isEmpty(wepKey4)) {
				LogUtil.warn(TAG, "WEP Key is empty");
				return false;
			}
		}
		if ((securityType & 8) > 0) {
			if (TextUtils.isEmpty(getEffectivePassword())) {
				LogUtil.warn(TAG, "PSK password is empty");
				return false;
			}
		}
		if ((securityType & 0x10) > 0 || (securityType & 0x80) > 0) {
			if (TextUtils.isEmpty(getEffectivePassword())) {
				LogUtil.warn(TAG, "PEAP password is empty");
				return false;
			}
		}
		return true;
	}

	/**
	 * Two configurations match only when every credential, flag, profile and static IP field is
	 * equal. Certificate bytes are compared only when the 0x40 bit is set. another's ssid,
	 * password, innerAuthentication, outerIdentity, username and profileInfo are dereferenced, so
	 * they must be non-null.
	 */
	public boolean matches(WifiConfig another) {
		return ((another.getSsid().equals(ssid))
				&& (another.securityType == securityType)
				&& (another.password.equals(password))
				&& (another.getErrorOccurredInConfig() == errorOccurredInConfig)
				&& (another.isHidden() == hidden)
				&& (another.getInnerAuthentication().equals(innerAuthentication))
				&& (another.getOuterIdentity().equals(outerIdentity))
				&& (another.getUsername().equals(username))
				&& (another.getProfileInfo().equals(profileInfo))
				&& sameNetworkConfig(another)
				&& ((securityType & 0x40) <= 0 || (hasSameUserCert(another) && hasSameRootCert(another)))
		);
	}

	/**
	 * Byte-wise comparison that may read both certificates from disk through getRootCertData. Two
	 * missing certificates (both null) count as equal.
	 */
	public boolean hasSameRootCert(WifiConfig another) {
		return Arrays.equals(this.getRootCertData(), another.getRootCertData());
	}

	public boolean hasSameUserCert(WifiConfig another) {
		return Arrays.equals(this.getUserCertData(), another.getUserCertData());
	}

	public int getErrorOccurredInConfig() {
		return errorOccurredInConfig;
	}

	public int getHiddenFlag() {
		return hidden ? 1 : 0;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getInnerAuthentication() {
		return innerAuthentication;
	}

	/**
	 * Case-insensitive lookup: NONE 0, PAP 1, MSCHAP 2, MSCHAPV2 3, GTC 4. Empty or unknown text
	 * also gives 0; for example, mschapv2 gives 3.
	 */
	public int getInnerAuthenticationCode() {
		if ("NONE".equalsIgnoreCase(innerAuthentication))
			return 0;
		else if ("PAP".equalsIgnoreCase(innerAuthentication))
			return 1;
		else if ("MSCHAP".equalsIgnoreCase(innerAuthentication))
			return 2;
		else if ("MSCHAPV2".equalsIgnoreCase(innerAuthentication))
			return 3;
		else if ("GTC".equalsIgnoreCase(innerAuthentication))
			return 4;
		else
			return 0;      // default is none.
	}

	public String getSsid() {
		return ssid;
	}

	public String getOuterIdentity() {
		return outerIdentity;
	}

	public int getPasswordConfigured() {
		return passwordConfigured;
	}

	public ProfileInfo getProfileInfo() {
		return profileInfo;
	}

	/**
	 * Lazily loads the root certificate from rootCertFileName when no bytes are held, and caches
	 * them. On IOException it logs and returns null, leaving the field null so the next call tries
	 * again. synchronized stops two threads from loading at once.
	 */
	public synchronized byte[] getRootCertData() {
		if(rootCertData == null) {
			try {
				rootCertData = FileUtility.readFileBytes(rootCertFileName);
			} catch (IOException e) {
				LogUtil.debugWithCause(TAG, "getRootCertData", e);
				return null;
			}
		}
		return rootCertData;
	}

	/**
	 * Same lazy load and cache as getRootCertData, applied to the user certificate file.
	 */
	public synchronized byte[] getUserCertData() {
		if(userCertData == null) {
			try {
				userCertData = FileUtility.readFileBytes(userCertFileName);
			} catch (IOException e) {
				LogUtil.debugWithCause(TAG, "getUserCertData", e);
				return null;
			}
		}
		return userCertData;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The client certificate password, the password, the WEP keys and the key id are replaced by
	 * asterisks rather than printed.
	 */
	@Override
	public String toString() {
		return "[" + "mClientCertPassword:" + "***" +  ", mClientCertPath:" + clientCertPath + ", mEAPType:" + eapType
				+ ", mRootCertPath:" + rootCertPath + ", mSecurityType: " + securityType + ", id:" + recordId
				+ ", username:" + username + ", profileInfo:" + profileInfo + ", passwordConfigured:"
				+ passwordConfigured + ", outerIdentity:" + outerIdentity + ", innerAuthenticationIdentity:"
				+ innerAuthentication + ", hidden:" + hidden + ", password:" + "****" + ", mNetworkIP:"
				+ networkIp + ", mNetworkSubnetMask:" + networkSubnetMask + ", mNetworkGateway:" + networkGateway
				+ ", mNetworkPrimaryDNS:" + networkPrimaryDns + ", mNetworkSecondaryDNS:" + networkSecondaryDns
				+ ", mWepkey1:" + "***" + ", mWepkey2:" + "***" + ", mWepkey3:" + "***" + ", mWepkey4:" + "***"
				+ ", mNetworkWepKeyId:" + "***" + ", mAutoJoin:" + autoJoin
				+ ", mWifiProxyOption: " + ProxyConfig.toJson(proxyConfig) + "]";
	}

	/**
	 * @return true if security setting is valid
	 */
	public boolean isValid() {
		return isSecurityValid();
	}

	/**
	 * Builds the row that the cursor constructor reads back, so the column names in both must stay
	 * in step. profileInfo must be set, since it is dereferenced. The id column is not written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", ssid);
		values.put("securitytype", String.valueOf(securityType));
		values.put("displayName", profileInfo.getDisplayName());
		values.put("identifier", profileInfo.getIdentifier());
		values.put("version", profileInfo.getVersion());
		values.put("removalDisallowed", profileInfo.isRemovalDisallowed() ? 1 : 0);
		values.put("username", username);
		// hidden and autojoin are put as booleans, and the cursor constructor reads both back as
		// ints (hidden != 0, autojoin == 1).
		values.put("hidden", hidden);
		values.put("passwordconfigured", passwordConfigured);
		values.put("ttlsinnerauthentication", innerAuthentication);
		values.put("outeridentity", outerIdentity);
		values.put("clientcertpath", clientCertPath);
		values.put("rootcertpath", rootCertPath);
		// Passwords and WEP keys pass through CipherController.encrypt, and the cursor constructor
		// decrypts the same columns.
		values.put("clientcertpassword", CipherController.getInstance().encrypt(clientCertPassword));		
		values.put("eaptype", eapType);
		values.put("erroroccuredinconfig", errorOccurredInConfig);
		values.put("wepkey1", CipherController.getInstance().encrypt(wepKey1));
		values.put("wepkey2", CipherController.getInstance().encrypt(wepKey2));
		values.put("wepkey3", CipherController.getInstance().encrypt(wepKey3));
		values.put("wepkey4", CipherController.getInstance().encrypt(wepKey4));
		values.put("networkwepkeyid", networkWepKeyId);
		values.put("autojoin", autoJoin);
		values.put("target", target);
		values.put("password", CipherController.getInstance().encrypt(password));
		values.put("networkgateway", networkGateway);
		values.put("networkip", networkIp);
		values.put("networkprimarydns", networkPrimaryDns);
		values.put("networksecondarydns", networkSecondaryDns);
		values.put("networksubnetmask", networkSubnetMask);
		values.put("usercertfilename", userCertFileName);
		values.put("usercertinstallname", userCertInstallName);
		values.put("rootcertfilename", rootCertFileName);
		values.put("rootcertinstallname", rootCertInstallName);
		values.put("proxyoption", ProxyConfig.toJson(proxyConfig));
		return values;
	}

	/**
	 * @return a WifiAdminConfig with the settings needed to apply this network, or null if a required key or password is missing
	 */
	public WifiAdminConfig buildReusableWifiInfo() {
		// Security bits are tested in a fixed order and only the first set bit is used: 2, 4, 8,
		// 0x40, then 0x10 or 0x80. For a mask of 0x18 the result is PSK and the PEAP fields are
		// never filled. Bits 0x100, 0x200 and 0x400 alone fall to the last branch, which returns a
		// config with no security set.
		String thePassword = getEffectivePassword();
		LogUtil.debug(TAG, "checkReusePassword");

		WifiAdminConfig adminConfig = new WifiAdminConfig();
		adminConfig.ssid = getSsid();
		adminConfig.userIdentity = getUsername();

		if((securityType & 2) > 0) {
			adminConfig.security = "NONE";
		} else if ((securityType & 4) > 0) {
			adminConfig.security = "WEP";
			adminConfig.wepKeyId = networkWepKeyId;
			adminConfig.wepKey1 = wepKey1;
			adminConfig.wepKey2 = wepKey2;
			adminConfig.wepKey3 = wepKey3;
			adminConfig.wepKey4 = wepKey4;
			if (TextUtils.isEmpty(wepKey1) && TextUtils.isEmpty(wepKey2) && TextUtils.isEmpty(wepKey3) && TextUtils.isEmpty(wepKey4)) {
				LogUtil.warn(TAG, "WEP Key is empty");
				return null;
			}
		} else if ((securityType & 8) > 0) {
			if (TextUtils.isEmpty(thePassword)) {
				LogUtil.warn(TAG, "PSK password is empty");
				return null;
			} else {
				adminConfig.psk = thePassword;
			}
			adminConfig.security = "PSK";
		} else if ((securityType & 0x40) > 0) {
			adminConfig.security = "EAP-TLS";
			adminConfig.caCertificate = rootCertInstallName;
			adminConfig.clientCertification = userCertInstallName;
			adminConfig.privateKey = userCertInstallName;
			adminConfig.password = "password";
		} else if ((securityType & 0x10) > 0 || (securityType & 0x80) > 0) {
			if (TextUtils.isEmpty(thePassword)) {
				LogUtil.warn(TAG, "PEAP password is empty");
				return null;
			} else {
				adminConfig.password = thePassword;
			}
			// When both 0x10 and 0x80 are set, PEAP wins.
			if ((securityType & 0x10) > 0)
				adminConfig.security = "EAP-PEAP";
			else if ((securityType & 0x80) > 0)
				adminConfig.security = "EAP-TTLS";

			if (!TextUtils.isEmpty(getInnerAuthentication())) {
				// Inner authentication is passed upper-cased, so mschapv2 becomes MSCHAPV2. The
				// outer identity is passed only when it is non-empty.
				adminConfig.phase2 = StringUtils.upperCase(getInnerAuthentication());
			}
			if(!TextUtils.isEmpty(getOuterIdentity())) {
				adminConfig.anonymousIdentity = getOuterIdentity();
			}
		} else {
			LogUtil.debug(TAG, "do nothing for security: " + securityType);
		}

		// static ip settings
		adminConfig.staticIp = networkIp;
		adminConfig.staticSubnetMask = networkSubnetMask;
		adminConfig.staticSecondaryDns = networkSecondaryDns;
		adminConfig.staticGateway = networkGateway;
		adminConfig.staticPrimaryDns = networkPrimaryDns;
		// Static IP counts as enabled only when an IP is present. The other static fields are
		// copied either way and may be null.
		adminConfig.staticIpEnabled = !TextUtils.isEmpty(adminConfig.staticIp);

		if (proxyConfig != null) {
			adminConfig.proxyState = parseProxyType(proxyConfig.type);
			adminConfig.proxyHostname = proxyConfig.server;
			adminConfig.proxyPort = proxyConfig.port;
			adminConfig.proxyUsername = proxyConfig.username;
			// The stored proxy password is passed through CipherController.decrypt before being
			// handed over.
			adminConfig.proxyPassword = CipherController.getInstance().decrypt(proxyConfig.password);
			adminConfig.proxyPacUrl = proxyConfig.pacUrl;
		}
		return adminConfig;
	}

	/**
	 * Rebuilds a configuration from a row written by toContentValues, so the cursor must already
	 * be positioned on a row. Null username, innerAuthentication and outerIdentity columns keep
	 * the empty-string defaults, and a null clientCertPath becomes empty; other strings may end up
	 * null. Encrypted columns are decrypted here.
	 */
	public WifiConfig(Cursor wifiRecord) {
		LogUtil.debug(TAG, "WifiConfigObj-cursor-begin");
		recordId = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "id"));
		LogUtil.debug(TAG, "WifiConfigObj " + recordId);
		ssid = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "name"));
		LogUtil.debug(TAG, "WifiConfigObj " + ssid);
		securityType = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "securitytype"));
		LogUtil.debug(TAG, "mSecurityType:" + securityType);
		if (wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "username")) != null) {
			username = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "username"));
		}
		hidden = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "hidden")) != 0;
		if (wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "ttlsinnerauthentication")) != null) {
			innerAuthentication = wifiRecord
					.getString(DbUtils.getColumnIndex(wifiRecord, "ttlsinnerauthentication"));
		}
		if (wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "outeridentity")) != null) {
			outerIdentity = wifiRecord
					.getString(DbUtils.getColumnIndex(wifiRecord, "outeridentity"));
		}
		passwordConfigured = wifiRecord
				.getInt(DbUtils.getColumnIndex(wifiRecord, "passwordconfigured"));
		errorOccurredInConfig = wifiRecord
				.getInt(DbUtils.getColumnIndex(wifiRecord, "erroroccuredinconfig"));
		profileInfo = new ProfileInfo();
		profileInfo.setDisplayName(
				wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "displayName")));
		profileInfo.setIdentifier(
				wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "identifier")));
		profileInfo.setVersion(wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "version")));
		profileInfo.setRemovalDisallowed(
				wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "removalDisallowed")) != 0);
		clientCertPath = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "clientcertpath"));
		if(clientCertPath == null) {
			clientCertPath = "";
		}
		clientCertPassword = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "clientcertpassword")));
		rootCertPath = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "rootcertpath"));
		eapType = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "eaptype"));
		networkIp = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "networkip"));
		networkGateway = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "networkgateway"));
		networkSubnetMask = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "networksubnetmask"));
		networkPrimaryDns = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "networkprimarydns"));
		networkSecondaryDns = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "networksecondarydns"));
		wepKey1 = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "wepkey1")));
		wepKey2 = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "wepkey2")));
		wepKey3 = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "wepkey3")));
		wepKey4 = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "wepkey4")));
		networkWepKeyId = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "networkwepkeyid"));
		autoJoin = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "autojoin")) == 1;
		target = wifiRecord.getInt(DbUtils.getColumnIndex(wifiRecord, "target"));
		password = CipherController.getInstance().decrypt(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "password")));
		rootCertFileName = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "rootcertfilename"));
		rootCertInstallName = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "rootcertinstallname"));
		userCertFileName = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "usercertfilename"));
		userCertInstallName = wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "usercertinstallname"));
		proxyConfig = ProxyConfig.parse(wifiRecord.getString(DbUtils.getColumnIndex(wifiRecord, "proxyoption")), false);
		LogUtil.debug(TAG, "WifiConfigObj-cursor-end");
	}
	
	/**
	 * Walks the profile's content array in order and dispatches each payload on its type, skipping
	 * unknown types. A payload without a type fails on the null. Several wifi payloads would OR
	 * their security bits into this one object, while later values overwrite earlier ones for the
	 * other fields.
	 */
	public WifiConfig(NSDictionary profile) throws IllegalArgumentException {
		ProfileInfo info = new ProfileInfo(profile);
		NSArray payloads = (NSArray) profile.objectForKey("content");
		for(NSObject payload: payloads.getArray()) {
			NSDictionary data = (NSDictionary) payload;
			NSString type = (NSString) data.objectForKey("type");
			if (type.toString().equals("com.telravio.wifi.managed") || type.toString().equals("com.telravio.mobiledevice.wifi.safe")) {
				applyWifiPayload(info, data);
			} else if (type.toString().equals("com.telravio.security.root")) {
				applyRootCert(data);
			} else if (type.toString().equals("com.telravio.security.pkcs12")) {
				applyUserCert(data);
			}
		}
	}
	
	private static final String TAG = "WifiConfigObj";
}
