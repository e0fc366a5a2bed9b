package app.device.model;

/**
 * The user lookup response of the server (user properties, groups and the additional attributes
 * asked for), filled by parsers.UserLookupResultParser.
 */
public class UserLookupResult extends BaseRecord {
    public String displayName;
    public String description;
    public String mobileNumber;
    public String officeNumber;
    public String homeNumber;
    public String emailAddress;
    public String locked;
    public String enabled;
    public String uuid;
    public String canonicalName;
    public String path;
    public String givenName;
    public String initials;
    public String surname;
    public String telephoneNumber;
    public String streetAddress;
    public String locality;
    public String state;
    public String country;
    public String postalCode;
    public String[] groups;
    public String[] additionalAttributeNames;
    public Object[] additionalAttributes;
}
