package knox.provider;

/**
 * One sub-value row of a Knox profile policy (table subprofilevalue): the policy key, the value (for the data sync
 * policies "appName|property") and its status (1 = pending removal).
 */
public class SubProfileValue {
    public final int policyKey;
    public final String subValue;
    public final int status;

    public SubProfileValue(int policyKey, String subValue, int status) {
        this.policyKey = policyKey;
        this.subValue = subValue;
        this.status = status;
    }

    @Override
    public String toString() {
        return policyKey + ":" + subValue + ":" + status;
    }
}
