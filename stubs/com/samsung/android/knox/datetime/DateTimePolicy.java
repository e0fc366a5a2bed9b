/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.datetime.DateTimePolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.datetime;

import java.util.*;

public class DateTimePolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean isDateTimeChangeEnabled() { return (Boolean) state.getOrDefault("datetimechange", true); }
    public boolean setDateTimeChangeEnabled(boolean a0) { state.put("datetimechange", a0); return true; }
}
