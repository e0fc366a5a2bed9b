package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.log.LogUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/** network utility class*/
public final class NetworkUtils {
	
	/** get ipv4 address from given address list
	  *  
	  */
	public static String getIpv4Address(ArrayList<InetAddress> allAddress){
		if(allAddress == null){
			return null;
		}
		for(InetAddress addr: allAddress){
			// Returns the first non-loopback IPv4 address in list order. IPv6 addresses are
			// skipped and link-local IPv4 is not filtered.
			if((addr != null) && !addr.isLoopbackAddress() && addr instanceof Inet4Address){
				return addr.getHostAddress();
			}
		}

		return null;
	}
	
	/** 
	 * get all ip address of current device
	 * 
	 * @return list of addresses
	 */
	private static ArrayList<InetAddress> getAllInetAddresses(){
		try {					   
            ArrayList<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            ArrayList<InetAddress> result = new ArrayList<InetAddress>();
            // Interface order decides which IPv4 address getIpv4Address picks.
            for(NetworkInterface ni: nis){
            	result.addAll(Collections.list(ni.getInetAddresses()));
            }
            
            return result;
		} catch (SocketException e) {
			LogUtil.error("NetworkUtils", e.getMessage());
		}

        // getIpv4Address passes this null through, so getLocalIpAddress returns null.
        return null;
	}
	
	/**
	 * Get the ip(ipv4) for current device.
	 * 
	 * @return local ip, null if no local address
	 */
	public static String getLocalIpAddress(){
		return getIpv4Address(getAllInetAddresses());
	}
	
	
	/** check network is available */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return false;
		}

		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// The active network must exist and be connected.
		return activeInfo != null && activeInfo.isConnected();
	}
	
	/** Check if url host matches the hostname pattern resource */
	public static boolean isHostValid(Context context,Uri url) {
		// Uri.EMPTY is compared by reference. Another empty Uri still returns false at the host
		// check below.
		if (url == null || url == Uri.EMPTY) {
			return false;
		}

		if (StringUtils.isEmpty(url.getHost())) {
			return false;
		}
		String hostname_regex = context.getString(R.string.host_pattern);
		// Pattern.matches requires the whole host to match, not a substring.
		return Pattern.matches(hostname_regex, url.getHost());
	}
	
	/**
	 * Check if current network connected type is Wifi
	 * @return true if network is on wifi; false otherwise.
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager conectivityManager = (ConnectivityManager) IdentityApplication.getInstance().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = conectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null result means the device reports no Wi-Fi network type.
		if (network_info != null) {
			return network_info.isConnected();
		}
		LogUtil.debug("NetworkUtils", "Wifi is not suppported in this device");
		return false;
	}
}
