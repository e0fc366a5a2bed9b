/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.BasePasswordPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.container;

import java.util.*;
import android.content.ComponentName;
import android.content.Context;

public class BasePasswordPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public long getMaximumTimeToLock(ComponentName a0) { return (Long) state.getOrDefault("maximumtimetolock", 0L); }
    public long getPasswordExpirationTimeout(ComponentName a0) { return (Long) state.getOrDefault("passwordexpirationtimeout", 0L); }
    public int getPasswordHistoryLength(ComponentName a0) { return (Integer) state.getOrDefault("passwordhistorylength", 0); }
    public int getPasswordMinimumLength(ComponentName a0) { return (Integer) state.getOrDefault("passwordminimumlength", 0); }
    public int getPasswordQuality(ComponentName a0) { return (Integer) state.getOrDefault("passwordquality", 0); }
    public boolean isActivePasswordSufficient() { return getPasswordQuality(null) == 0 && getPasswordMinimumLength(null) == 0; }
    public void setMaximumTimeToLock(ComponentName a0, long a1) { state.put("maximumtimetolock", a1); }
    public void setPasswordExpirationTimeout(ComponentName a0, long a1) { state.put("passwordexpirationtimeout", a1); }
    public void setPasswordHistoryLength(ComponentName a0, int a1) { state.put("passwordhistorylength", a1); }
    public void setPasswordMinimumLength(ComponentName a0, int a1) { state.put("passwordminimumlength", a1); }
    public void setPasswordQuality(ComponentName a0, int a1) { state.put("passwordquality", a1); }
}
