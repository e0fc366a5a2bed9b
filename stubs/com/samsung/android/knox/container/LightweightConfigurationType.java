/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.LightweightConfigurationType): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.container;

import java.util.*;

public class LightweightConfigurationType extends KnoxConfigurationType {
    public LightweightConfigurationType(String name) {
        super(name);
    }
    private final Map<String, Object> folder = new HashMap<>();
    public void setFolderHeaderTitle(String a0) { folder.put("folderheadertitle", a0); }
}
