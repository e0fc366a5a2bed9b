/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.nfc.NfcPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.nfc;

import java.util.*;

public class NfcPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean allowNFCStateChange(boolean a0) { state.put("nfcstatechange", a0); return true; }
    public boolean isNFCStateChangeAllowed() { return (Boolean) state.getOrDefault("nfcstatechange", true); }
    public boolean startNFC(boolean a0) { if (!isNFCStateChangeAllowed()) return false; state.put("nfc", a0); return true; }
}
