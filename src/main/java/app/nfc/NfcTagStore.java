package app.nfc;

import android.nfc.NfcAdapter;

import com.telravio.directcontrol.IdentityApplication;

import java.util.HashSet;
import java.util.Set;

import app.prefs.PrefUtils;

/**
 * The NFC tags registered for unlocking the app (kept by their hex id) and the state of the
 * device's NFC.
 */
public final class NfcTagStore {

    private static final String PREF_REGISTERED_TAGS = "nfc_registered_tags";

    private NfcTagStore() {
    }

    public static String toTagId(byte[] id) {
        StringBuilder hex = new StringBuilder();
        if (id != null) {
            for (byte b : id) {
                hex.append(String.format("%02X", b & 0xff));
            }
        }
        return hex.toString();
    }

    public static boolean registerTag(String tagId) {
        Set<String> tags = new HashSet<>(PrefUtils.getStringSet(PREF_REGISTERED_TAGS, new HashSet<>()));
        tags.add(tagId);
        return PrefUtils.setStringSet(PREF_REGISTERED_TAGS, tags);
    }

    public static boolean isRegisteredTag(String tagId) {
        return tagId != null && PrefUtils.getStringSet(PREF_REGISTERED_TAGS, new HashSet<>()).contains(tagId);
    }

    public static boolean hasRegisteredTag() {
        return !PrefUtils.getStringSet(PREF_REGISTERED_TAGS, new HashSet<>()).isEmpty();
    }

    public static boolean isSupported() {
        return NfcAdapter.getDefaultAdapter(IdentityApplication.getInstance()) != null;
    }

    public static boolean isEnabled() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(IdentityApplication.getInstance());
        return adapter != null && adapter.isEnabled();
    }

    /**
     * NFC unlock can be used: the device has NFC and it is on.
     */
    public static boolean isNfcLockEnabled() {
        return isEnabled();
    }
}
