/*
 * Turns a security configuration payload into stored policy rows of table 17, then applies, resets
 * and audits them on the device. apply parses the first dictionary of the payload's content array
 * through getSecurityPolicies, clears earlier rows with applyRemovals, then inserts the new rows.
 * applyRemovals undoes each stored setting through resetPolicy before deleting the rows. Device
 * work goes to whichever SecurityPolicyManager the factory returns at call time. countCompliant
 * must run before hasPolicies and getCompliantCount, which only report the fields it sets.
 */
package security.policy;

import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.log.LogUtil;
import policy.CachedPolicyController;

public final class SecurityPolicyController extends CachedPolicyController {

  private static final String TAG = "SecurityPolicyController";
  
  /**
   * Both fields are written only by countCompliant and stay false and zero until it first runs.
   */
  private boolean policyExists;
  private int nonCompliantCount;

  @Override
  public
  boolean
  apply(NSDictionary hashmap) {

    final String mWho = "saveSecurityPolicies";
    LogUtil.debug(TAG, mWho + "-begin");
    
    // Only the "content" array is read; an empty array leaves the stored rows untouched and still
    // returns true.
    NSObject[] contents = ((NSArray)hashmap.objectForKey("content")).getArray();
    LogUtil.info(TAG, "the payload has number of contents: " + contents.length);

    if (contents.length > 0) {
      // only the first item of the security payload is used
      NSDictionary policy = (NSDictionary) contents[0];
      List<SimplePolicy> policies = getSecurityPolicies(policy, 17);

      // save policies to db
      DBAdapter adapter = DBAdapter.getInstance();

      // clear all security polices before insert
      String packageName = "com.telravio.mobile.security";
      // Removal runs before insert so each previously stored setting is reverted on the device and
      // its row deleted before the new rows are written.
      applyRemovals(packageName);
      adapter.insertPolicies("profile", policies);
    }

    LogUtil.debug(TAG, mWho + "-end");
    return true;
  }

  @Override
  protected int getTableId() {
    return 17;
  }

  @Override
  protected Map<String, Integer> getPolicyIndex(String packageName) {

    return PolicyMaps.payloadPolicies.get(packageName);
  }

  public
  List<SimplePolicy>
  getSecurityPolicies(NSDictionary policy, int type) {
    
    final String methodName = "getSecurityPolicies";
    LogUtil.debug(TAG, methodName + "-begin");
    
    List<SimplePolicy> policies = new ArrayList<SimplePolicy>();
    // Walks every id known to PolicyMaps, so a key in the dictionary that is absent from that map
    // is ignored. HashMap iteration means the output order is not fixed.
    for (Map.Entry<Integer, String> policyItem:PolicyMaps.getPolicyNamesById().entrySet()) {
      if (policy.objectForKey(policyItem.getValue()) == null) {
        // the profile doesn't contain the policy item
        continue;
      }
      SimplePolicy object = null;
      NSObject policyObject = policy.objectForKey(policyItem.getValue());
      StringBuilder policyValue = new StringBuilder();
      
      // Ids 106 to 108 store the object's string form and 109 stores its JSON property-list text;
      // 410 and any other id fall to default and produce no row. For example, a dictionary holding
      // AllowDebugLogging true and a SIMLockPin dictionary yields two entries, ids 108 and 109,
      // each carrying the given type.
      switch (policyItem.getKey()) {
      // EncryptExternalStorage, RebootBannerEnabled, AllowDebugLogging
      case 106:
      case 107:
      case 108:
        //all values are boolean
        if (policyObject != null){
          policyValue.append(policyObject.toString());
        }
        
        object = new SimplePolicy( policyItem.getKey(), type, 
            policyValue.toString(),
            false, true);
        break;
      // SIMLockPin
      case 109:
        if (policyObject != null){
          policyValue.append(PListUtils.toJSONPropertyList(policyObject));
          object = new SimplePolicy(policyItem.getKey(), type, policyValue.toString(), false, true);
        } else {
          LogUtil.error(TAG, "object can't be null");
        }
        break;
      default:
        break;
      }
      
      if (object != null) {
        policies.add(object);
      }
    }

    LogUtil.debug(TAG, methodName + "-end");
    return policies;
  }

  /**
   * Reverts one stored setting on the device. Ids 107 and 108 are rewritten in place with the
   * value false and pushed through the manager. Id 106 clears the external card encryption
   * requirement only when it is currently set, and id 109 goes through canEnforceSimLock, which in
   * the agent-backed manager resets the SIM lock.
   */
  public
  void resetPolicy(SimplePolicy object) {
    
    final String methodName = "resetPolicy";
    LogUtil.debug(TAG, methodName + "-begin object: " + object.policyKey);
    
    SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
    
    switch (object.policyKey) {
    case 107:
      object.policyValue = String.valueOf(false);
      policyManager.enableRebootBanner(object);
      break;
    case 109:
      // reset the SIM lock
      policyManager.canEnforceSimLock();
      break;
    case 106:
      // reset the SD card encryption requirement
      if (policyManager.isRequireExternalStorageCardEncryption()) {
        boolean set = policyManager.setRequireExternalStorageCardEncryption(false);
        LogUtil.debug(TAG, "reset Required external storage: " + set);
      }
      break;
    case 108:
      object.policyValue = String.valueOf(false);
      policyManager.applyDebugLogging(object);
      break;
    default:
      LogUtil.debug(TAG, "reset policy value: " + object.policyKey + ", value=" + object.policyValue);
      break;
    }
    
    LogUtil.debug(TAG, methodName + "-end");
  }

  public boolean wipeDevice(int wipeFlags){
    final String mWho = "wipeDevice";
    LogUtil.debug(TAG, mWho + "-begin " + "flags: " + wipeFlags);
    
    SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
    boolean wipe = policyManager.wipeDevice(wipeFlags);
    
    LogUtil.debug(TAG, mWho + "-end " + "result: " +wipe);
    return wipe;
  }

  @Override
  public void countCompliant() {
    final String mWho = "checkSecurityNonCompilance";
    LogUtil.info(TAG, mWho + "-begin");
    
    policyExists = false;
    nonCompliantCount = 0;
    
    DBAdapter adapter = DBAdapter.getInstance();
    List<SimplePolicy> policies = adapter.getPolicyList(17);
    
    if (policies.size() > 0) {
      policyExists = true;
      // Only rows that are supported but failing are counted; unsupported rows never count. With
      // three rows (unsupported failing, supported passing, supported failing) the count is 1 and
      // policyExists is true.
      for (SimplePolicy item:policies) {
        // Count supported policies that are not compliant.
        if (item.policySupported && !item.policyResult) {
          nonCompliantCount++;
        }
      }
    }
    
    LogUtil.info(TAG,  "mDoesPolicyExist: " + policyExists + 
        " mNonCompliantPolicyNumber: " + nonCompliantCount);
  }

  @Override
  public boolean hasPolicies() {
    return policyExists;
  }

  @Override
  public int getCompliantCount() {
    // Returns the number of supported but failing rows from the last countCompliant run.
    return nonCompliantCount;
  }

  @Override
  public JSONObject evaluatePolicy(NSObject content, String timestamp)
      throws JSONException {
    return evaluate(content, timestamp);
  }

  @Override
  public void loadPolicies() {
    final String methodName = "loadPolicy";
    LogUtil.debug(TAG, methodName + "-begin");
    
    DBAdapter adapter = DBAdapter.getInstance();
    List<SimplePolicy> policies = adapter.getPolicyList(17);
    
    // Only id 108 has an apply step; every other key is just logged. The list is then written back
    // so the policyResult set by applyDebugLogging reaches the database.
    for (SimplePolicy policy:policies) {
      LogUtil.debug(TAG, "policies: " + policy.policyKey);
      applyPolicy(policy);
    }
    
    adapter.insertPolicies("profile", policies);

    LogUtil.debug(TAG, methodName + "-end");
  }

  private void applyPolicy(SimplePolicy object) {
    SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
    
    switch (object.policyKey) {
    case 108:
      policyManager.applyDebugLogging(object);
      break;
    
    default:
      LogUtil.debug(TAG, "policy not found, policy="+ object.policyKey 
          + ", value=" + object.policyValue);
      break;
    }
  }

  @Override
  public void reset() {
    // Uses the same identifier that apply clears before inserting.
    applyRemovals("com.telravio.mobile.security");
  }

  @Override
  public void applyRemovals(String packageName) {
    final String methodName = "resetPolicy";
    LogUtil.debug(TAG, methodName + "-begin");
    
    DBAdapter adapter = DBAdapter.getInstance();

    // Each row is reset before the table is deleted, because resetPolicy needs the row's key and
    // value.
    List<SimplePolicy> policyList = adapter.getPolicyList(17);
    for (SimplePolicy policy:policyList) {
      resetPolicy(policy);
    }
    
    // remove all security policy entries from DB
    adapter.deleteProfiles(17);
    LogUtil.debug(TAG, methodName + "-end");
  }
}
