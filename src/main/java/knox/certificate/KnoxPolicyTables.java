/*
 * Maps each payload identifier to a table of its payload keys and their policy codes: the
 * validation payload has two keys (5402, 5403) and the trusted CA payload has one key (5401).
 */
package knox.certificate;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class KnoxPolicyTables {
	
	/**
	 * Builds new maps on every call, so a caller that modifies the result does not affect other
	 * callers.
	 */
	public static Map<String, PolicyMapping> buildPolicies(){
		Map<String, PolicyMapping> rt = new HashMap<String, PolicyMapping>();
		rt.put("com.telravio.mobile.certificate.validation.knox.payload",
				new PolicyMapping(null, validationCodes(), null)
				);
		rt.put("com.telravio.mobile.certificate.knox.payload",
				new PolicyMapping(null, trustedCaCodes(), null)
				);
		return rt;
	}
	
    public static Map<String, Integer> trustedCaCodes(){
        Map<String, Integer> rt = new HashMap<String, Integer>();
        rt.put("TrustedCertificateAuthorities", 5401);
        return rt;
      }
    
    public static Map<String, Integer> validationCodes(){
    	Map<String, Integer> rt = new HashMap<String, Integer>();
        rt.put("CertificateValidationBeforeInstall", 5402);
        rt.put("AppRevocationCheck", 5403);
        return rt;
    }
}
