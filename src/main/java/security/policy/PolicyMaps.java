/*
 * Holds static lookup tables that link security policy names to numeric ids, built once in the
 * static initializer. The name-by-id map is filled first and inverted into an id-by-name map,
 * which is registered under the safe payload identifier. The security payload identifier gets its
 * own map, which holds only the debug-logging entry.
 */
package security.policy;

import java.util.HashMap;
import java.util.Map;

public final class PolicyMaps {

  public static Map<String, Map<String, Integer>> safePayloadPolicies = new HashMap<String, Map<String, Integer>>();
  public static Map<String, Map<String, Integer>> payloadPolicies = new HashMap<String, Map<String, Integer>>();
  
  private static HashMap<Integer, String> policyNamesById = new HashMap<Integer, String>();
  private static HashMap<String, Integer> policyIdsByName;
  
  static {
    // Init safe policy keys
    policyNamesById.put(106, "EncryptExternalStorage");
    policyNamesById.put(107, "RebootBannerEnabled");
    policyNamesById.put(108, "AllowDebugLogging");
    policyNamesById.put(109, "SIMLockPin");
    policyNamesById.put(410, "EnableSimRemovalAudit");
    
    // Init policy key map for Safe payload
    policyIdsByName = new HashMap<String, Integer>();
    for (Integer key:policyNamesById.keySet()) {
      // Each name becomes a key pointing back to its id; the five names are distinct, so all five
      // ids survive the inversion.
      policyIdsByName.put(policyNamesById.get(key), key);
    }
    
    safePayloadPolicies.put(
        "com.telravio.mobile.security.safe.payload", policyIdsByName);
    
    // Init policy key map for Security payload
    Map<String, Integer> securityNames = new HashMap<String, Integer>();
    securityNames.put(
        "AllowDebugLogging", 108);
    
    payloadPolicies.put("com.telravio.mobile.security.payload", securityNames);
  }

  public static HashMap<Integer, String> getPolicyNamesById() {
    // Returns the shared map itself, so any change a caller makes is seen by every reader,
    // including the controller's payload parsing.
    return policyNamesById;
  }
}
