package knox.provider;

import java.util.Map;

import app.database.DBAdapter;

/**
 * Records the results of the container-side policies in the knox_status table, which the
 * compliance counts and the status screens read with DBAdapter.getKnoxStatusMap(key). A result is
 * 1 when applied and 2 when it failed.
 */
public final class PolicyReporter {

    private PolicyReporter() {
    }

    public static void report(String key, boolean success) {
        DBAdapter.getInstance().saveKnoxStatus(null, key, success ? 1 : 2);
    }

    /**
     * The key gets 1 when all of total succeeded; each entry of results is stored under the key,
     * a Boolean as 1 or 2 and a number as it is.
     */
    public static void report(String key, int total, int succeeded, Map<String, ?> results) {
        DBAdapter db = DBAdapter.getInstance();
        if (results != null) {
            for (Map.Entry<String, ?> entry : results.entrySet()) {
                Object value = entry.getValue();
                int result = value instanceof Number ? ((Number) value).intValue()
                        : (Boolean.TRUE.equals(value) ? 1 : 2);
                db.saveKnoxStatus(key, entry.getKey(), result);
            }
        }
        db.saveKnoxStatus(null, key, total == succeeded ? 1 : 2);
    }
}
