/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.TimaKeystore): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

import java.util.*;

public class TimaKeystore {
    private final Map<String, Object> state = new HashMap<>();
    public boolean enableTimaKeystore(boolean a0) { state.put("timakeystore", a0); return true; }
    public boolean isTimaKeystoreEnabled() { return (Boolean) state.getOrDefault("timakeystore", false); }
}
