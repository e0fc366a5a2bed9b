/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.restriction.PhoneRestrictionPolicy): a plain device model for builds and tests, not the maker's code.
   SIM PIN results: 0 success, 1 wrong PIN, 2 already in that state. The stand-in SIM's PIN starts as "0000". */
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    private static final int OK = 0, WRONG_PIN = 1, ALREADY = 2;
    private String simPin = "0000";
    private boolean simPinLocked;
    private String incomingCallRestriction;

    public synchronized int enableSimPinLock(String pin) {
        if (!simPin.equals(pin)) return WRONG_PIN;
        if (simPinLocked) return ALREADY;
        simPinLocked = true;
        return OK;
    }
    public synchronized int disableSimPinLock(String pin) {
        if (!simPin.equals(pin)) return WRONG_PIN;
        if (!simPinLocked) return ALREADY;
        simPinLocked = false;
        return OK;
    }
    public synchronized int changeSimPinCode(String current, String next) {
        if (!simPin.equals(current) || next == null || next.length() < 4) return WRONG_PIN;
        simPin = next;
        return OK;
    }
    public synchronized boolean setIncomingCallRestriction(String pattern) { incomingCallRestriction = pattern; return true; }
    public synchronized boolean removeIncomingCallRestriction() { incomingCallRestriction = null; return true; }
}
