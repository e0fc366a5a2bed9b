/*
 * Keeps policies as SimplePolicy records in a database table and in an in-memory map keyed by
 * integer policy id, loaded lazily from the table named by getTableId. apply maps the first
 * payload's keys through getPolicyIndex to policy ids, saves values built by createPolicy when
 * they change, and deletes stored policies whose keys the payload no longer has.
 * buildPayloadResults sorts every payload key, checked against the stored records, into a result
 * category and lets the base class summarize it. The map and the table are changed together inside
 * synchronized methods, and hasPolicies reads the map directly, so it stays false until
 * getPolicyMap or load has run.
 */
package policy;

import app.log.LogUtil;
import app.util.SimplePolicy;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachedPolicyController extends AbstractPolicyController<Map<Integer, SimplePolicy>> {
	
	/**
	 * Set only by countCompliant; getCompliantCount returns the last computed value, which is 0
	 * before the first count.
	 */
	protected int compliantCount;
	/**
	 * Uses the runtime subclass's name, so log lines show the concrete controller.
	 */
	protected final String logTag = this.getClass().getSimpleName();
	
	protected abstract int getTableId();

	/**
	 * When true, buildPayloadResults also lists the keys of a nested dictionary under the same
	 * category as their parent key.
	 */
	protected boolean shouldExpandKey(String policyKey, Integer policyMapping) {
		return false;
	}

	/**
	 * The uuid is not used: every supported policy gets prepareRemoval, then the whole table and
	 * map are cleared.
	 */
	@Override
	public void applyRemovals(String uuid){
		Collection<SimplePolicy> old = getPolicyMap().values();
		for (SimplePolicy sp : old) {
			if (sp.policySupported) {
				prepareRemoval(sp);
			}
		}
		clearCache();
	}
	
	protected boolean prepareRemoval(SimplePolicy sp) {
		return true;
	}
	
	/**
	 * Deletes every row for this controller's table id, then empties the in-memory map to match.
	 */
	protected synchronized void clearCache() {
		long result = database.deleteProfiles(getTableId());
		LogUtil.debug(logTag, "cleanDBCache: " + result);
		this.cache.clear();
	}
	
	/**
	 * Returns false only when the precondition fails; missing or malformed content is logged and
	 * still returns true.
	 */
	@Override
	public boolean apply(NSDictionary store) {
		boolean apply = true;

		if (!checkPrecondition(store)) {
			LogUtil.info(logTag, "return as precondition is not meet");
			return false;
		}
		NSObject[] array = PListUtils.getArray(store, "content");
		
		if (array != null && array.length > 0) {
			// only the first payload is applied
			NSObject firstPayload = array[0];
			if (firstPayload instanceof NSDictionary) {
				NSDictionary wrapper = (NSDictionary)firstPayload;
				String id = PListUtils.getString(wrapper, "id");
				Map<String, Integer> mappings = getPolicyIndex(id);
				
				Set<Map.Entry<String, Integer>> entries = mappings.entrySet();
				Map<Integer, SimplePolicy> current = getPolicyMap();
				
				for (Map.Entry<String, Integer> entry : entries) {
					String policyKey = entry.getKey();
					int policyId = entry.getValue();
					NSObject pol = wrapper.objectForKey(policyKey);
					if (pol != null) {
						SimplePolicy newpolicy = createPolicy(policyId, pol);
						
						if (newpolicy != null) {
							// handle old value
							SimplePolicy oldpolicy = current.get(policyId);
							
							// Called before the equality check, so an override also sees keys
							// whose value did not change.
							onPolicyChanged(oldpolicy, newpolicy);
							
							// An unchanged value is skipped; for example, stored "1" and incoming
							// "1" cause no database write.
							if (oldpolicy != null && StringUtils.equals(oldpolicy.policyValue, newpolicy.policyValue)) {
								continue;
							}
							savePolicy(newpolicy);
						}
					} else {
						// A mapped key that is missing from the payload removes its stored policy
						// from both the table and the map.
						if (current.containsKey(policyId)) {
							SimplePolicy policy = current.get(policyId);
							prepareRemoval(policy);
							deletePolicy(policy);
						}
						
					}
				}
				return apply;
			}
		}
		LogUtil.warn(logTag, "Content is null or not in the correct format. " + array);
		
		return apply;
	}
	
	protected void onPolicyChanged(SimplePolicy oldpolicy, SimplePolicy newpolicy) {
		
	}
	
	/**
	 * The first call loads the map from the database; later calls return that same map, which
	 * savePolicy and deletePolicy keep in step with the table.
	 */
	protected synchronized Map<Integer, SimplePolicy> getPolicyMap() {
		if (this.cache == null) {
			this.cache = database.getProfilePolicies(getTableId());
		}
		return this.cache;
	}

	/**
	 * Writes the row first and then replaces the map entry, so a later getPolicyMap sees the new
	 * value without reloading.
	 */
	protected synchronized void savePolicy(SimplePolicy sp) {
		database.insertPolicy("profile", sp);
		cache.put(sp.policyKey, sp);
	}
	
	protected synchronized void deletePolicy(SimplePolicy policy) {
		database.deleteProfile(policy.policyCategory, policy.policyKey);
		cache.remove(policy.policyKey);
	}
	
	@Override
	public void countCompliant(){
		// Reset before counting, so every call recounts from scratch.
		this.compliantCount = 0;

		Collection<SimplePolicy> collection = getPolicyMap().values();
		if (collection.size() > 0) {
			for (SimplePolicy sp : collection) {
				// counts supported policies that failed to apply
				if(sp.policySupported && !sp.policyResult){
					this.compliantCount++;
				}
			}
		}

		LogUtil.debug(logTag, "checkPolicyCompliance " + collection.size() + " number: " + this.compliantCount);
	}
	
	@Override
	public void loadPolicies() {
		Collection<SimplePolicy> old = getPolicyMap().values();
		for (SimplePolicy sp : old) {
			if (sp.policySupported && !sp.policyResult) {
				if (isLoadable(sp)) {
					savePolicy(sp);
				} else {
					LogUtil.info(logTag, "Policy: " + sp.policyKey + " failed to load.");
				}
			}
		}		
	}
	
	protected boolean isLoadable(SimplePolicy policy) {
		return true;
	}
	
	@Override
	public void load(File file) {
		// The file is not read; this only makes sure the map is loaded from the database.
		getPolicyMap();
	}
	
	@Override
	protected boolean checkPrecondition(NSDictionary	 store) {
		return isSupported();
	}
	
	@Override
	public boolean hasPolicies() {
		return (this.cache != null && cache.size() > 0);
	}
	
	@Override
	public int getCompliantCount() {
		return this.compliantCount;
	}
	
	/**
	 * A null result makes apply skip the key, so a subclass that does not override this stores
	 * nothing.
	 */
	protected SimplePolicy createPolicy(int id, NSObject policy) {
		// subclasses build the policy
		return null;
	}
	
	protected abstract Map<String, Integer> getPolicyIndex(String id);
	
	@Override
	protected JSONObject buildPayloadResults(NSObject[] payloads) throws JSONException {
		JSONObject responses = new JSONObject();

		for (NSObject payload : payloads) {
			String puuid = getIdentifier(payload);
			Map<String, Integer> mappings = getPolicyIndex(puuid);

			JSONObject profile = createResultTemplate(puuid);
			if (!StringUtils.isBlank(puuid) && payload instanceof NSDictionary) {
				if (mappings != null && mappings.size() > 0) {
					if (!isAllowed(puuid)) { // identifiers that are not allowed are reported as not supported
						markNotSupported(profile);
					} else {
						HashMap<Integer, SimplePolicy> current = database.getProfilePolicies(getTableId());


						NSDictionary wrapper = (NSDictionary)payload;
						Set<String> keys = wrapper.keySet();
						removeReservedKeys(keys);

						for (String key : keys) {
							Integer policyMapping = mappings.get(key);
							SimplePolicy sp = current.get(policyMapping);

							String category;
							// The first matching case wins: unmapped key is NotRecognized, no
							// stored record is NotValid, unsupported is NotSupported, a failed
							// apply is Failure, otherwise Success; for example, a mapped key whose
							// record is supported but has policyResult false goes to Failure.
							if (policyMapping == null) {
								category = "NotRecognized";
							} else {
								if (sp == null) {
									category = "NotValid";
								} else {
									if (!sp.policySupported) {
										category = "NotSupported";
									} else { 
										if (!sp.policyResult) {
											category = "Failure";
										} else {
											category = "Success";
										}
									}
								}
							}
							
							JSONObject result = profile.getJSONObject("Result");
							JSONObject results = result.getJSONObject(category);
							results.put(key, new JSONObject());
							
							// also report the keys of a nested dictionary
							if (shouldExpandKey(key, policyMapping)) {
								NSDictionary nestwrapper = PListUtils.getDictionary(wrapper, key);
								if (nestwrapper != null) {
									Set<String> sub = nestwrapper.keySet();
									for(String subkey : sub) {
										results.put(subkey, new JSONObject());
									} 
								}
							}
						}
						summarizeResult(profile);
					}
				} else { // mappings do not contain any indexes
					markNotRecognized(profile);
				}
			} else { // blank identifier or not a dictionary
				markNotValid(profile);
			}
			// Entries are keyed by payload identifier, so a later payload with the same or a blank
			// identifier replaces the earlier entry.
			responses.put(puuid, profile);
		}
		return responses;
	}
	
	@Override
	public JSONObject evaluatePolicy(NSObject plist, String timestamp) throws JSONException {
		// Adds nothing to the base evaluate flow; this class only supplies the payload results.
		return evaluate(plist, timestamp);
	}
}
