/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.KnoxConfigurationType): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.container;

import java.util.*;

public class KnoxConfigurationType {
    private String name;
    private final Map<String, Object> state = new HashMap<>();
    @SuppressWarnings("unchecked") private List<String> list(String key) { return (List<String>) state.computeIfAbsent(key, x -> new ArrayList<String>()); }
    public List<String> getAppInstallationList() { return new java.util.ArrayList<>(list("appinstallationlist")); }
    public boolean isBiometricAuthenticationEnabled(int a0) { return (Boolean) state.getOrDefault("biometricauthentication" + ":" + a0, true); }
    public void setAllowChangeDataSyncPolicy(List<String> a0, String a1, boolean a2) { state.put("changedatasyncpolicy" + ":" + a1, a2); }
    public void setAppInstallationList(ArrayList<String> a0) { state.put("appinstallationlist", new ArrayList<>(a0)); }

    public KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** A copy of this type under a new name, its settings copied. */
    public KnoxConfigurationType clone(String newName) {
        KnoxConfigurationType copy = this instanceof LightweightConfigurationType ? new LightweightConfigurationType(newName) : new KnoxConfigurationType(newName);
        for (Map.Entry<String, Object> e : state.entrySet()) {
            copy.state.put(e.getKey(), e.getValue() instanceof List ? new ArrayList<>((List<?>) e.getValue()) : e.getValue());
        }
        return copy;
    }
    public void setBiometricAuthenticationEnabled(int a0, boolean a1) { state.put("biometricauthentication" + ":" + a0, a1); }
    public void setDataSyncPolicy(List<String> a0, String a1, String a2) { state.put("datasyncpolicy" + ":" + a1, a2); }
    public void setForbiddenStrings(List<String> a0) { state.put("forbiddenstring", a0); }
    public void setMaximumCharacterOccurences(int a0) { state.put("maximumcharacteroccurence", a0); }
    public void setMaximumCharacterSequenceLength(int a0) { state.put("maximumcharactersequencelength", a0); }
    public void setMaximumNumericSequenceLength(int a0) { state.put("maximumnumericsequencelength", a0); }
    public void setMaximumTimeToLock(int a0) { state.put("maximumtimetolock", a0); }
    public void setPasswordMinimumLength(int a0) { state.put("passwordminimumlength", a0); }
    public void setPasswordMinimumLowerCase(int a0) { state.put("passwordminimumlowercase", a0); }
    public void setPasswordMinimumSymbols(int a0) { state.put("passwordminimumsymbol", a0); }
    public void setPasswordMinimumUpperCase(int a0) { state.put("passwordminimumuppercase", a0); }
    public void setPasswordQuality(int a0) { state.put("passwordquality", a0); }
}
