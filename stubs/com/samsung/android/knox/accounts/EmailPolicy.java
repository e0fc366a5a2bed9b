/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.EmailPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

import java.util.*;

public class EmailPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean allowAccountAddition(boolean a0) { state.put("accountaddition", a0); return true; }
    public boolean getAllowEmailForwarding(String a0) { return (Boolean) state.getOrDefault("emailforwarding" + ":" + a0, true); }
    public boolean getAllowHtmlEmail(String a0) { return (Boolean) state.getOrDefault("htmlemail" + ":" + a0, true); }
    public boolean isAccountAdditionAllowed() { return (Boolean) state.getOrDefault("accountaddition", true); }
    public boolean setAllowEmailForwarding(String a0, boolean a1) { state.put("emailforwarding" + ":" + a0, a1); return true; }
    public boolean setAllowHtmlEmail(String a0, boolean a1) { state.put("htmlemail" + ":" + a0, a1); return true; }
}
