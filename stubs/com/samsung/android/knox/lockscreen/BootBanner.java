/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.lockscreen.BootBanner): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.lockscreen;

import java.util.*;

public class BootBanner {
    private final Map<String, Object> state = new HashMap<>();
    public boolean enableRebootBanner(boolean a0) { state.put("rebootbanner", a0); return true; }
    public boolean isRebootBannerEnabled() { return (Boolean) state.getOrDefault("rebootbanner", false); }
}
