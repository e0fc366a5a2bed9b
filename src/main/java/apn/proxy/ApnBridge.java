package apn.proxy;

/**
 * APN operations available on SAFE devices.
 */
public interface ApnBridge {

    /**
     * Return true if the APN entry is set to default. Otherwise it will return false.
     */
    boolean setDefaultApnId(long id);

    boolean updateApnJson(String apnJson);

    /**
     * Callers treat a returned id of -1 as a failed creation.
     */
    long createApnJson(String apnJson);

    boolean deleteApn(long id);

    String getUserDefaultApnJson();
}
