/*
 * Keeps one profile's policies keyed by uuid, loading them from the database on first use, and
 * reconciles them with a server-side collection. merge marks changed or dropped local policies and
 * adds new server ones; saveChanges then writes modified policies and deletes those marked
 * Deleted.
 */
package app.policy2;

import app.database.DBAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PolicyCollection {
    String profileId;
    Map<String, Policy> policies;

    public PolicyCollection(String profileId, Map<String, Policy> policies) {
        this.profileId = profileId;
        this.policies = policies;
    }

    /**
     * Loads only when nothing is held yet or a reload is asked; a map passed to the constructor is
     * used as is.
     */
    private synchronized void load(boolean reload) {
        if (policies == null || reload) {
            policies = DBAdapter.getInstance().
                    getClientPolicyMapByKeyG("profile_id =? "
                            , new String[]{profileId});
        }
    }

    /**
     * Does not call load, so the map must already be non-null.
     */
    public void addPolicy(Policy policy) {
        policies.put(policy.getUuid(), policy);
    }

    public Map<String, Policy> getPolicies() {
        load(false);
        return policies;
    }

    /**
     * Deletes the profile's rows first, then starts an empty map so no stale entries remain.
     */
    public void clearAll() {
        DBAdapter.getInstance().deleteClientPolicyProfiles("profile_id =? "
                , new String[]{profileId});
        policies = new HashMap<String, Policy>();
    }

    public void merge(PolicyCollection serverCollection) {
        /**
         * 取出本地的拿权限和服务器的权限对比
         * 如果和服务器不同设置为NotApplied，等待后继工作把它应用并保存台DB
         * 如果服务器没有，保留。待删除的权限
         */
        Map<String, Policy> policiesMap;
        // Local policies must be loaded before they are compared.
        load(false);
        Set<Map.Entry<String, Policy>> entries = policies.entrySet();
        Iterator<Map.Entry<String, Policy>> it;
        Map.Entry<String, Policy> me;
        // This is serverCollection's own map. The removals below take every local key out of it,
        // so the merge changes serverCollection.
        policiesMap = serverCollection.getPolicies();
        for (it = entries.iterator(); it.hasNext(); ) {
            me = it.next();
            String mapKey = me.getKey();
            Policy local = me.getValue();
            Policy server = policiesMap.get(mapKey);
            // A null server copy marks the local policy Deleted.
            local.mergeFrom(server);
            // Removing matched keys leaves only server policies with no local copy, which the next
            // loop adds.
            policiesMap.remove(mapKey);
        }
        // Adding new policy
        for (Map.Entry<String, Policy> e : policiesMap.entrySet()) {
            // New policies are added as they are; one built with the value constructor is already
            // modified, so saveChanges writes it.
            policies.put(e.getKey(), e.getValue());
        }
    }

    public void saveChanges() {
        // Especially, the deleted policies should be removed from local DB.
        Iterator<Policy> it  = getPolicies().values().iterator();
        while(it.hasNext())
        {
            Policy policy = it.next();
            if (policy.isModified()) {
                if (policy.getResult() == Policy.PolicyResult.Deleted) {
                    // Delete local policy.
                    DBAdapter.getInstance().deleteClientPolicyProfiles("policy_uuid =?"
                            ,new String[]{policy.getUuid()});
                    // Removing through the iterator keeps the loop valid while the map shrinks.
                    it.remove();
                } else {
                    // Save it to DB.
                    DBAdapter.getInstance().insertClientPolicyProfile(policy);
                }
            }
        }
    }
}
