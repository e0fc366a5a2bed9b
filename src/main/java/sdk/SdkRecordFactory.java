package sdk;

import app.model.BaseParcelable;
import app.model.BinaryPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data that an SSO client app hands to the agent for itself or another app, kept while the agent
 * runs, under the record name and the owning package. Version 0 means done, 1 means not found.
 */
public final class SdkRecordFactory {
    private static final SdkRecordFactory instance = new SdkRecordFactory();
    private final Map<String, byte[]> records = new ConcurrentHashMap<>();

    private SdkRecordFactory() {
    }

    public static SdkRecordFactory getInstance() {
        return instance;
    }

    private static String key(String name, String ownerPackage) {
        return ownerPackage + "/" + name;
    }

    /** Stores payload as record name of ownerPackage; a null payload removes the record. */
    public BaseParcelable register(String name, byte[] payload, int action, String ownerPackage) {
        BaseParcelable result = new BaseParcelable();
        result.setName(name);
        if (payload == null) {
            records.remove(key(name, ownerPackage));
        } else {
            records.put(key(name, ownerPackage), payload);
        }
        result.setVersion(0);
        return result;
    }

    public BaseParcelable lookup(String name, String ownerPackage) {
        BaseParcelable result = new BaseParcelable();
        result.setName(name);
        result.setVersion(records.containsKey(key(name, ownerPackage)) ? 0 : 1);
        return result;
    }

    public BinaryPayload getBinary(String name, String ownerPackage) {
        BinaryPayload result = new BinaryPayload();
        result.setName(name);
        byte[] data = records.get(key(name, ownerPackage));
        result.setData(data);
        result.setVersion(data != null ? 0 : 1);
        return result;
    }
}
