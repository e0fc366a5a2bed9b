/*
 * Turns a user lookup response into a UserLookupResult. parse decodes nested layers, since Result,
 * UserObject, Properties and AdditionalAttributes each arrive as JSON text inside a string, copies
 * the groups, then hands the user object to readProperties and, when attribute names were given,
 * to readAdditionalAttributes. Errors in the outer layers propagate as JSONException, while the
 * two helpers log their own JSON errors and return, leaving a partly filled result.
 */
package parsers;

import app.device.model.UserLookupResult;

import app.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLookupResultParser {
    /**
     * Names to look up under AdditionalAttributes; their order fixes the order of
     * additionalAttributes, and null or an empty array skips that lookup entirely.
     */
    private String[] attributeNames;

    public UserLookupResultParser(String[] attributeNames) {
        this.attributeNames = attributeNames;
    }

    /**
     * Fills additionalAttributes index by index in the order of attributes. Each slot holds a
     * String[] of that attribute's values, or "" when the name is absent or its value is not an
     * array. If the
     * AdditionalAttributes key is missing, every slot stays null. A JSON error is logged, not
     * thrown, and leaves additionalAttributes unset, though additionalAttributeNames is already
     * assigned.
     */
    private void readAdditionalAttributes(JSONObject userObject, UserLookupResult result, String[] attributes) {
        try {
            result.additionalAttributeNames = attributes;
            Object[] resultAttributes = new Object[attributes.length];

            if (!userObject.has("AdditionalAttributes")) {
                LogUtil.error("UserLookupResultParser", "Additional attributes key not present");
                result.additionalAttributes = resultAttributes;
                return;
            }

            // The value is JSON text stored as a string, so it is parsed a second time; malformed
            // text lands in the catch below.
            JSONObject additionalAttributes = new JSONObject(userObject.getString("AdditionalAttributes"));

            // i tracks the slot matching the current name, e.g. names {"dept","title"} with
            // {"dept":["A","B"],"title":"x"} give [["A","B"], ""].
            int i = 0;
            for (String attr : attributes) {
                if (additionalAttributes.has(attr)) {
                    JSONArray array = additionalAttributes.optJSONArray(attr);
                    if (array != null) {
                        String[] temp = new String[array.length()];
                        for (int j = 0; j < array.length(); j++) {
                            temp[j] = array.getString(j);
                        }
                        resultAttributes[i] = temp;
                    } else {
                        resultAttributes[i] = "";
                    }
                } else {
                    resultAttributes[i] = "";
                }
                i++;
            }
            result.additionalAttributes = resultAttributes;

        } catch (JSONException e) {
            LogUtil.errorWithCause("UserLookupResultParser", "Failed to parse UserObject json response:", e);
        }
    }

    /**
     * Copies each known key of the Properties object into the matching result field when present;
     * absent keys leave the field untouched. A missing Properties key logs and returns with every
     * field unset, and a JSON error partway keeps the fields set before it.
     */
    private void readProperties(JSONObject userObject, UserLookupResult result) {
        try {
            if (!userObject.has("Properties")) {
                LogUtil.error("UserLookupResultParser", "Failed to find properties key");
                return;
            }

            // Like the other nested layers, Properties is a string holding JSON and is parsed
            // again here.
            JSONObject properties = new JSONObject(userObject.getString("Properties"));

            if (properties.has("DisplayName")) {
                result.displayName = properties.getString("DisplayName");
            }

            if (properties.has("Description")) {
                result.description = properties.getString("Description");
            }

            if (properties.has("MobileNumber")) {
                result.mobileNumber = properties.getString("MobileNumber");
            }

            if (properties.has("OfficeNumber")) {
                result.officeNumber = properties.getString("OfficeNumber");
            }

            if (properties.has("HomeNumber")) {
                result.homeNumber = properties.getString("HomeNumber");
            }

            if (properties.has("EmailAddress")) {
                result.emailAddress = properties.getString("EmailAddress");
            }

            if (properties.has("Locked")) {
                result.locked = properties.getString("Locked");
            }

            if (properties.has("Enabled")) {
                result.enabled = properties.getString("Enabled");
            }

            if (properties.has("Uuid")) {
                result.uuid = properties.getString("Uuid");
            }

            if (properties.has("CanonicalName")) {
                result.canonicalName = properties.getString("CanonicalName");
            }

            if (properties.has("Path")) {
                result.path = properties.getString("Path");
            }

            if (properties.has("givenName")) {
                result.givenName = properties.getString("givenName");
            }

            if (properties.has("initials")) {
                result.initials = properties.getString("initials");
            }

            if (properties.has("sn")) {
                result.surname = properties.getString("sn");
            }

            // Runs after the EmailAddress check, so when both keys exist the mail value overwrites
            // emailAddress.
            if (properties.has("mail")) {
                result.emailAddress = properties.getString("mail");
            }

            if (properties.has("telephoneNumber")) {
                result.telephoneNumber = properties.getString("telephoneNumber");
            }

            if (properties.has("streetAddress")) {
                result.streetAddress = properties.getString("streetAddress");
            }

            if (properties.has("l")) {
                result.locality = properties.getString("l");
            }

            if (properties.has("st")) {
                result.state = properties.getString("st");
            }

            if (properties.has("c")) {
                result.country = properties.getString("c");
            }

            if (properties.has("postalCode")) {
                result.postalCode = properties.getString("postalCode");
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause("UserLookupResultParser", "Failed to parse UserObject json response:", e);
        }
    }

    /**
     * Result and UserObject are read strictly, so a visible response missing either, or holding
     * invalid JSON in them, throws JSONException to the caller.
     */
    public UserLookupResult parse(JSONObject jobject) throws JSONException {
        UserLookupResult result = new UserLookupResult();
        BaseResultParser.parseBase(result, jobject);

        if (!result.visible) { // no user response is in response
            return result;
        }

        JSONObject userResult = new JSONObject(jobject.getString("Result"));

        // optJSONArray returns null for a missing or non-array Groups value; that case gives an
        // empty groups array rather than null.
        JSONArray groups = userResult.optJSONArray("Groups");

        if (groups != null) {
            result.groups = new String[groups.length()];
            for (int i = 0; i < groups.length(); i++) {
                result.groups[i] = groups.getString(i);
            }
        } else {
            result.groups = new String[0];
        }

        JSONObject userObject = new JSONObject(userResult.getString("UserObject"));

        // Properties are read first; additional attributes are only read when attributeNames holds
        // at least one name, otherwise those result fields stay unset.
        readProperties(userObject, result);

        if (attributeNames != null && attributeNames.length > 0) {
            readAdditionalAttributes(userObject, result, attributeNames);
        }
        return result;
    }
}
