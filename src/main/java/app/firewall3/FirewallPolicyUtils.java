/*
 * Keeps a fixed table between six numeric payload ids and firewall field names, and registers its
 * reverse under a payload key in payloadMaps. It also turns a stored rule summary into localized,
 * line-broken display text. Both tables are filled once, when the class loads.
 */
package app.firewall3;

import android.content.Context;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

/**
 * Helpers for firewall policy payloads and their display text.
 */
public final class FirewallPolicyUtils {
	
	
	public static Map<String, Map<String, Integer>> payloadMaps = new HashMap<String, Map<String, Integer>>();
	private static HashMap<Integer, String> idToName = new HashMap<Integer, String>();
	private static HashMap<String, Integer> nameToId;
	
	static {
		idToName.put(0x384, "IptablesAllowRules");
		idToName.put(0x385, "IptablesDenyRules");
		idToName.put(0x386, "IptablesRerouteRules");
		idToName.put(0x387, "IptablesProxyRules");
		idToName.put(0x38B, "NetworkForMarket");
		idToName.put(0x38C, "IptablesRedirectExceptionsRules");
		
		// Built only after idToName is filled, as its inverse; later changes to idToName are not
		// copied here.
		nameToId = new HashMap<String, Integer>();
		for (Integer id : idToName.keySet()) {
			nameToId.put(idToName.get(id), id);
		}
		
		payloadMaps.put("com.telravio.mobile.firewall.safe.payload", nameToId);
	}
	
	
	public static String getDisplaySummary(String summary) {
		
		LogUtil.debug("FirewallPolicyManagerUltility", "getDisplaySummary Begain");
		if (summary!=null) {
			
			Context context = IdentityApplication.getInstance();

			StringBuilder sb =new StringBuilder();
			sb.setLength(0);
			// StringUtils.split drops empty tokens, so "a;;b" comes out as "a;b". A token equal to
			// "*" becomes the localized all label, so "*;wifi,data" gives "<all>;wifi,data".
			for(String item:StringUtils.split(summary, ";")) {
				if(sb.length()>0) {
					sb.append(";");
				}
				if (item.equalsIgnoreCase("*")) {
					sb.append(context.getString(R.string.all));
				} else {
					sb.append(item);
				}
			}
			summary = sb.toString();
			// These replacements match substrings anywhere in the text. The comma step must stay
			// last because "*," needs its comma, so "<all>;wifi,data" ends as "<all>;<wifi>", a
			// line break, then "<data>".
			summary = StringUtils.replace(summary, "*,",
					context.getString(R.string.all) + ",");
			summary = StringUtils.replace(summary, "data",
					context.getString(R.string.data));
			summary = StringUtils.replace(summary, "remote",
					context.getString(R.string.remote));
			summary = StringUtils.replace(summary, "local",
					context.getString(R.string.local));
			summary = StringUtils.replace(summary, "wifi",
					context.getString(R.string.wifi_string));
			summary = StringUtils.replace(summary, ",",
					System.getProperty("line.separator"));
			return summary;
		} 
		// A null summary gives null.
		return null;
	}
	
	/**
	 * Hands out the live map rather than a copy, so a caller's edits reach every later reader.
	 */
	public static HashMap<Integer, String> getIdToName() {
		return idToName;
	}

}
