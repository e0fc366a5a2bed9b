/*
 * Holds four facts about a profile: display name, identifier, version and the removal flag. An
 * instance is filled either through setters or from a parsed plist dictionary. Equality and
 * hashing cover all four fields. The text fields start as empty strings, the version at 0 and the
 * flag at false.
 */
package app.policy6;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class ProfileInfo {
    private String displayName = "";
    private String identifier = "";
    private int version;
    private boolean removalDisallowed;

    public ProfileInfo() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getVersion() {
        return version;
    }

    public boolean isRemovalDisallowed() {
        return removalDisallowed;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Equal only when all four fields match. Null and other types give false.
     */
    public boolean equals(Object other) {
        if (other == null || !(other instanceof ProfileInfo)) {
            return false;
        } else {
            ProfileInfo o = (ProfileInfo) other;
            return o.getDisplayName().equals(this.displayName) && o.getIdentifier().equals(this.identifier) && o.getVersion() == this.version && o.isRemovalDisallowed() == this.removalDisallowed;
        }
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRemovalDisallowed(boolean removalDisallowed) {
        this.removalDisallowed = removalDisallowed;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int hashCode() {
        // Null-safe hash on a base of 31 over the same four fields that equals compares, so equal
        // objects hash alike.
        int result = displayName == null ? 0 : displayName.hashCode();
        result = 31 * result + (identifier == null ? 0 : identifier.hashCode());
        result = 31 * result + version;
        result = 31 * result + (removalDisallowed ? 1 : 0);
        return result;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Example output: [displayName:Wi-Fi, identifier:w1, version:2, removalDisallowed:false,
        // ], with a separator left before the closing bracket.
        buff.append("[").append("displayName:").append(this.displayName).append(", ").append("identifier:").append(this.identifier).append(", ").append("version:").append(this.version).append(", ").append("removalDisallowed:").append(this.removalDisallowed).append(", ").append("]");
        return buff.toString();
    }

    /**
     * name, id and version are cast to fixed wrapper types, so a value of another type throws
     * ClassCastException. removalDisallowed is read through its text form and re-parsed as a
     * NSNumber, so it need not be stored as one.
     */
    public ProfileInfo(NSDictionary dict) {
        // objectForKey gives null for a missing key, and the call on that null throws
        // NullPointerException, so each of the four keys has to be present.
        this.setDisplayName(((NSString) dict.objectForKey("name")).toString());
        this.setIdentifier(((NSString) dict.objectForKey("id")).toString());
        this.setVersion(((NSNumber) dict.objectForKey("version")).intValue());
        this.setRemovalDisallowed(new NSNumber(dict.objectForKey("removalDisallowed").toString()).boolValue());
    }
}
