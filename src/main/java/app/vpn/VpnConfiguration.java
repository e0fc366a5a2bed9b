/*
 * Holds one VPN account, built either from a profile payload dictionary or from a row of the "vpn"
 * table, and turned back into table values by toContentValues. The payload constructor walks the
 * "content" array and sends each element by its "type" to the handler for basic settings, client
 * certificate or CA certificate. The certificate handlers build their names from displayName, so
 * the basic settings element must come before them in the array. The password, preshared key and
 * client certificate password pass through CipherController: they are encrypted in toContentValues
 * and decrypted in the Cursor constructor. The three lists are joined with "," for storage and
 * split on "," when read back.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import app.cipher.CipherController;
import app.database.DbUtils;
import app.log.LogUtil;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.List;

public class VpnConfiguration {

	/**
	 * Stored as an ordinal in the "vpntype" column, so reordering or inserting constants would
	 * change the meaning of saved rows. For example, L2TPIPSecPSK is 4.
	 */
	public enum VpnType {
		/**
		 * Type of VPN.
		 */
		PPTP, IPSec, IPSecPSK, AnyConnect, L2TPIPSecPSK, L2TPIPSec
	}

	/**
	 * Stored as an ordinal in "vpnstatus" and read back with values()[n], so the order of the
	 * constants must stay fixed.
	 */
	public enum VpnState {
		/**
		 * Vpn connection status.
		 */
		STATE_CONNECTING, STATE_DISCONNECTING, STATE_CANCELLED, STATE_CONNECTED, STATE_IDLE, STATE_UNUSABLE, STATE_UNKNOWN, STATE_NEW, STATE_DELETE
	}

	public int rowId;
	public String certCommonName; // common name from certificate
	public String certAuthMode; // certificate based authorization mode
	public String displayName; // name of vpn account
	/**
	 * Holds a VpnType ordinal. If no branch in handleBasicSettings matches, it keeps the default
	 * 0, which is PPTP's ordinal.
	 */
	public int vpnType; // vpn type
	public String serverAddress; // vpn server address
	public String userName; // name of vpn user account
	public String domains; // domain of vpn user account
	public String secret; // secret of vpn user account
	public boolean encryptionEnabled; // enable encryption
	public boolean verifyVpnServer; // verify vpn server certificate
	public String clientCertPassword; // password of the pkcs12 payload
	public VpnState vpnStatus; // vpn connection status
	public String password;
	public String presharedKey; // ipsec PSK
	/**
	 * These three lists stay null when the payload omits the key or the column is null.
	 * joinStrings then writes null to the table.
	 */
	public List<String> dnsServers;
	public List<String> dnsDomains;
	public List<String> forwardRoutes;
	public String ipsecIdentifier;
	public boolean allowOnlySecureConnections;
	// install certificate
	public String clientCertContent;
	public String caCertContent;
	public String userCertFileName;
	public String userCertInstallName;
	public String rootCertFileName;
	public String rootCertInstallName;

	public VpnConfiguration(NSDictionary payloadDict)
	{
		LogUtil.debug("MyVPNConfiguration", "MyVPNConfiguration-Begin");
		LogUtil.debug("MyVPNConfiguration", "payloadDict.allKeys() is: " + payloadDict.allKeys().toString());
		NSDictionary payloadContentDict;
		String payloadItemType;
		// The "content" entry must be an NSArray of NSDictionary elements, each with an NSString
		// "type"; any other shape throws a ClassCastException here or in the loop.
		NSObject[] hashmapObject = ((NSArray)payloadDict.objectForKey("content")).getArray();
		for(int i = 0;i<hashmapObject.length;i++)
		{
			payloadContentDict = (NSDictionary)hashmapObject[i];
			payloadItemType = ((NSString)payloadContentDict.objectForKey("type")).toString();
			if (payloadItemType.equals("com.telravio.vpn.managed.safe"))
			{
				handleBasicSettings(payloadContentDict);
			}
			else if(payloadItemType.equals("com.telravio.security.pkcs12"))
			{
				handleClientCertificate(payloadContentDict);
			}
			else if(payloadItemType.equals("com.telravio.security.root") && (payloadContentDict == hashmapObject[hashmapObject.length-1]))
			{
				handleCACertificate(payloadContentDict);
			}
		}

		LogUtil.debug("MyVPNConfiguration", toString());

		LogUtil.debug("MyVPNConfiguration", "MyVPNConfiguration-Begin");
	}

	@SuppressLint("Range")
	public VpnConfiguration(Cursor cursor)
	{
		rowId = cursor.getInt(DbUtils.getColumnIndex(cursor, "id"));
		displayName = cursor.getString(DbUtils.getColumnIndex(cursor, "displayName"));
		vpnType = cursor.getInt(DbUtils.getColumnIndex(cursor, "vpntype"));
		serverAddress = cursor.getString(DbUtils.getColumnIndex(cursor, "server"));
		userName = cursor.getString(DbUtils.getColumnIndex(cursor, "username"));
		password = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("password")));
		domains = cursor.getString(DbUtils.getColumnIndex(cursor, "domains"));
		encryptionEnabled = cursor.getInt(DbUtils.getColumnIndex(cursor, "encryption")) > 0;
		secret = cursor.getString(DbUtils.getColumnIndex(cursor, "secret"));
		String enPresharedkey = cursor.getString(DbUtils.getColumnIndex(cursor, "presharedkey"));
		presharedKey =  CipherController.getInstance().decrypt(enPresharedkey);
		int vpnPasswordEnum = cursor.getInt(DbUtils.getColumnIndex(cursor, "vpnstatus"));
		clientCertPassword = CipherController.getInstance()
				.decrypt(cursor.getString(DbUtils.getColumnIndex(cursor, "clientcertpassword")));
		// A stored value outside 0 to 8 throws an ArrayIndexOutOfBoundsException here.
		vpnStatus = VpnState.values()[vpnPasswordEnum];
		certCommonName = cursor.getString(DbUtils.getColumnIndex(cursor, "certcommonname"));
		certAuthMode = cursor.getString(DbUtils.getColumnIndex(cursor, "certauthmode"));
		// Splitting on "," reverses joinStrings in toContentValues. For example, "a,b" gives
		// ["a","b"].
		dnsServers = VpnUtility.splitToStringList(cursor.getString(DbUtils.getColumnIndex(cursor, "dnsservers")), ",");
		dnsDomains = VpnUtility.splitToStringList(cursor.getString(DbUtils.getColumnIndex(cursor, "dnsdomains")), ",");
		forwardRoutes = VpnUtility.splitToStringList(cursor.getString(DbUtils.getColumnIndex(cursor, "forwardroutes")),
				",");
		ipsecIdentifier = cursor.getString(DbUtils.getColumnIndex(cursor, "ipsecidentifier"));
		allowOnlySecureConnections = cursor.getInt(DbUtils.getColumnIndex(cursor, "allowonlysecureconnections")) > 0;
		verifyVpnServer = cursor.getInt(DbUtils.getColumnIndex(cursor, "verifyvpnserver")) > 0;
		userCertFileName = cursor.getString(DbUtils.getColumnIndex(cursor, "usercertfilename"));
		userCertInstallName = cursor.getString(DbUtils.getColumnIndex(cursor, "usercertinstallname"));
		rootCertFileName = cursor.getString(DbUtils.getColumnIndex(cursor, "rootcertfilename"));
		rootCertInstallName = cursor.getString(DbUtils.getColumnIndex(cursor, "rootcertinstallname"));
	}

	private void handleBasicSettings(NSObject payloadContentDictObj)
	{
		LogUtil.debug("MyVPNConfiguration", "handleBasicSettings-begin");
		NSDictionary payloadContentDict = (NSDictionary)payloadContentDictObj;
		NSDictionary ipSec = (NSDictionary) payloadContentDict.objectForKey("IPSec");
		NSDictionary l2TPIPSecPsk = (NSDictionary) payloadContentDict.objectForKey("L2TPIPSecPSK");
		NSDictionary l2tpipSecRsa = (NSDictionary) payloadContentDict.objectForKey("L2TPIPSecRSA");
		NSDictionary ppp = (NSDictionary) payloadContentDict.objectForKey("PPP");
		NSDictionary anyConnect = (NSDictionary) payloadContentDict.objectForKey("AnyConnect");

		displayName = ((NSString) payloadContentDict.objectForKey("UserDefinedName")).toString();
		String vpnTypeStr = ((NSString) payloadContentDict.objectForKey("VPNType")).toString();
		// Each branch needs both the matching VPNType text and its sub-dictionary. If the
		// sub-dictionary is missing, the later tests fail too and the error branch is reached.
		if (vpnTypeStr.equals("PPTP") && ppp != null) {
			vpnType = VpnType.PPTP.ordinal();
			encryptionEnabled = ((NSNumber) ppp.objectForKey("CCPEnabled")).boolValue();
			serverAddress = ((NSString) ppp.objectForKey("CommRemoteAddress")).toString();
			userName = ((NSString) ppp.objectForKey("AuthName")).toString();
		} else if (vpnTypeStr.equals("L2TPIPSecPSK") && l2TPIPSecPsk != null) {
			serverAddress = ((NSString) payloadContentDict.objectForKey("CommRemoteAddress")).toString();
			vpnType = VpnType.L2TPIPSecPSK.ordinal();
			if (l2TPIPSecPsk.objectForKey("L2TPSecret") != null) {
				secret = ((NSString) l2TPIPSecPsk.objectForKey("L2TPSecret")).toString();
			}
			if (l2TPIPSecPsk.objectForKey("IPSecPreSharedKey") != null) {
				presharedKey = ((NSString) l2TPIPSecPsk.objectForKey("IPSecPreSharedKey")).toString();
			}
			if (l2TPIPSecPsk.objectForKey("AuthName") != null) {
				userName = ((NSString) l2TPIPSecPsk.objectForKey("AuthName")).toString();
			}
			if (l2TPIPSecPsk.objectForKey("AuthPassword") != null) {
				password = ((NSString) l2TPIPSecPsk.objectForKey("AuthPassword")).toString();
			}
			if (l2TPIPSecPsk.objectForKey("IPSecIdentifier") != null) {
				ipsecIdentifier = ((NSString) l2TPIPSecPsk.objectForKey("IPSecIdentifier")).toString();
			}
		} else if (vpnTypeStr.equals("L2TPIPSecRSA") && l2tpipSecRsa != null) {
			serverAddress = ((NSString) payloadContentDict.objectForKey("CommRemoteAddress")).toString();
			// The payload's "L2TPIPSecRSA" maps to the L2TPIPSec constant.
			vpnType = VpnType.L2TPIPSec.ordinal();
			if (l2tpipSecRsa.objectForKey("L2TPSecret") != null) {
				secret =  ((NSString) l2tpipSecRsa.objectForKey("L2TPSecret")).toString();
			}
			if (l2tpipSecRsa.objectForKey("VerifyVpnServer") != null) {
				verifyVpnServer = ((NSNumber) l2tpipSecRsa.objectForKey("VerifyVpnServer")).boolValue();
			}
			if (l2tpipSecRsa.objectForKey("AuthName") != null) {
				userName = ((NSString) l2tpipSecRsa.objectForKey("AuthName")).toString();
			}
			if (l2tpipSecRsa.objectForKey("AuthPassword") != null) {
				password = ((NSString) l2tpipSecRsa.objectForKey("AuthPassword")).toString();
			}
		} else if (vpnTypeStr.equals("IPSec") && ipSec != null) {
			vpnType = VpnType.IPSec.ordinal();
			serverAddress = ((NSString) ipSec.objectForKey("RemoteAddress")).toString();
			userName = ((NSString) ipSec.objectForKey("XAuthName")).toString();
			verifyVpnServer = ((NSNumber) ipSec.objectForKey("VerifyVpnServer")).boolValue();
		} else if (vpnTypeStr.equals("AnyConnect") && anyConnect != null) {
			vpnType = VpnType.AnyConnect.ordinal();
			serverAddress = ((NSString) anyConnect.objectForKey("RemoteAddress")).toString();
			certAuthMode = ((NSString) anyConnect.objectForKey("CertAuthMode")).toString();
			NSString commonName = (NSString) anyConnect.objectForKey("CertCommonName");
			if (commonName != null) {
				certCommonName = commonName.toString();
			}
		}  else if(vpnTypeStr.equals("IPSecXauthPSK")){
			vpnType = VpnType.IPSecPSK.ordinal();
			serverAddress = ((NSString) payloadContentDict.objectForKey("CommRemoteAddress")).toString();
			NSDictionary ipsecXauthPskDict = (NSDictionary)payloadContentDict.objectForKey("IPSecXauthPSK");
			if(ipsecXauthPskDict != null)
			{
				if (ipsecXauthPskDict.objectForKey("IPSecIdentifier") != null) {
					ipsecIdentifier = ipsecXauthPskDict.objectForKey("IPSecIdentifier").toString();
				}
				// Read without a presence check, so when the sub-dictionary exists it must contain
				// IPSecPreSharedKey.
				presharedKey = ipsecXauthPskDict.objectForKey("IPSecPreSharedKey").toString();
				if (ipsecXauthPskDict.objectForKey("XAuthName") != null) {
					userName = ipsecXauthPskDict.objectForKey("XAuthName").toString();
				}
			}
		} else {
			LogUtil.error("MyVPNConfiguration", "vpnType is unkonw: " + vpnTypeStr);
		}

		// The pkcs12 element also sets clientCertPassword, so whichever of the two elements is
		// processed later wins.
		NSString clientCertPasswordObj  = (NSString) payloadContentDict.objectForKey("CLIENT_CERT_PASSWORD");
		if (clientCertPasswordObj != null) {
			clientCertPassword = clientCertPasswordObj.toString();
		}
		domains = "";
		// userName becomes empty rather than null when no branch supplied one.
		if (userName == null) {
			userName = "";
		}
		vpnStatus = VpnState.STATE_UNKNOWN;
		NSObject dnsServersObject = payloadContentDict.objectForKey("DnsServers");
		if (dnsServersObject != null) {
			// StringUtils.split treats each character of "\r\n" as a separator, and adjacent
			// separators count as one, so "a\r\nb" and "a\nb" both give ["a","b"].
			dnsServers = VpnUtility.splitToStringList(dnsServersObject.toString(), "\r\n");
		}

		NSObject dnsDomainsObject = payloadContentDict.objectForKey("DnsDomains");
		if (dnsDomainsObject != null) {
			dnsDomains = VpnUtility.splitToStringList(dnsDomainsObject.toString(), "\r\n");
		}

		NSObject forwardRoutesObject = payloadContentDict.objectForKey("ForwardRoutes");
		if (forwardRoutesObject != null) {
			forwardRoutes = VpnUtility.splitToStringList(forwardRoutesObject.toString(), "\r\n");
		}

	}

	private void handleCACertificate(NSObject payloadContentDictObj)
	{
		LogUtil.debug("MyVPNConfiguration", "handleCACertificate-begin");
		NSDictionary payloadContentDict = (NSDictionary)payloadContentDictObj;
		caCertContent = ((NSString) payloadContentDict.objectForKey("content")).toString();
		// displayName comes from handleBasicSettings. If that element has not been processed yet,
		// concatenation gives "ca_cert_device_vpn_null".
		rootCertInstallName ="ca_cert_device_vpn_"+displayName;
		rootCertFileName = rootCertInstallName + ".cer";
		if(rootCertFileName.contains(File.separator))
		{
			// Removes separator characters so that the name cannot form a path. For example,
			// display name "a/b" gives "ca_cert_device_vpn_ab.cer".
			rootCertFileName= rootCertFileName.replaceAll(File.separator, "");
		}
		LogUtil.debug("MyVPNConfiguration", "handleCACertificate-end");
	}

	private void handleClientCertificate(NSObject payloadContentDictObj)
	{
		LogUtil.debug("MyVPNConfiguration", "handleClientCertificate-begin");
		NSDictionary payloadContentDict = (NSDictionary)payloadContentDictObj;
		NSString clientCertPasswordObj = (NSString)(payloadContentDict.objectForKey("Password"));
		if(clientCertPasswordObj != null)
		{
			clientCertPassword = clientCertPasswordObj.toString();
			LogUtil.debug("MyVPNConfiguration", "mClientCertPassword is not null");
		}
		clientCertContent = ((NSString) payloadContentDict.objectForKey("content")).toString();
		userCertInstallName = "user_cert_device_vpn_"+displayName;
		// Follows the same naming rule as the CA certificate, with a ".pfx" suffix and the
		// separator removed.
		userCertFileName= userCertInstallName + ".pfx";
		if(userCertFileName.contains(File.separator))
		{
			userCertFileName= userCertFileName.replaceAll(File.separator, "");
		}
		LogUtil.debug("MyVPNConfiguration", "handleClientCertificate-end");
	}

	/**
	 * Columns filled with "not used", "NOT_USED" or 0 are never read by the Cursor constructor.
	 * The encrypted columns and the comma-joined lists are decoded there.
	 */
	public android.content.ContentValues toContentValues() {
		LogUtil.debug("MyVPNConfiguration", "toContentValues-Begin");
		ContentValues result = new ContentValues();
		result.put("username", userName);
		result.put("server", serverAddress);
		result.put("displayName", displayName);
		result.put("domains", domains);
		result.put("encryption", encryptionEnabled);
		result.put("vpntype", vpnType);
		result.put("type", "not used");
		// vpnStatus must be non-null. Both constructors set it, the payload one to STATE_UNKNOWN.
		result.put("vpnstatus", vpnStatus.ordinal());
		result.put("status", "not used");
		result.put("password", CipherController.getInstance().encrypt(password));
		result.put("secret", secret);
		String enPresharedkey = CipherController.getInstance().encrypt(presharedKey);
		result.put("presharedkey", enPresharedkey);
		result.put("usercert", "not used");
		result.put("cacert", "not used");
		result.put("version",0);
		result.put("identifier", "not used");
		result.put("removalDisallowed",0);
		result.put("name", "NOT_USED");
		result.put("rootcertpath", "not used");
		result.put("rootcertname", "not used");
		result.put("clientcertpath", "not used");
		String enClientCertPassword = CipherController.getInstance().encrypt(clientCertPassword);
		result.put("clientcertpassword", enClientCertPassword);
		result.put("certcommonname",certCommonName);
		result.put("certauthmode", certAuthMode);
        // joinStrings gives "a,b" for ["a","b"]; an element that itself contains a comma would
        // come back split into two by the Cursor constructor.
        result.put("dnsservers", VpnUtility.joinStrings(dnsServers));
        result.put("dnsdomains", VpnUtility.joinStrings(dnsDomains));
        result.put("forwardroutes", VpnUtility.joinStrings(forwardRoutes));
        result.put("ipsecidentifier", ipsecIdentifier);
		result.put("allowonlysecureconnections", allowOnlySecureConnections);
		result.put("usercertfilename", userCertFileName);
		result.put("usercertinstallname", userCertInstallName);
		result.put("rootcertfilename", rootCertFileName);
		result.put("rootcertinstallname", rootCertInstallName);
		result.put("verifyvpnserver", verifyVpnServer);
		LogUtil.debug("MyVPNConfiguration", "toContentValues-End");
		return result;
	}
}
