package app.wifi;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.wifi.policy.WifiManagerApi;
import app.wifi.policy.WifiManagerProvider;
import app.wifi.policy.WifiManagerUtils;

import com.telravio.directcontrol.IdentityApplication;

import java.util.List;

/**
 * This class contains common logic to configure WiFi profile depending on it type (enterprise or personal)
 */
public abstract class BaseWifiProfileManager implements WifiConfigHandler {
	private static final String TAG = "WifiProfileManagerNative";

	protected WifiManager wifiManager = null;

	/**
	 * The manager is taken from the application context rather than from any caller's context.
	 */
	public BaseWifiProfileManager() {
		Context context = IdentityApplication.getInstance().getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Add a network configuration into the saved configured network list of WifiManager.
	 * @param config
	 *            the network to add
	 * @param enable
	 *            if the added network is the candidate for connection, when true, it may be connected after adding,
	 *            depending on link scoring.
	 * @return the ID of the added network, -1 means failure or error occurs
	 */
	private int addNetwork(WifiConfiguration config, boolean enable) {
		// WifiManager returns -1 when the network cannot be added. In that case nothing is enabled
		// or saved, and -1 is passed back unchanged.
		int networkId = wifiManager.addNetwork(config);
		if (networkId == -1) {
			LogUtil.warn(TAG, "Failed adding wifi network ");
		} else {
			LogUtil.debug(TAG, "add Network returned " + networkId);
			if (enable) {
				// The false argument enables only this network and leaves the other saved networks
				// enabled.
				boolean enableRet = wifiManager.enableNetwork(networkId, false);
				LogUtil.debug(TAG, "enableNetwork returned " + enableRet);
			}
			// Persists the saved network list after the add and optional enable.
			boolean saveRet = wifiManager.saveConfiguration();
			LogUtil.debug(TAG, "Save configuration returned " + saveRet);
		}
		return networkId;
	}

	/**
	 * Check the key is hex or not for WPA
	 * 
	 * @param key
	 *            the key to check
	 * @return true if the key is hex; false otherwise
	 */
	private boolean isHexWpaKey(String key) {
		LogUtil.debug(TAG, "isHexWPAKey");
		if (key == null) {
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		final int len = key.length();
		// A raw WPA pre-shared key is 64 hex digits (256 bits). Any other length is treated as a
		// passphrase.
		if (len != 64) {
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		for (int i = 0; i < len; ++i) {
			char c = key.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
				continue;
			}
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		LogUtil.debug(TAG, "is hex");
		return true;
	}

	/**
	 * Check the key is hex or not for WEP
	 * 
	 * @param key
	 *            the key to check
	 * @return true if the key is hex; false otherwise
	 */
	private static boolean isHexWepKey(String key) {
		LogUtil.debug(TAG, "isHexWepKey");
		if (key == null) {
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		// 10, 26 and 58 hex digits hold 40, 104 and 232 key bits.
		final int len = key.length();
		// WEP-40, WEP-104, and some vendors using 256-bit
		// WEP (WEP-232?)
		if (len != 10 && len != 26 && len != 58) {
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		for (int i = 0; i < len; ++i) {
			char c = key.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
				continue;
			}
			LogUtil.debug(TAG, "is not hex");
			return false;
		}
		LogUtil.debug(TAG, "is hex");
		return true;
	}

	/**
	 * Marks the password as configured and stores the current error code (0 success, 1 failure, 2
	 * not applicable) in the "wifi" row named by the SSID.
	 */
	private void updateDatabase(WifiConfig option, DBAdapter dbAdapter) {
		ContentValues pairs = new ContentValues();
		pairs.put("passwordconfigured", Integer.valueOf(1));
		pairs.put("erroroccuredinconfig", Integer.valueOf(option.errorOccurredInConfig));
		dbAdapter.updateByName(option.getSsid(), "wifi", pairs);
	}
	
	/**
	 * Configures an open, WEP or WPA personal network and records the result in the profile.
	 * 
	 * @param config
	 *            the profile to apply
	 */
	private void configurePersonal(WifiConfig config) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects an ASCII SSID wrapped in double quotes, e.g. MyNet becomes
		// "MyNet".
		wifiConfig.SSID = "\"" + config.getSsid() + "\"";
		wifiConfig.hiddenSSID = config.getHiddenFlag()!=0;
		wifiConfig.status= WifiConfiguration.Status.ENABLED;
		wifiConfig.priority=40;
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);	
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		int keyManagement = config.securityType;
		String password = config.password;
		// Security bits are tested in order, so the first set bit of 0x2, 0x4 and 0x8 decides. A
		// value with none of them leaves allowedKeyManagement empty.
		if ((keyManagement & 0x2) > 0) {
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if ((keyManagement & 0x4) > 0) {
			LogUtil.debug(TAG, "WEP configuration ");
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// A hex key is passed raw. Anything else is quoted so the platform reads it as an
			// ASCII key.
			if (isHexWepKey(password)) {
				wifiConfig.wepKeys[0] = password;
			} else {
				wifiConfig.wepKeys[0] = "\"" + password + "\"";
			}
			wifiConfig.wepTxKeyIndex = 0;
		} else if ((keyManagement & 0x8) > 0) {
			LogUtil.debug(TAG, "WPA configuration ");
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// As with WEP, 64 hex digits go in raw and a passphrase goes in quotes.
			if (isHexWpaKey(password)) {
				wifiConfig.preSharedKey = password;
			} else {
				wifiConfig.preSharedKey = "\"" + password + "\"";
			}
		}
		// Only the add result decides the outcome: 0 on success, 1 on failure.
		if (addNetwork(wifiConfig, true) > -1) {
			config.errorOccurredInConfig = 0;
		} else {
			config.errorOccurredInConfig = 1;
		}
	}

	abstract protected boolean setupCredentials(WifiConfiguration wifiConfiguration, WifiConfig option);

	abstract protected boolean setupEnterprise(WifiConfiguration wifiConfiguration, WifiConfig wifiConfig);

	private void configureEnterprise(WifiConfig config) {
		// An empty EAP type means no known method bit is set. The profile then fails before any
		// configuration is built.
		String enterpriseEap = getEapType(config);
		LogUtil.debug(TAG, "enterpriseEap = " + enterpriseEap);
		if (TextUtils.isEmpty(enterpriseEap)) {
			config.errorOccurredInConfig = 1;
			return;
		}

		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.status= WifiConfiguration.Status.ENABLED;
		wifiConfig.SSID = "\"" + config.getSsid() + "\"";
		wifiConfig.priority=40;
		wifiConfig.hiddenSSID = config.getHiddenFlag() != 0 ? true : false;
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		// enterprise config
		boolean configured = setupEnterprise(wifiConfig, config);

		// setupEnterprise has already filled in the enterprise fields, but a rejected or
		// unconfigured profile is never added.
		boolean created = false;
		// PEAP and TTLS profiles without a password are rejected
		if (config.password.equals("") &&
				(enterpriseEap.equals("PEAP")||enterpriseEap.equals("TTLS")) )
		{
			config.errorOccurredInConfig = 1;
		}
		else
		{
			// created stays false unless setup succeeded and the network was added, so either
			// failure yields error 1.
			if (configured)
			{
				int networkId = addNetwork(wifiConfig, true);
				created = (networkId>-1)?true:false;
			}

			if(created)
			{
				config.errorOccurredInConfig = 0;
			}
			else
			{
				config.errorOccurredInConfig = 1;
			}
		}

	}

	@Override
	public boolean apply(WifiConfig config) {
		if (WifiProfileManager.canApplyProfile(config)) {
			if (WifiProfileManager.isEnterpriseSecurityType(config)) {
				configureEnterprise(config);
			} else {
				configurePersonal(config);
			}
		} else {
			// 2 marks a profile that cannot be applied, distinct from 1 for a failed add.
			config.errorOccurredInConfig = 2;
		}
		// True only for code 0.
		return (config.errorOccurredInConfig == 0);
	}

	/**
	 * Configures the Wi-Fi profile. An already configured network with the same SSID gets its credentials updated,
	 * otherwise an enterprise network is created. Wi-Fi is turned on while configuring and turned off again afterwards
	 * if it was off before. The result is stored in the database.
	 * 
	 * @param option
	 *            the configuration of Wifi
	 * @see WifiConfig
	 */
	@Override
	public synchronized void configure(WifiConfig option) {
		// Nothing is changed, not even the database, when the support check fails.
		if (!WifiManagerUtils.isSupported()) {
			LogUtil.warn(TAG, "Don't support enterprise wifi, can not configured wifi ap.");
			return;
		}
		// The state before configuring is kept so Wi-Fi can be switched back off at the end.
		boolean wifiState = wifiManager.isWifiEnabled();
		DBAdapter dbAdapter = DBAdapter.getInstance();
		LogUtil.debug(TAG, "Wifi state : " + wifiState);
		if (!wifiState) {
			// Wi-Fi is switched on and waited for before any network is read or added.
			WifiProfileManager.enableWifiAndWait(wifiManager);
		}
		WifiManagerApi wifiManagerApi = WifiManagerProvider.getWifiManager();
		// Quoted form, to compare against the platform's SSID strings.
		String ssid = "\"" + option.ssid + "\"";
		boolean ssidExists = false;
		if (wifiManagerApi != null) {
			LogUtil.debug(TAG, "update WifiProfile Safe ");
			// When a WifiManagerApi is available it handles the whole profile, and the lookup of
			// saved networks below is skipped.
			if (wifiManagerApi.addNetwork(option)) {
				option.errorOccurredInConfig = 0;
			}else {
				option.errorOccurredInConfig = 1;
			}
		} else {
			try {
				List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
				// Only the first saved network with the same SSID is updated; the loop stops after
				// it.
				for (int i = 0; networks != null && i < networks.size(); i++) {
					if (WifiProfileManager.isSameSsid(networks.get(i).SSID, ssid)) {
						ssidExists = true;
						WifiConfiguration wifiConfiguration = networks.get(i);
						// Only identity and password change on the existing entry; its other
						// settings are kept.
						boolean ret = setupCredentials(wifiConfiguration, option);
						if (ret) {
							option.errorOccurredInConfig = 0;
						} else {
							option.errorOccurredInConfig = 1;
						}
						//Check currently connected WiFi Network
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						// Stays empty when there is no connection info.
						String currentSsid = "";
						if(wifiInfo!=null && wifiInfo.getSSID()!=null) {
							currentSsid = WifiProfileManager.stripQuotes(wifiInfo.getSSID());
						}
						// Matching saved entries are removed before the updated configuration is
						// added again.
						WifiProfileManager.removeMatchingNetworks(option, wifiManager.getConfiguredNetworks(), wifiManager, true, currentSsid);
						// The add result is not checked, so the error code reflects
						// setupCredentials only.
						addNetwork(wifiConfiguration, true);
						break;
					}
				}
			} catch (SecurityException e) {
				LogUtil.warn(TAG, "Problem configuring wifi networks: " + option.ssid);
				e.printStackTrace();
			}
			// Also reached when SecurityException was thrown before a match, so a new enterprise
			// network is created then too.
			if (!ssidExists) {
				configureEnterprise(option);
			}
		}
		// Runs on every path past the support check, recording success or failure.
		updateDatabase(option, dbAdapter);
		// Restores the off state only when this call turned Wi-Fi on.
		if(!wifiState) {
			LogUtil.debug(TAG, " wifi state: " + wifiState);
			wifiManager.setWifiEnabled(false);
			LogUtil.debug(TAG, "Disable wifi");
		}
	}
	
	String getEapType(WifiConfig option){
		int eacTypeValue = option.securityType;
		// Bits are checked in this order, so several set bits resolve to the first match. For
		// example, 0x50 (0x40 | 0x10) gives "TLS". No known bit gives "".
		if ((eacTypeValue & 0x40) > 0) {
			return "TLS";
		} else if ((eacTypeValue & 0x10) > 0) {
			return "PEAP";
		} else if  ((eacTypeValue & 0x100) > 0) {
			return "FAST";
		} else if  ((eacTypeValue & 0x20) > 0) {
			return "LEAP";
		} else if  ((eacTypeValue & 0x80) > 0) {
			return "TTLS";
		}
		return "";
	}	
}
