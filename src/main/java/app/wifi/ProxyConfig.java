/*
 * Turns a JSON string of Wi-Fi proxy settings into a ProxyConfig and back. parse reads the proxy
 * type, create picks which fields to read for that type and fills a ProxyConfigBuilder, and build
 * copies the builder's values into a new ProxyConfig. toJson writes the object back out under the
 * same JSON keys that parse reads.
 */
package app.wifi;

import android.text.TextUtils;

import app.cipher.CipherController;
import app.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store Proxy configurations of Wi-Fi. 
 */
public class ProxyConfig {

	private static final String TAG = "i";
	
	String type;
	String server;
	int port;
	String pacUrl;
	String username;
	String password;
	
	/**
	 * Returns null for a null or empty string and for text that is not a JSON object; a missing
	 * "ProxyType" key counts as "None".
	 */
	public static ProxyConfig parse(String jsonConfigsInfo, boolean encryption) {
		if (TextUtils.isEmpty(jsonConfigsInfo)) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject(jsonConfigsInfo);
			String proxyType = json.optString("ProxyType", "None");
			return ProxyConfig.create(proxyType, json, encryption);
		} catch (JSONException e) {
			LogUtil.errorException(TAG, e);
		}
		return null;
	}
	
	/**
	 * "Manual" reads server, port and credentials, and "Auto" reads only the PAC URL. Any other
	 * type, including "None" and unknown strings, keeps only its type, so its strings stay null
	 * and its port stays 0. Missing keys become "" or 0 through optString and optInt.
	 */
	static ProxyConfig create(String proxyType, JSONObject json, boolean encryption) {
		switch (proxyType) {
			case "Manual":
				return new ProxyConfig.ProxyConfigBuilder()
						.setType(proxyType)
						.setServer(json.optString("ProxyServer"))
						.setPort(json.optInt("ProxyServerPort"))
						.setUsername(json.optString("ProxyUsername"))
						.setPassword(json.optString("ProxyPassword"), encryption)
						.build();
			case "Auto":
				return new ProxyConfig.ProxyConfigBuilder()
						.setType(proxyType)
						.setPacUrl(json.optString("ProxyPACURL"))
						.build();
			case "None":
				return new ProxyConfig.ProxyConfigBuilder().setType(proxyType).build();
		}
		return new ProxyConfig.ProxyConfigBuilder().setType(proxyType).build();
	}

	/**
	 * All six fields are written whatever the type; org.json's put drops a key whose value is
	 * null. The password goes out as stored, so it is ciphertext if parse ran with encryption set.
	 */
	public static String toJson(ProxyConfig config) {
		if (config == null) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject();
			json.put("ProxyType", config.type);
			json.put("ProxyServer", config.server);
			json.put("ProxyServerPort", config.port);
			json.put("ProxyPACURL", config.pacUrl);
			json.put("ProxyUsername", config.username);
			json.put("ProxyPassword", config.password);
			return json.toString();
		} catch (JSONException e) {
			LogUtil.errorException(TAG, e);
		}
		return null;
	}

	/**
	 * Only build calls this, so every instance takes its values from a builder.
	 */
	private ProxyConfig(ProxyConfigBuilder builder) {
		this.type = builder.getType();
		this.server = builder.getServer();
		this.port = builder.getPort();
		this.pacUrl = builder.getPacUrl();
		this.username = builder.getUsername();
		this.password = builder.getPassword();
	}

	public static final class ProxyConfigBuilder {
		private String type;
		private String server;
		private String username;
		private String password;
		private String pacUrl;
		private int port;

		public ProxyConfig build() {
			return new ProxyConfig(this);
		}

		ProxyConfigBuilder setType(String type) {
			this.type = type;
			return this;
		}

		ProxyConfigBuilder setServer(String server) {
			this.server = server;
			return this;
		}

		ProxyConfigBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		/**
		 * With encryption set, the stored value is CipherController's output, not the plain
		 * password.
		 */
		ProxyConfigBuilder setPassword(String password, boolean encryption) {
			if(encryption) {
				this.password = CipherController.getInstance().encrypt(password);
			} else {
				this.password = password;
			}
			return this;
		}

		ProxyConfigBuilder setPacUrl(String pacUrl) {
			this.pacUrl = pacUrl;
			return this;
		}

		ProxyConfigBuilder setPort(int port) {
			this.port = port;
			return this;
		}

		String getServer() {
			return server;
		}

		String getType() {
			return type;
		}

		String getPacUrl() {
			return pacUrl;
		}

		String getUsername() {
			return username;
		}

		String getPassword() {
			return password;
		}

		int getPort() {
			return port;
		}
	}
}
