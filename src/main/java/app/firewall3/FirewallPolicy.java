/*
 * Declares the firewall operations the app relies on: adding, reading, removing and clearing
 * allow, deny, reroute, proxy and redirect-exception rule lists, switching the rule engine, proxy
 * and URL filtering on or off, and reading or setting a network type.
 */
package app.firewall3;

import java.util.List;

public interface FirewallPolicy{
	boolean cleanAllowRules();
	boolean removeDenyRules(List<String> rules);
	int getNetworkForMarket();
	boolean addAllowRules(List<String> rules);
	boolean setNetworkForMarket(int networkType);
	List<String> getProxyRules();
	boolean setUrlFilterReportEnabled(boolean enable);
	boolean setUrlFilterEnabled(boolean enable);
	boolean setIptablesOption(boolean status);
	List<String> getRedirectExceptionRules();
	boolean cleanRedirectExceptionRules();
	boolean cleanDenyRules();
	/**
	 * Takes the proxy address and port as two strings instead of a rule list.
	 */
	boolean setProxyRules(String ip, String port);
	boolean addDenyRules(List<String> rules);
	boolean addRerouteRules(List<String> rules);
	List<String> getAllowRules();
	boolean setProxyOption(boolean status);
	boolean getIptablesOption();
	boolean setUrlFilterList(List<String> rules);
	List<String> getRerouteRules();
	List<String> getDenyRules();
	boolean cleanRerouteRules();
	boolean addRedirectExceptionRules(List<String> rules);
	boolean cleanProxyRules();
	
}
