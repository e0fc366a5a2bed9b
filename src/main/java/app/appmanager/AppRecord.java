package app.appmanager;

/**
 * Base record of an app entry.
 */
public class AppRecord {
    public long rowId;
    /**
     * WebApp equality, hashing and every repository lookup key on this field.
     */
    public String rowKey;
    public String description;
    public String icon;
    public String packageVersion;
    public String displayName;
    public boolean secure;
}
