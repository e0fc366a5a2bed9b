/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.RCPPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.container;

import java.util.*;

public class RCPPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean allowMoveAppsToContainer(boolean a0) { state.put("moveappstocontainer", a0); return true; }
    public boolean allowMoveFilesToContainer(boolean a0) { state.put("movefilestocontainer", a0); return true; }
    public boolean allowMoveFilesToOwner(boolean a0) { state.put("movefilestoowner", a0); return true; }
    public boolean getAllowChangeDataSyncPolicy(String a0, String a1) { return (Boolean) state.getOrDefault("changedatasyncpolicy" + ":" + a0 + ":" + a1, true); }
    public boolean isMoveFilesToContainerAllowed() { return (Boolean) state.getOrDefault("movefilestocontainer", true); }
    public boolean isMoveFilesToOwnerAllowed() { return (Boolean) state.getOrDefault("movefilestoowner", true); }
    public boolean setAllowChangeDataSyncPolicy(List<String> a0, String a1, boolean a2) { for (String app : a0) state.put("changedatasyncpolicy" + ":" + app + ":" + a1, a2); return true; }
}
