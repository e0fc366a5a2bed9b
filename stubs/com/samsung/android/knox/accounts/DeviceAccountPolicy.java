/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.DeviceAccountPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

import java.util.*;

public class DeviceAccountPolicy {
    private final Map<String, Object> state = new HashMap<>();
    @SuppressWarnings("unchecked") private List<String> list(String key) { return (List<String>) state.computeIfAbsent(key, x -> new ArrayList<String>()); }
    public boolean addAccountsToAdditionBlackList(String a0, List<String> a1) {  java.util.List<String> l = list("accountsadditionblacklist" + ":" + a0); for (String s : a1) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addAccountsToAdditionWhiteList(String a0, List<String> a1) {  java.util.List<String> l = list("accountsadditionwhitelist" + ":" + a0); for (String s : a1) if (!l.contains(s)) l.add(s);  return true; }
    public boolean clearAccountsFromAdditionBlackList(String a0) { list("accountsadditionblacklist" + ":" + a0).clear(); return true; }
    public boolean clearAccountsFromAdditionWhiteList(String a0) { list("accountsadditionwhitelist" + ":" + a0).clear(); return true; }
    public List<String> getSupportedAccountTypes() {
        List<String> types = new ArrayList<>();
        android.content.Context context = com.samsung.android.knox.EnterpriseDeviceManager.getContext();
        if (context != null) {
            for (android.accounts.AuthenticatorDescription d : android.accounts.AccountManager.get(context).getAuthenticatorTypes()) types.add(d.type);
        }
        return types;
    }
    public boolean removeAccountsByType(String type) {
        android.content.Context context = com.samsung.android.knox.EnterpriseDeviceManager.getContext();
        if (context == null) return false;
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        for (android.accounts.Account a : am.getAccountsByType(type)) am.removeAccountExplicitly(a);
        return true;
    }
}
