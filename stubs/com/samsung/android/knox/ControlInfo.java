/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.ControlInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox;

import java.util.List;

/** One administrator's entries in a device list (black/white lists). */
public class ControlInfo<T> {
    public String adminPackageName;
    public List<T> entries;
}
