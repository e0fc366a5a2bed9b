/*
 * Stores the single EnableTimaKeyStore setting as profile type 26 through the inherited policyDb
 * and caches it along with the key store enable state from the status map. The lazily created
 * singleton loads its state when it is constructed. saveProfile replaces the type-26 rows, sets a
 * change flag and then reloads. Every load sends a group policy update broadcast with content type
 * 120.
 */
package knox.timakeystore;

import android.content.ContentValues;
import android.content.Intent;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Map;

import app.policy7.PolicyMapping;
import app.policy7.KeyedPolicyHandler;
import app.broadcast.LocalBroadcaster;
import app.prefs.PrefUtils;

public final class TimaKeyStorePolicy extends KeyedPolicyHandler<SimplePolicy> {
    private static TimaKeyStorePolicy instance;
    private Integer enableState;
    private int activeCount;
    private String policyValue;

    private TimaKeyStorePolicy() {
        loadState();
    }

    public static TimaKeyStorePolicy getInstance() {
        // The first call constructs the instance, which runs loadState and so reads the database
        // and sends a broadcast.
        if (instance == null) {
            instance = new TimaKeyStorePolicy();
        }

        return instance;
    }

    private void broadcastPolicyUpdate() {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type", 120);
        LocalBroadcaster.getInstance(IdentityApplication.getInstance()).sendBroadcast(intent);
    }

    @Override
    protected boolean shouldCheckSavedOwnership() {
        return false;
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        return TimaKeyStorePayloads.getPayloads();
    }

    @Override
    protected Map<Integer, SimplePolicy> getPolicyValues(String profileUUID) {
        return policyDb.getProfilePolicies(26);
    }

    public Integer getEnableState() {
        return enableState;
    }

    public int getActiveCount() {
        return this.activeCount;
    }

    public String getPolicyValue() {
        return this.policyValue;
    }

    /**
     * Clears only the cached fields; stored rows stay, so the next loadState restores them.
     */
    public void reset() {
        this.policyValue = null;
        this.enableState = null;
        this.activeCount = 0;
    }

    public void clearProfile() {
        policyDb.deleteProfiles(26);
    }

    @Override
    public void saveProfile(NSDictionary policyMap) {
        NSObject value = policyMap.objectForKey("EnableTimaKeyStore");
        ArrayList<ContentValues> valuesList = new ArrayList<>();

        // A missing key leaves the list empty, so the delete below wipes the stored value and
        // nothing is inserted.
        if (value != null) {
            ContentValues values = new ContentValues();
            values.put("policykey", 5801);
            values.put("policyvalue", value.toString());
            values.put("profiletype", 26);
            valuesList.add(values);
        }

        // Deleting before inserting leaves this method's write as the only type-26 row.
        policyDb.deleteProfiles(26);
        policyDb.insertAll("profile", valuesList);
        // the Knox side applies the TIMA key store policy once it is flagged changed
        PrefUtils.setBoolean("KNOX_TIME_KEYSTORE_CHANGED", true);
        // Reloading after the write makes getPolicyValue and getEnableState reflect the new
        // profile and notifies listeners.
        loadState();
    }

    public void loadState() {
        Map<Integer, String> pvalues = policyDb.getPolicyValueMap(26);
        this.policyValue = pvalues.get(5801);
        activeCount = 0;
        Map<String, Integer> map = policyDb.getKnoxStatusMap("knox_timakeystore");
        // This is null when the status map has no enable entry.
        enableState = map.get("knox_timakeystore_enable");

        // States 2 and 3 count as an active key store
        if (enableState != null && (enableState == 3 || enableState == 2)) {
            // activeCount can only be 0 or 1: state 3 gives 1, while state 1 or null gives 0.
            activeCount++;
        }

        broadcastPolicyUpdate();
    }
}
