/*
 * Keeps VPN policy payloads in step with the device agent's VPN profiles. apply parses a plist
 * payload into a VpnConfiguration, writes its certificate files, and upserts both its database row
 * and its cached entry; applyRemovals only marks matching entries STATE_DELETE. The agent is
 * changed later by doConfigureAgent, reached through loadPolicies, removeAllAccounts or
 * startConfigureAgent. It walks the entries as a state machine over STATE_UNKNOWN, STATE_NEW,
 * STATE_IDLE and STATE_DELETE, adding, reconciling or deleting agent profiles and certificates and
 * persisting each new status. The inherited cache list is the shared state: storing replaces
 * entries in it by display name, deletion removes them from it, and countCompliant reads it to set
 * the counters that hasPolicies and getCompliantCount return.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import app.util.CertUtility;
import app.util.FileUtility;
import app.vpn.VpnConfiguration.VpnState;
import app.vpn.VpnConfiguration.VpnType;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import policy.AbstractPolicyController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy6.CredentialStorageManager;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;

import app.knox5.KnoxApiLevel;

import app.knox.aidl.AgentService;
import app.knox.aidl.VpnAdminProfileSAFE;
import app.knox.aidl.VpnConnectionConfig;

import app.log.LogUtil;

/**
 * The type argument makes the inherited cache a List<VpnConfiguration>. The public methods that
 * touch the cache are mostly synchronized on this instance, so a store, a removal and an agent
 * pass do not interleave; apply, reset and applyRemovals reach the cache only through synchronized
 * methods, while countCompliant, getVpnProfiles and load read or replace it without locking.
 */
public final class VpnProfileManager extends AbstractPolicyController<List<VpnConfiguration>> {
	
	private final static String TAG = "VPNManagerSAFE";
	
	/**
	 * Set only by countCompliant: true when at least one cached entry is not STATE_DELETE.
	 * hasPolicies returns it unchanged, so it is stale until countCompliant runs again.
	 */
	private boolean policyExists;
	/**
	 * Set only by countCompliant to the number of non-deleted entries whose status is not
	 * STATE_IDLE; getCompliantCount returns this value.
	 */
	private int nonCompliantCount;
	
    /**
     * The application instance, not an Activity. It is used for string lookups, toasts and
     * starting the VPN settings screen, which is why that intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context = IdentityApplication.getInstance();
	/**
	 * Source of the AgentService binder. Each method fetches the service again and checks it for
	 * null, so a service that comes or goes between calls is handled per call.
	 */
	private SamsungAgentManager safeManager = SamsungAgentManager.getInstance();
	private MdmSettings credentialStore = MdmSettings.getInstance(context);

	public VpnProfileManager() {
		
		// The cache starts empty. load replaces it with every database row, and storeProfile and
		// doConfigureAgent edit it after that.
		this.cache = new ArrayList<VpnConfiguration>();
	}
	

    /**
     * Creates an enterprise VPN connection through the agent. Returns false if the agent is null,
     * the manual certificate install fails, the manual hash data is incomplete, or
     * setEnterpriseVpnConnection fails or throws RemoteException.
     */
    private boolean addAnyConnectProfile(VpnConfiguration vpn, AgentService agentService) {
        boolean ret = false;
        if (agentService == null) {
            return ret;
        }

        boolean installCertResult = true;

        // The comparison with "Manual" is case-sensitive. Any other certAuthMode skips both the
        // certificate install and the hash and common-name step.
        if (vpn.certAuthMode.equals("Manual")) {
            // step 1: install cert if it's MANUAL mode
            installCertResult = FileUtility.installClientCertificateAnyConnect(vpn, agentService);
        }

        if (installCertResult) {
            // 2: populate VpnConnectionConfig (required for adding a new AnyConnect vpn profile)
            VpnConnectionConfig config = new VpnConnectionConfig();
            config.name = vpn.displayName;
            config.host = vpn.serverAddress;
            config.type = "anyconnect";
            config.certAuthMode = vpn.certAuthMode;
            ret = false;

            // step 2.1 for MANUAL mode, set the optional commonName and certificate hash parameters
            if (config.certAuthMode.equals("Manual")) {
                try {
                    // The whole user certificate file goes into certHash as read. No digest is
                    // computed here.
                    byte[] certHashBytes = FileUtility.readFileBytes(vpn.userCertFileName);
                    if (certHashBytes != null) {
                        // The common name is looked up through the agent only when the file could
                        // be read. The result is written back onto vpn, so later calls on the same
                        // object reuse it.
                        if (vpn.certCommonName == null || vpn.certCommonName.isEmpty()) {
                            vpn.certCommonName = VpnUtility.getCommonNameFromCertificate(agentService);
                        }
                    }

                    if (certHashBytes != null && vpn.certCommonName != null) {
                        config.certCommonName = vpn.certCommonName;
                        config.certHash = certHashBytes;
                    } else {
                        // Without both the file bytes and a common name, no connection is created
                        // and false is returned.
                        return ret;
                    }
                } catch (IOException e) {
                    // A read failure is only logged. The method then goes on to create the
                    // connection with neither certHash nor certCommonName set.
                    LogUtil.debug(TAG, e.getMessage());
                }
            }

            // 3: now add AnyConnect profile using safe api
            try {
                // The second argument is passed as null. A RemoteException is logged and leaves
                // ret false.
                ret= agentService.setEnterpriseVpnConnection(config, null);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        } else {
            // something wrong installing cert, can't add AnyConnect profile
            ret = installCertResult;
        }
        return ret;
    }
	
	/**
	 * Builds a VpnAdminProfileSAFE for the configured type. PPTP and the PSK types need no
	 * certificates, while IPSec and L2TPIPSec are built only after both certificates install.
	 * Other types, AnyConnect included, leave profile null and return false.
	 */
	private boolean addPkiProfile(VpnConfiguration vpnInDB, AgentService agentService) throws RemoteException {
		LogUtil.debug(TAG, "addVPNPKIProfile-begin");
		boolean ret = false;
		if(agentService == null){
			return ret;
		}
		
		VpnAdminProfileSAFE profile = null;
		// vpnType holds the ordinal of a VpnType, so every branch compares ordinals rather than
		// enum values.
		if(	VpnType.PPTP.ordinal() == vpnInDB.vpnType ||
				VpnType.IPSecPSK.ordinal() == vpnInDB.vpnType ||
					VpnType.L2TPIPSecPSK.ordinal() == vpnInDB.vpnType){
			profile = new VpnAdminProfileSAFE();
			profile.profileName = vpnInDB.displayName;
			profile.server = vpnInDB.serverAddress;
			profile.userName = vpnInDB.userName;
			profile.ipsecSecret = vpnInDB.password; // this is pkcs12 password
			profile.dnsServers = vpnInDB.dnsServers;
			profile.forwardRoutes = vpnInDB.forwardRoutes;
			profile.searchDomains = vpnInDB.dnsDomains;
			// PPTP turns the L2TP secret off and carries only the encryption flag on top of the
			// shared fields.
			if(VpnType.PPTP.ordinal() == vpnInDB.vpnType){
				profile.l2tpSecretEnabled = false;
				profile.pptpEncryptionEnabled = vpnInDB.encryptionEnabled;
				profile.vpnType 	= "PPTP";
			}
			else if(VpnType.IPSecPSK.ordinal() == vpnInDB.vpnType){
				profile.ipsecIdentifier =vpnInDB.ipsecIdentifier;
				// The preshared key is stored in clientCertificateName. ensureOneVpnExclusive
				// later compares that same field against presharedKey to decide whether to reset
				// the key.
				profile.clientCertificateName = vpnInDB.presharedKey;
				profile.vpnType 	= "IPSEC_XAUTH_PSK";
			}
			else if(VpnType.L2TPIPSecPSK.ordinal() == vpnInDB.vpnType){
				profile.l2tpSecretEnabled = true;
				profile.l2tpSecret 	= vpnInDB.secret;
				profile.clientCertificateName = vpnInDB.presharedKey;
				profile.vpnType 	= "L2TP_IPSEC_PSK";
				profile.ipsecIdentifier =vpnInDB.ipsecIdentifier;
			}
		}
		else if(VpnType.IPSec.ordinal() == vpnInDB.vpnType){
			// Root and then user certificates are installed first. If either install fails,
			// profile stays null and the method returns false with nothing added to the agent.
			ret = this.installCertificates(vpnInDB,  agentService);
			LogUtil.debug(TAG, "installAcmeCert - Root: " + ret);
			
			if(ret){
				profile = new VpnAdminProfileSAFE();
				profile.profileName =vpnInDB.displayName;
				profile.server = vpnInDB.serverAddress;
				profile.userName = vpnInDB.userName;
				
				profile.dnsServers = vpnInDB.dnsServers;
				profile.forwardRoutes = vpnInDB.forwardRoutes;
				profile.searchDomains = vpnInDB.dnsDomains;
				// The profile refers to the certificates by their install names, the same names
				// installCertificates used.
				profile.clientCertificateName = vpnInDB.userCertInstallName;
				
				LogUtil.debug(TAG, "vpnInDB.mVerifyVpnServer: " + vpnInDB.verifyVpnServer);
				// The CA certificate is named only when server verification is on. The same flag
				// decides below whether setVPNIPSecCaCertificate is called again after the profile
				// is added.
				if (vpnInDB.verifyVpnServer) {
					profile.ipsecCaCertificate = vpnInDB.rootCertInstallName;
				} else {
					profile.ipsecCaCertificate = "";
				}
				
				profile.vpnType = "IPSEC_XAUTH_RSA";
			}
		}
		else if(VpnType.L2TPIPSec.ordinal() == vpnInDB.vpnType){
			ret = installCertificates(vpnInDB,  agentService);
			LogUtil.debug(TAG, "installAcmeCert L2TPIPSec- Root: " + ret);
			if(ret){
				profile = new VpnAdminProfileSAFE();
				profile.profileName =vpnInDB.displayName;
				profile.server = vpnInDB.serverAddress;
				profile.userName = vpnInDB.userName;
				profile.ipsecSecret	= vpnInDB.password; // this is pkcs12 password
				
				profile.dnsServers = vpnInDB.dnsServers;
				profile.forwardRoutes = vpnInDB.forwardRoutes;
				profile.searchDomains = vpnInDB.dnsDomains;
				
				profile.l2tpSecret 	= vpnInDB.secret;
				profile.l2tpSecretEnabled = true;
				profile.clientCertificateName = vpnInDB.userCertInstallName;
				
				LogUtil.debug(TAG, "vpnInDB.mVerifyVpnServer: " + vpnInDB.verifyVpnServer);
				if (vpnInDB.verifyVpnServer) {
					profile.ipsecCaCertificate = vpnInDB.rootCertInstallName;
				} else {
					profile.ipsecCaCertificate = "";
				}
				profile.vpnType = "L2TP_IPSEC";
			}
		}
		
		// profile is non-null only for the PPTP and PSK types, or for the certificate types after
		// both installs succeeded.
		if(profile != null){
			ret = agentService.addVpnProfile(profile);	
			LogUtil.debug(TAG, "addVPNProfile()=" + ret);
			
			// For the two certificate types, the certificates are bound again by name once the
			// profile exists. The CA call's result is overwritten by the user-certificate call, so
			// the value returned is that of setVpnIpSecUserCertificate.
			if(ret && (VpnType.IPSec.ordinal() == vpnInDB.vpnType || VpnType.L2TPIPSec.ordinal() == vpnInDB.vpnType)){
				if(vpnInDB.verifyVpnServer){
					ret = agentService.setVPNIPSecCaCertificate(vpnInDB.displayName, 
							vpnInDB.rootCertInstallName);
				}
				LogUtil.debug(TAG, "setVPNIPSecCaCertificate(), result=" + ret);
				
				ret = agentService.setVpnIpSecUserCertificate(
						vpnInDB.displayName, 
						vpnInDB.userCertInstallName);
				
				
				LogUtil.debug(TAG, "setVPNIPSecUserCertificate(), result=" + ret);
			}
		}
		
		LogUtil.debug(TAG, "addVPNPKIProfile-end");
		return ret;
	}
	
	/**
	 * Treats null and lists of only empty strings as the same. Examples: (null, [""]) gives true
	 * through isEmptyList; (["a"], null) gives false from List.equals; (null, ["a"]) falls past
	 * both checks to false. Otherwise order and every element must match.
	 */
	private boolean listsEqual(List<String> savedValues, List<String> newValues) {
		if (this.isEmptyList(savedValues) && this.isEmptyList(newValues)) {
			return true;
		}
		
		if (savedValues != null) {
			return savedValues.equals(newValues);
		}
		
		return false;
	}
	
	private void removeVpnCertificates(VpnConfiguration vpn) {
		// uninstallCertificates needs the agent service. Without it nothing is uninstalled, but
		// the files are still deleted.
		this.uninstallCertificates(vpn);
		this.removeCertificateFiles(vpn);		
	}
	
	/**
	 * Wraps one configuration in a new list so doConfigureAgent works on it alone. A STATE_DELETE
	 * removal then drops it from this temporary list, not from the cache, though status changes
	 * land on the shared object.
	 */
	private void configureSingleProfile(VpnConfiguration config) throws RemoteException, InterruptedException{
		List<VpnConfiguration> vpnsInDB = new ArrayList<VpnConfiguration>();
		vpnsInDB.add(config);
		this.doConfigureAgent(vpnsInDB);
	}
		
	
	/**
	 * @param vpnsInDB
	 * @throws RemoteException
	 * @throws InterruptedException
	 */
	private void doConfigureAgent(List<VpnConfiguration> vpnsInDB) throws RemoteException, InterruptedException{
		
		// Handles each entry by its status and writes the new status back through
		// VpnUtility.updateAccount. Only STATE_DELETE entries are removed from the list.
		// RemoteException from the direct agent calls leaves the method at once, so entries after
		// that point are left untouched for the next pass.
		LogUtil.debug(TAG, "doConfigureAgent-Begin");
		int size = vpnsInDB.size();
		// An empty list returns before the agent is touched.
		if(size <= 0){
			LogUtil.debug(TAG, "vpnsInDB.size()=" + size + ", return. doConfigureAgent-End.");
			return;
		}
		
		AgentService agentService = this.safeManager.getAgentService();
		// With no agent nothing changes: statuses, database rows and the list all stay as they
		// were.
		if(agentService == null){
			LogUtil.debug(TAG, "agentService == null, return. doConfigureAgent-End.");
			return;
		}
		
		boolean credentialStorageStatusReady = CredentialStorageManager.obtain(context).isCredentialStorageReady();
		LogUtil.debug(TAG, "isCredentialStroageStatusReady: " + credentialStorageStatusReady);
		
		// The agent's profile list is read once, before the loop. Profiles deleted or added while
		// handling one entry are not seen when later entries are matched.
		VpnAdminProfileSAFE[] objects = agentService.getAllVpnAccounts();
		
		boolean ret = false;
		for(Iterator<VpnConfiguration>  it = vpnsInDB.iterator(); it.hasNext();){
			VpnConfiguration vpnInDB = it.next();
			
			// While credential storage is not ready, every entry except a deletion is set to
			// STATE_UNKNOWN and persisted. The next pass then retries it through the full
			// find-or-add path. Deletions still go ahead now.
			if (!credentialStorageStatusReady
					&& VpnState.STATE_DELETE != vpnInDB.vpnStatus) {
				vpnInDB.vpnStatus = VpnState.STATE_UNKNOWN;

				long updated = VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName);
				LogUtil.debug(TAG, "updateVPNProfile ret:" + updated);
				continue;
			}
			
			LogUtil.debug(TAG, "vpnInDB.mState: " + vpnInDB.vpnStatus + " vpnInDB.mDisplayName: " + vpnInDB.displayName);
			// The cases end with either break or continue. Both move on to the next entry, since
			// nothing follows the switch inside the loop.
			switch(vpnInDB.vpnStatus){
			case STATE_UNKNOWN:
				// try to find in existing profiles
				ret = this.ensureOneVpnExclusive(objects, vpnInDB, agentService);
				if(ret){
					LogUtil.debug(TAG, "checkFindVPNConnectionSuccess");
					vpnInDB.vpnStatus = VpnState.STATE_IDLE;
					long updateResult = VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName);
					LogUtil.debug(TAG, "updateVPNProfile: " + updateResult);
					continue;
				}
				else{
					LogUtil.debug(TAG, "checkFindVPNConnectionFail");
				}
				
				// fall back to the stored setting when no password is set
				if (TextUtils.isEmpty(vpnInDB.password)) {
					MdmSettings mdmSettings = MdmSettings
							.getInstance(IdentityApplication.getInstance()
									.getApplicationContext());
					// The fallback is set on vpnInDB itself. It is therefore the password used by
					// the add below, and it is still on the object when the row is written back.
					vpnInDB.password = mdmSettings.tenantName;
				}
				LogUtil.debug(TAG, "checkReusePassword");
				
				// add the new profile into agent
				VpnType type = VpnType.values()[vpnInDB.vpnType];
				switch(type){
				case PPTP:
				case IPSecPSK:
					// PPTP and IPSecPSK are added only with a non-empty password, even after the
					// fallback. Otherwise ret keeps the false from the lookup and the entry stays
					// STATE_UNKNOWN.
					if (!TextUtils.isEmpty(vpnInDB.password)){
						ret = addPkiProfile(vpnInDB,  agentService);
					}
					break;
				case IPSec:
				case L2TPIPSec:
				case L2TPIPSecPSK:
					ret = addPkiProfile(vpnInDB,  agentService);
					break;

                case AnyConnect:
                    ret = addAnyConnectProfile(vpnInDB, agentService);
                    break;

                default:
                    LogUtil.debug(TAG, "vpn type is unknown: " + type);
                    break;
				}
				
				if(ret){
					LogUtil.debug(TAG, "vpn pki has been added successfully");
					vpnInDB.vpnStatus = VpnState.STATE_IDLE;
				}
				else{
					LogUtil.debug(TAG, "Failed to add vpn pki");
				}
				// The row is written whether or not the add worked. A failure leaves STATE_UNKNOWN
				// stored, and the next pass tries again.
				long updateResult = VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName);
				LogUtil.debug(TAG, "updateVPNProfile: " + updateResult);
				break;
			// For a new or changed configuration: if a matching agent profile could be updated,
			// the entry goes idle with the updating toast. Otherwise every known type is added,
			// with no password check as in STATE_UNKNOWN.
			case STATE_NEW:
				LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive BEGIN");
				{
					ret = this.ensureOneVpnExclusive(objects, vpnInDB, agentService);
					LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive end: " + ret);
	
					if(ret){
						LogUtil.debug(TAG, "agentService.updateVPNProfile BEGIN");
						{
							LogUtil.debug(TAG, "agentService.updateVPNProfile end: " + ret);
							vpnInDB.vpnStatus = VpnState.STATE_IDLE;
							LogUtil.debug(TAG, "updateVPNProfile: "
									+ VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName));
	
							VpnUtility.showToast(context
									.getString(R.string.vpn_configuration_updating_succeeded));
							continue;
						}
					}
					VpnType vt = VpnType.values()[vpnInDB.vpnType];
					switch (vt) {
                        case PPTP:
                        case IPSecPSK:
                        case IPSec:
                        case L2TPIPSec:
                        case L2TPIPSecPSK:
                            ret = addPkiProfile(vpnInDB, agentService);
                            break;

                        case AnyConnect:
                            ret = addAnyConnectProfile(vpnInDB, agentService);
                            break;

                        default:
                            LogUtil.debug(TAG, "vpn type is unknown: " + vt);
                            break;
					}
	
					// Only a successful add opens the system VPN settings screen. A failed add
					// keeps STATE_NEW, which is still written below, so the next pass tries again.
					if (ret) {
						vpnInDB.vpnStatus = VpnState.STATE_IDLE;
						Intent intent = new Intent();
						intent.setAction("android.net.vpn.SETTINGS");
						// context is the Application instance, not an Activity. Starting an
						// activity from it requires FLAG_ACTIVITY_NEW_TASK, and Android throws
						// without it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
	
						VpnUtility.showToast(context
								.getString(R.string.vpn_configuration_success));
					} else {
						VpnUtility.showToast(context
								.getString(R.string.vpn_configuration_failed));
					}
	
					// updateResult is the variable declared in the STATE_UNKNOWN case. All cases
					// of a switch share one scope, so this line assigns to it rather than
					// declaring it.
					updateResult = VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName);
					LogUtil.debug(TAG, "updateVPNProfile: " + updateResult);
				}
				continue;
			// An idle entry is checked again on every pass, which pushes changed fields to its
			// agent profile. If the profile is missing or was deleted for a mismatch, only IPSec
			// and L2TPIPSec are re-added here. Other types, or a failed re-add, drop to
			// STATE_UNKNOWN so the next pass handles them in that branch.
			case STATE_IDLE:
				// ensure only one VPN is available
				ret = ensureOneVpnExclusive(objects, vpnInDB, agentService);
				LogUtil.debug(TAG, "agentService.ensureOneVPNExclusive " + ret);
				
				// not our vpn profile, add one
				if (!ret) {
					if (vpnInDB.vpnType == VpnType.IPSec.ordinal()
						|| vpnInDB.vpnType == VpnType.L2TPIPSec.ordinal()) {
						
						ret = addPkiProfile(vpnInDB, agentService);
					}
					if(!ret){
						vpnInDB.vpnStatus = VpnState.STATE_UNKNOWN;
						updateResult = VpnUtility.updateAccount(vpnInDB.toContentValues(), vpnInDB.displayName);
						LogUtil.debug(TAG, "updateVPNProfile: " + updateResult);
					}
				}
				continue;
			case STATE_DELETE:
				// The database row is deleted before the agent profile, and the boolean results of
				// the agent calls are ignored. A RemoteException from them leaves the method
				// before it.remove, so the entry stays in the list marked STATE_DELETE while its
				// row is already gone.
				VpnUtility.deleteAccount(vpnInDB);
				
				LogUtil.debug(TAG, "agentService.deleteVPNProfile begin");
				VpnType vt = VpnType.values()[vpnInDB.vpnType];
				switch (vt) {
			        case PPTP:
			        case IPSec:
			        case IPSecPSK:
			        case L2TPIPSecPSK:
			        case L2TPIPSec:
			            agentService.deleteVpnProfile(vpnInDB.displayName);
	
			            // Only IPSec and L2TPIPSec get certificates and files from
			            // saveCertificates and installCertificates, so only they are cleaned up
			            // here.
			            if (vt.ordinal() == VpnType.IPSec.ordinal()
			                    || vt.ordinal() == VpnType.L2TPIPSec.ordinal()) {
			                this.removeVpnCertificates(vpnInDB);
			            }
			            break;

                    case AnyConnect:
                        agentService.removeEnterpriseVpnConnection("anyconnect", vpnInDB.displayName);
                        // The enterprise connection is removed by the type string and display
                        // name, and its certificates and files are then cleared as for the
                        // certificate types.
                        this.removeVpnCertificates(vpnInDB);
                        break;

			        default:
			            LogUtil.debug(TAG, "vpn type is unknown: " + vt);
			            break;
		        }
				// This removal changes the caller's list. For handleVpnProfileConfig and
				// removeAllAccounts, that list is the cache itself.
				it.remove();
				
				LogUtil.debug(TAG, "agentService.deleteVPNProfile end");
				continue;
			default:
				//should not be here.
				LogUtil.error(TAG, "We should not be here: " + vpnInDB.vpnStatus);
				break;
			}
		}
		
		LogUtil.debug(TAG, "doConfigureAgent-end");
	}
	
	private boolean hasDuplicateConnection(VpnConfiguration vpn, AgentService safeAgent) {
	    // Only looks; nothing is deleted here. It returns true at the first enterprise connection
	    // whose name equals displayName, and false for a null list, no match or a RemoteException.
	    LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-Begin");
        try {
            List<VpnConnectionConfig> allConnections = safeAgent.getAllEnterpriseVpnConnections();

            if (allConnections == null) {
                return false;
            }
            for (VpnConnectionConfig config : allConnections) {
                if (config.name.equals(vpn.displayName)) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e.getMessage());
        }

        LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-end");
    
        return false;
	}

	/**
	 * Reconciles the agent's profiles with the given VPN configuration, deleting mismatched ones.
	 * @param vpn
	 */
	private boolean ensureOneVpnExclusive(VpnAdminProfileSAFE[] profiles, VpnConfiguration vpn, AgentService safeAgentService){
	    // Returns true when an agent profile with the configuration's name and type exists and
	    // every differing field could be updated in place. Same-name profiles of another type, or
	    // ones where an update failed, are deleted, so the caller adds a fresh profile.
	    LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-Begin");
		boolean isMatched = false; 

                if (vpn.vpnType == VpnType.AnyConnect.ordinal()) {
                    // AnyConnect profiles are matched by connection name
                    isMatched = hasDuplicateConnection(vpn, safeAgentService);
                } else {
                    // A null profile list means no match, so the caller goes on to add the
                    // profile.
                    if (profiles == null) {
                        return false;
                    }

                    try {
                        // mappedType is set before the loop and is not reset per profile. An
                        // unrecognised vpnType string therefore keeps the value from the previous
                        // profile, or PPTP for the first.
                        int mappedType = VpnType.PPTP.ordinal();
                        for (VpnAdminProfileSAFE object : profiles) {

                            if ("IPSEC_XAUTH_RSA".equals(object.vpnType)) {
                                mappedType = VpnType.IPSec.ordinal();
                            } else if ("PPTP".equals(object.vpnType)) {
                                mappedType = VpnType.PPTP.ordinal();
                            } else if ("IPSEC_XAUTH_PSK".equals(object.vpnType)) {
                                mappedType = VpnType.IPSecPSK.ordinal();
                            } else if ("L2TP_IPSEC_PSK".equals(object.vpnType)) {
                                mappedType = VpnType.L2TPIPSecPSK.ordinal();
                            } else if ("L2TP_IPSEC".equals(object.vpnType)) {
                                mappedType = VpnType.L2TPIPSec.ordinal();
                            }
                            // Only profiles whose name equals displayName are examined. All others
                            // are left alone.
                            if (vpn.displayName.equals(object.profileName)) {
                                // A name match with a different type is deleted, and isMatched
                                // stays false so the caller adds a profile of the right type.
                                if (mappedType != vpn.vpnType) {
                                    String displayName = object.profileName;
                                    boolean deleteAccountResult = safeAgentService.deleteVpnProfile(displayName);
                                    LogUtil.debug(TAG, "agentService.deleteVPNProfile: " + deleteAccountResult);
                                } else if (!vpn.serverAddress.equals(object.server) && !safeAgentService.setVPNServerName(vpn.displayName, vpn.serverAddress)) {
                                    safeAgentService.deleteVpnProfile(object.profileName);
                                } else {

                                    // The steps below share one rule: each setting that differs is
                                    // updated in place. On the first failed update the agent
                                    // profile is deleted and continue moves to the next profile,
                                    // skipping isMatched = true.
                                    boolean result = true;

                                    // The configured list is passed first, so a null or all-empty
                                    // configured list matches an agent profile that also has none,
                                    // and no call is made.
                                    if (!this.listsEqual(vpn.dnsServers, object.dnsServers)) {
                                        result = safeAgentService.setDnsServers(
                                                vpn.displayName,
                                                vpn.dnsServers);

                                        LogUtil.debug(TAG, "setDnsServers: " + result);
                                        if (!result) {
                                            safeAgentService.deleteVpnProfile(object.profileName);
                                            continue;
                                        }
                                    }

                                    if (!this.listsEqual(vpn.dnsDomains, object.searchDomains)) {
                                        result = safeAgentService.setDnsDomains(
                                                vpn.displayName,
                                                vpn.dnsDomains);

                                        LogUtil.debug(TAG, "setDnsDomains: " + result);
                                        if (!result) {
                                            safeAgentService.deleteVpnProfile(object.profileName);
                                            continue;
                                        }
                                    }

                                    if (!this.listsEqual(vpn.forwardRoutes, object.forwardRoutes)) {
                                        result = safeAgentService.setForwardRoutes(
                                                vpn.displayName,
                                                vpn.forwardRoutes);

                                        LogUtil.debug(TAG, "setForwardRoutes: " + result);
                                        if (!result) {
                                            safeAgentService.deleteVpnProfile(object.profileName);
                                            continue;
                                        }
                                    }

                                    // update certificates if it's Ipsec/l2tpipsec
                                    if (vpn.vpnType == VpnType.PPTP.ordinal()) {

                                        // update ipsec password
                                        if (vpn.password != null && !(object.ipsecSecret != null && vpn.password.equals(object.ipsecSecret))) {
                                            // Reached only when a password is configured and
                                            // differs from ipsecSecret, or ipsecSecret is null. A
                                            // null configured password never clears the stored
                                            // one.
                                            result = safeAgentService.setVpnUserPassword(vpn.displayName, vpn.password);
                                            if (!result) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        // The encryption flag is compared directly and pushed
                                        // whenever it differs.
                                        if (vpn.encryptionEnabled != object.pptpEncryptionEnabled) {
                                            result = safeAgentService.setVpnPptpEncryptionEnabled(vpn.displayName, vpn.encryptionEnabled);
                                            if (!result) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        // update user name if changed
                                        if (vpn.userName != null && !(object.userName != null && vpn.userName.equals(object.userName))) {
                                            // The user name follows the password rule: a null
                                            // configured name leaves the stored one unchanged.
                                            result = safeAgentService.setVpnUserName(vpn.displayName, vpn.userName);
                                            if (!result) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }
                                    } else if (vpn.vpnType == VpnType.IPSec.ordinal()) {
                                        // Missing certificates are installed from their files
                                        // first, root before user. A failed root install skips the
                                        // user install because ipsecResult is already false.
                                        boolean ipsecResult = true;

                                        // install new root cert
                                        if (!CertUtility.hasCertificate(vpn.rootCertInstallName, 4)) {
                                            ipsecResult = FileUtility.installCertificate(safeAgentService, 0, vpn.rootCertInstallName, vpn.rootCertFileName, null, 4);
                                        }
                                        // install new user cert
                                        if (ipsecResult && !CertUtility.hasCertificate(vpn.userCertInstallName, 4)) {
                                            ipsecResult = FileUtility.installCertificate(safeAgentService, 1, vpn.userCertInstallName, vpn.userCertFileName, vpn.clientCertPassword, 4);
                                        }

                                        // reuse the existing root cert
                                        if (vpn.verifyVpnServer) {
                                            if (ipsecResult) {
                                                // StringUtils.equals counts two nulls as equal, so a
                                                // profile with no CA name and a null
                                                // rootCertInstallName is left as is. Otherwise the
                                                // old CA is removed before the new name is bound.
                                                if (!org.apache.commons.lang3.StringUtils.equals(object.ipsecCaCertificate, vpn.rootCertInstallName)) {
                                                    LogUtil.debug(TAG, "root certs are different, reset it");
                                                    FileUtility.removeCert(safeAgentService, object.ipsecCaCertificate, 0, 4);
                                                    ipsecResult = safeAgentService.setVPNIPSecCaCertificate(vpn.displayName, vpn.rootCertInstallName);
                                                }
                                            }
                                        }

                                        // reuse the existing user cert
                                        if (ipsecResult) {
                                            // The user certificate is rebound whenever the names
                                            // differ, whether or not server verification is on.
                                            if (!org.apache.commons.lang3.StringUtils.equals(object.clientCertificateName, vpn.userCertInstallName)) {
                                                LogUtil.debug(TAG, "user certs are different, reset it");
                                                FileUtility.removeCert(safeAgentService, object.clientCertificateName, 1, 4);
                                                ipsecResult = safeAgentService.setVpnIpSecUserCertificate(vpn.displayName, vpn.userCertInstallName);
                                            }
                                        }

                                        // On failure C4 is called and this configuration's
                                        // installed certificates are removed through
                                        // uninstallCertificates. The certificate files stay, so
                                        // installCertificates can reinstall from them on a later
                                        // add.
                                        if (!ipsecResult) {
                                            safeAgentService.deleteVpnProfile(object.profileName);
                                            // The agent profile's old user certificate name is
                                            // removed with both arguments 1 and 0, the same pair
                                            // uninstallCertificates uses for the configured user
                                            // certificate.
                                            FileUtility.removeCert(safeAgentService, object.clientCertificateName, 1, 4);
                                            FileUtility.removeCert(safeAgentService, object.clientCertificateName, 0, 4);
                                            // remove all certificate infomation from database
                                            this.uninstallCertificates(vpn);
                                            continue;
                                        }
                                    } else if (vpn.vpnType == VpnType.L2TPIPSec.ordinal()) {
                                        // Takes the same certificate steps as IPSec, then updates
                                        // the password, the user name and the L2TP secret in that
                                        // order.
                                        boolean l2tpIpsecResult = true;

                                        // install new root cert
                                        if (!CertUtility.hasCertificate(vpn.rootCertInstallName, 4)) {
                                            l2tpIpsecResult = FileUtility.installCertificate(safeAgentService, 0, vpn.rootCertInstallName, vpn.rootCertFileName, null, 4);
                                        }
                                        // install new user cert
                                        if (l2tpIpsecResult && !CertUtility.hasCertificate(vpn.userCertInstallName, 4)) {
                                            l2tpIpsecResult = FileUtility.installCertificate(safeAgentService, 1, vpn.userCertInstallName, vpn.userCertFileName, vpn.clientCertPassword, 4);
                                        }

                                        // reuse the existing root cert
                                        if (vpn.verifyVpnServer) {
                                            if (l2tpIpsecResult) {
                                                if (!org.apache.commons.lang3.StringUtils.equals(object.ipsecCaCertificate, vpn.rootCertInstallName)) {
                                                    LogUtil.debug(TAG, "root certs are different, reset it");
                                                    FileUtility.removeCert(safeAgentService, object.ipsecCaCertificate, 0, 4);
                                                    l2tpIpsecResult = safeAgentService.setVPNIPSecCaCertificate(vpn.displayName, vpn.rootCertInstallName);
                                                }
                                            }
                                        }

                                        // reuse the existing user cert
                                        if (l2tpIpsecResult) {
                                            if (!org.apache.commons.lang3.StringUtils.equals(object.clientCertificateName, vpn.userCertInstallName)) {
                                                LogUtil.debug(TAG, "user certs are different, reset it");
                                                FileUtility.removeCert(safeAgentService, object.clientCertificateName, 1, 4);
                                                l2tpIpsecResult = safeAgentService.setVpnIpSecUserCertificate(vpn.displayName, vpn.userCertInstallName);
                                            }
                                        }

                                        // update ipsec password
                                        if (l2tpIpsecResult && vpn.password != null && !(object.ipsecSecret != null && vpn.password.equals(object.ipsecSecret))) {
                                            // A failed password update does not delete here. It
                                            // only sets l2tpIpsecResult false, which skips the
                                            // later steps and reaches the cleanup block at the
                                            // end.
                                            l2tpIpsecResult = safeAgentService.setVpnUserPassword(vpn.displayName, vpn.password);
                                        }

                                        // update user name
                                        if (l2tpIpsecResult && vpn.userName != null && !(object.userName != null && vpn.userName.equals(object.userName))) {
                                            l2tpIpsecResult = safeAgentService.setVpnUserName(vpn.displayName, vpn.userName);
                                            if (!l2tpIpsecResult) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        // update l2tp password
                                        if (l2tpIpsecResult && !(object.l2tpSecret != null && object.l2tpSecret.equals(vpn.secret))) {
                                            // The agent profile's own l2tpSecretEnabled is passed
                                            // back, so only the secret changes. The call runs
                                            // whenever the stored secret is null or differs from
                                            // the configured one, including when the configured
                                            // secret is null.
                                            l2tpIpsecResult = safeAgentService.setL2TPSecret(
                                                    vpn.displayName,
                                                    object.l2tpSecretEnabled,
                                                    vpn.secret);

                                            if (!l2tpIpsecResult) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        // Only a certificate or password failure reaches this
                                        // point as false, because the user-name and secret
                                        // failures already continued.
                                        if (!l2tpIpsecResult) {
                                            safeAgentService.deleteVpnProfile(object.profileName);
                                            FileUtility.removeCert(safeAgentService, object.clientCertificateName, 1, 4);
                                            FileUtility.removeCert(safeAgentService, object.clientCertificateName, 0, 4);
                                            // remove all certificate infomation from database
                                            this.uninstallCertificates(vpn);
                                            continue;
                                        }
                                    } else if (VpnType.IPSecPSK.ordinal() == vpn.vpnType) {
                                        // update ipsec identifier
                                        if (!(object.ipsecIdentifier != null && object.ipsecIdentifier.equals(vpn.ipsecIdentifier))) {
                                            // The identifier is updated whenever the stored one is
                                            // null or differs, even when the configured identifier
                                            // is null.
                                            result = safeAgentService.setIpSecIdentifier(
                                                    vpn.displayName,
                                                    vpn.ipsecIdentifier);

                                            if (!result) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        // update psk
                                        if (!(object.clientCertificateName != null && object.clientCertificateName.equals(vpn.presharedKey))) {
                                            // The key is compared with clientCertificateName,
                                            // because addPkiProfile stores the preshared key in
                                            // that field.
                                            result = safeAgentService.setIpSecPreSharedKey(
                                                    vpn.displayName, 
                                                    vpn.presharedKey);

                                            if (!result) {
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }
                                    } else if(VpnType.L2TPIPSecPSK.ordinal() == vpn.vpnType){
                                        //update ipsec password
                                        if( vpn.password != null &&
                                                !(object.ipsecSecret != null && vpn.password.equals(object.ipsecSecret))){

                                            // For L2TPIPSecPSK the order is password, user name,
                                            // preshared key, identifier, then L2TP secret. Each
                                            // uses the same compare, update and delete-on-failure
                                            // rule as above.
                                            result = safeAgentService.setVpnUserPassword(vpn.displayName, vpn.password);
                                            if(!result){
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        //update userName
                                        if(vpn.userName != null &&
                                                !(object.userName != null && vpn.userName.equals(object.userName))){

                                            result = safeAgentService.setVpnUserName(
                                                    vpn.displayName, 
                                                    vpn.userName);
                                            if(!result){
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        //update psk
                                        if(!(object.clientCertificateName != null && object.clientCertificateName.equals(vpn.presharedKey))){
                                            result = safeAgentService.setIpSecPreSharedKey(vpn.displayName, vpn.presharedKey);
                                            if(!result){
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        //update ip sec identifier
                                        if(!(object.ipsecIdentifier != null && object.ipsecIdentifier.equals(vpn.ipsecIdentifier))){
                                            result = safeAgentService.setIpSecIdentifier(
                                                    vpn.displayName, 
                                                    vpn.ipsecIdentifier);

                                            if(!result){
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }

                                        //update l2tp secret
                                        if(!(object.l2tpSecret != null && object.l2tpSecret.equals(vpn.secret))){
                                            result = safeAgentService.setL2TPSecret(
                                                    vpn.displayName, 
                                                    object.l2tpSecretEnabled,
                                                    vpn.secret);

                                            if(!result){
                                                safeAgentService.deleteVpnProfile(object.profileName);
                                                continue;
                                            }
                                        }
                                    }

                                    // isMatched is never reset. Once any same-name profile
                                    // reconciles, the method returns true even if a later profile
                                    // with that name is deleted.
                                    isMatched = true;
                                }
                            }
                        }// end of for statement
                    } catch (RemoteException e) {
                        // A RemoteException ends the loop, and whatever isMatched held at that
                        // point is returned.
                        LogUtil.debug(TAG, e.getMessage());
                    }
                }
		
		LogUtil.debug(TAG, "deleteDuplicatedVPNConnection-end");
		return isMatched;
	}
	
	private boolean installCertificates(VpnConfiguration vpn, AgentService agentService) {
		// Installs the root certificate with no password, then the user certificate with
		// clientCertPassword only if the root install worked. The result is false once either step
		// fails or the agent is null.
		if (agentService == null) {
			return false;
		}

		VpnConfiguration vpnInDB = vpn;		
		boolean ret = FileUtility.installCertificate(agentService, 0, vpnInDB.rootCertInstallName, vpnInDB.rootCertFileName, null, 4);
		LogUtil.debug(TAG, "installAcmeCert - Root: " + ret);
		
		// install user cert
		if (ret) {
			ret = FileUtility.installCertificate(agentService, 1, vpnInDB.userCertInstallName, vpnInDB.userCertFileName, vpnInDB.clientCertPassword, 4);
		}
		
		return ret;
	}
	
	private boolean isEmptyList(List<String> value) {
		// Null counts as empty, and so does a list whose every element is null or "". For example,
		// ["", null] is empty while ["", "a"] is not.
		if (value == null) {
			return true;
		}
		
		int length = value.size();
		
		for (int i = 0; i < length; i++) {
			if (!TextUtils.isEmpty(value.get(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isVpnPayloadId(String payloadId) {
		// Exactly these three identifiers are VPN payloads. buildPayloadResults marks any other
		// identifier as not recognised.
		return StringUtils.equals(payloadId, "com.telravio.profile.vpn.payload")
				|| StringUtils.equals(payloadId, "com.telravio.profile.vpn.certificate")
				|| StringUtils.equals(payloadId, "com.telravio.profile.vpn.cacert0");
	}
	

	private void saveCertificates(VpnConfiguration vpnInDB) {
		// Only IPSec and L2TPIPSec keep certificate files. Any other type writes nothing.
		if (VpnType.IPSec.ordinal() == vpnInDB.vpnType || VpnType.L2TPIPSec.ordinal() == vpnInDB.vpnType) {
			boolean saveRootCertFile = true;
			boolean saveUserCertFile = true;

			// The previous version is found by name and type in the cache. storeProfile must call
			// this before it removes that entry, or every file would be rewritten and no old
			// certificate removed.
			for (VpnConfiguration vpn : this.cache) {
				if (StringUtils.equals(vpn.displayName, vpnInDB.displayName) && (vpn.vpnType == vpnInDB.vpnType)) {
					AgentService agentService = SamsungAgentManager.getInstance().getAgentService();

					// check  root cert content
					if (!CertUtility.compareBase64Digest(vpnInDB.caCertContent, vpn.rootCertFileName)) {   // cert file has been changed
						// remove  root cert file and root cert instance
						FileUtility.deleteFile(vpn.rootCertFileName);
						FileUtility.removeCert(agentService, vpn.rootCertInstallName, 0, 4);
					} else {
						saveRootCertFile = false;
					}

					// check  user cert
					if (!TextUtils.equals(vpn.clientCertPassword, vpnInDB.clientCertPassword)
							|| !CertUtility.compareBase64Digest(vpnInDB.clientCertContent, vpn.userCertFileName)) {
						// remove pkcs 12 and decrypt cert file
						FileUtility.deleteFile(vpn.userCertFileName);
						FileUtility.removeCert(agentService, vpn.userCertInstallName, 1, 4);
						FileUtility.removeCert(agentService, vpn.userCertInstallName, 0, 4);
					} else {
						saveUserCertFile = false;
					}

					break;
				}
			}

			// save  user cert: pkcs12  || new cert file name
			if (saveUserCertFile) {
				FileUtility.saveBase64File(vpnInDB.clientCertContent, vpnInDB.userCertFileName);
				LogUtil.debug(TAG, "save vpn user cert : " + vpnInDB.displayName + ",  fileName:" + vpnInDB.userCertFileName);
			}

			// action: save  root cert
			if (saveRootCertFile) {
				FileUtility.saveBase64File(vpnInDB.caCertContent, vpnInDB.rootCertFileName);
				LogUtil.debug(TAG, "save vpn root cert : " + vpnInDB.displayName + ",  fileName:" + vpnInDB.rootCertFileName);
			}
		}
	}

	@Override
	public void reset() {
		// Reset removes every cached VPN from the agent and the database through the STATE_DELETE
		// path.
		this.removeAllAccounts();
	}

	@Override
	public void applyRemovals(String payloadIdentifier) {
		// Marks the entry for removal only. The agent profile goes on the next doConfigureAgent
		// pass.
		this.storeVpnProfileForRemoval(payloadIdentifier);
	}
	
	@Override
	public boolean apply(NSDictionary payload) {	
		// Returns true once the device is supported, even when storeVpnProfileForInstallation
		// skipped storing because the agent was not ready. The agent itself is changed only later,
		// by loadPolicies.
		if (!this.isSupported()) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}
		
		this.storeVpnProfileForInstallation(payload);
		this.onStoreComplete();
		
		return true;
	}
	
	@Override
	protected boolean checkPrecondition(NSDictionary plist) {
		// Every payload passes this check.
		return true;
	}

	protected long storeProfile(NSDictionary payload) {
		long ret = -1;
		// Builds the configuration, saves its certificate files, then updates or inserts its row.
		// The value returned is whatever updateAccount or insertRow returned.
		VpnConfiguration vpn = new VpnConfiguration(payload);
		
		// save certificate files
		this.saveCertificates(vpn);
		
		VpnConfiguration dbVpn = null;
		// Only the first cached entry with the same displayName is replaced, and the new entry is
		// appended at the end of the cache.
		for (Iterator<VpnConfiguration> it = this.cache.iterator(); it.hasNext();) {
			VpnConfiguration vpnInDB = it.next();
			if (StringUtils.equals(vpnInDB.displayName, vpn.displayName)) {
				dbVpn = vpnInDB;
				it.remove();
				break;
			}
		}

		if (dbVpn != null) {
			// update the old record, keeping its status
			vpn.vpnStatus = dbVpn.vpnStatus;
			ret = VpnUtility.updateAccount(vpn.toContentValues(), vpn.displayName);
			LogUtil.debug(TAG, "dbAdapter.updateColumnByDisplayName ret: " + ret + " account name: " + vpn.displayName);
		} else {
			// add a new record
			ret = database.insertRow("vpn",
					vpn.toContentValues());
			LogUtil.debug(TAG, "dbAdapter.insert ret: " + ret + " account name: " + vpn.displayName);
		}
		
		// add to cache
		this.cache.add(vpn);
		
		return ret;
	}
	
	/**
	 * Allow or block unsecure connections.
	 *
	 * @param block true to block unsecure connections; otherwise, false.
	 * @return true if the operation was successful; otherwise, false.
	 */
	public synchronized boolean allowOnlySecureConnections(boolean block) { 
		LogUtil.debug(TAG, "allowOnlySecureConnections-->Begin, enable=" + block);
		boolean ret = false;
		// Below API level 6, or without an agent, nothing is called and false is returned. A
		// RemoteException is logged and also gives false.
		if (KnoxApiLevel.isApiLevelAtLeast6()) {
        	AgentService service = safeManager.getAgentService();
        	if (null != service) {
        		try {
					ret = service.allowOnlySecureConnections(block);
				} catch (RemoteException e) {
					LogUtil.debugException(TAG, e);
				}
        	}
		}
		
		LogUtil.debug(TAG, "allowOnlySecureConnections-->end result=" + ret);
		return ret;
	}

	/**
	 * Get the number of VPN configurations that are not compliant (i.e. not in IDLE state).
	 *
	 * @return The number of VPN configurations that are not compliant. -1 if there
	 *            are no VPN configurations.
	 */
	@Deprecated
	public synchronized int checkVpnNonCompliance() {
		LogUtil.debug(TAG, "checkVPNNonCompliance-begin");
		// Counts database rows, not the cache. For example, rows with statuses IDLE, NEW and
		// UNKNOWN give 2. No non-deleted rows give -1.
		int numberOfVpnNonCompliance = -1;

		// get all configurations, don't include the STATE_DELETE ones
		String selection = "vpnstatus<>?";
		// The status column is compared with the ordinal of STATE_DELETE written as a string.
		String[] selectionArgs = { Integer.toString(VpnState.STATE_DELETE
				.ordinal()) };
		List<VpnConfiguration> vpns = VpnUtility.getVpnConfigurations(null,
				selection, selectionArgs);

		// then count the number of not IDLE vpn
		if (vpns.size() > 0) {
			numberOfVpnNonCompliance = 0;
			// When isSafeDevice returns false, the count stays 0 even if non-idle rows exist.
			if (SamsungAgentManager.getInstance().isSafeDevice()) {
				for (VpnConfiguration vpn : vpns) {
					if (VpnState.STATE_IDLE != vpn.vpnStatus) {
						numberOfVpnNonCompliance++;
					}
				}
			}
		}
		LogUtil.debug(TAG, "checkVPNNonCompliance: numberOfVpnNonCompliance: "
				+ numberOfVpnNonCompliance);
		return numberOfVpnNonCompliance;
	}

	public List<VpnConfiguration> getVpnProfiles(){
		// Returns the live cache, not a copy. doConfigureAgent and storeProfile change this same
		// list.
		return this.cache;
	}
	
	public synchronized void handleVpnProfileConfig(){
		
		LogUtil.debug(TAG, "handleVPNProfileConfig-Begin");
		
		try {
			// The whole cache goes through one pass. Exceptions are logged and dropped, and
			// entries handled before the exception keep their new state.
			this.doConfigureAgent(this.cache);
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		
		LogUtil.debug(TAG, "handleVPNProfileConfig-end");
	}
	
	/**
	 * Remove all VPN accounts from container
	 */
	public synchronized void removeAllAccounts() {
		// set status of all vpns to "delete", then handle
		// the database one by one
		LogUtil.debug(TAG, "removeAllAccount-Begin");
		// Statuses are set in memory only; rows change when doConfigureAgent deletes them. With no
		// agent that pass returns early, so entries stay cached as STATE_DELETE until a later
		// pass, unless load replaces the cache from the database first.
		int size = this.cache.size();
		LogUtil.debug(TAG, "vpnsInDB.size: " + size);
		
		try {
			for (int i = 0; i < size; i++) {
				this.cache.get(i).vpnStatus = VpnState.STATE_DELETE;
			}
			
			this.doConfigureAgent(this.cache);
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "removeAllAccount-End");
	}
	
	@Override
	public void countCompliant() {
		LogUtil.info(TAG, "checkPolicyCompliance-begin");
		
		// For cached statuses IDLE, NEW and DELETE, this gives policyExists true and a count of 1.
		// An empty cache, or one holding only deletions, gives false and 0.
		this.policyExists = false;
		this.nonCompliantCount = 0;
		
		for (VpnConfiguration vpn : this.cache) {
			if (vpn.vpnStatus != VpnState.STATE_DELETE) {
				this.policyExists = true;
				
				if (VpnState.STATE_IDLE != vpn.vpnStatus) {
					this.nonCompliantCount++;
				}
			}
		}
		
		LogUtil.debug(TAG, "mDoesPolicyExist: " + this.policyExists + " mNonCompliantPolicyNumber: " + this.nonCompliantCount);
	}
	
	public synchronized boolean uninstallCertificates(VpnConfiguration vpn) {
		LogUtil.debug(TAG, "removeAllVPNCertificate");
		
		// With no agent, false is returned and nothing is removed.
		AgentService agentService = this.safeManager.getAgentService();
		if(agentService == null){
			return false;
		}
		boolean result = true;
		
		//remove user cert relative record
		String userCertName = vpn.userCertInstallName;
		// The user certificate name is removed with argument 1 and then 0, then the root name with
		// 0. Each call overwrites result, so only the root removal's outcome is returned.
		result = FileUtility.removeCert(agentService, userCertName, 1, 4);
		LogUtil.debug(TAG, "FileUltility.removeAcmeCert: " + userCertName + ", result: " + result);
		
		result = FileUtility.removeCert(agentService, userCertName, 0, 4);
		LogUtil.debug(TAG, "remove user cert from ca list: " + userCertName + ", result: " + result);
		
		//remove root cert
		String rootCertName = vpn.rootCertInstallName;
		result = FileUtility.removeCert(agentService, rootCertName, 0, 4);
		LogUtil.debug(TAG, "FileUltility.removeAcmeCert: " + rootCertName + ", result: " + result);
		
		LogUtil.debug(TAG, "removeAllVPNCertificate-end");
		return result;
	}
	
	/**
	 * Remove vpn certificate files
	 */
	public synchronized boolean removeCertificateFiles(VpnConfiguration vpn){
		LogUtil.debug(TAG, "removeAllVPNCertificateFile-Begin");
		// clean cert files as well
		// remove cert file -> filename for user cert
		boolean result = FileUtility.deleteFile(vpn.userCertFileName);
		LogUtil.debug(TAG, "FileUltility.deleteFile: " + vpn.userCertFileName + ", result=" + result);
		
		result = FileUtility.deleteFile(vpn.rootCertFileName);
		LogUtil.debug(TAG, "FileUltility.deleteFile: " + vpn.rootCertFileName + ", result=" + result);
		
		LogUtil.debug(TAG, "removeAllVPNCertificateFile-End");
		return result;
	}
	
	@Override
	public boolean hasPolicies() {
		// Reflects the last countCompliant call.
		return this.policyExists;
	}
	
	/**
	 * Does nothing; apply calls it after each store.
	 */
	public synchronized void onStoreComplete() {
	}
		
	public synchronized void startConfigureAgent(VpnConfiguration config) {

		LogUtil.debug(TAG, "startConfigureAgent-Begin");
		try {
			// Forcing STATE_NEW sends the configuration through the NEW branch: reconcile or add,
			// with a toast, and the VPN settings screen after a fresh add.
			config.vpnStatus = VpnState.STATE_NEW;
			this.configureSingleProfile(config);
		} catch (RemoteException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (InterruptedException e) {
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "startConfigureAgent-end");
	}
	

	public synchronized void storeVpnProfileForRemoval(String payloadIdentifier) {
		
		boolean isSAFE = SamsungAgentManager.getInstance().isSafeDevice();
		LogUtil.debug(TAG, "storeVPNProfileForRemoval-begin isSAFE: " + isSAFE + " payloadIdentifier: " + payloadIdentifier);
		
		// Removal checks isSafeDevice, while installation checks isSafeAgentReady.
		if(isSAFE){
			// The identifier must be at least 25 characters long, or substring throws. Everything
			// after the first 25 characters is taken as the display name.
			String vpnNameInPayload = payloadIdentifier.substring(25);
			
			// Every cached entry with that name is marked and written back. Nothing is removed
			// from the agent until the next doConfigureAgent pass.
			for(Iterator<VpnConfiguration> it=this.cache.iterator(); it.hasNext();){
				VpnConfiguration vpn = it.next();
				
				//1: modify status
				if(StringUtils.equals(vpn.displayName,vpnNameInPayload)){
					vpn.vpnStatus  = VpnState.STATE_DELETE;
					long updateRet = VpnUtility.updateAccount(vpn.toContentValues(), vpnNameInPayload);
					LogUtil.debug(TAG, "storeVPNProfileForRemoval: " + updateRet);
				}
			}
		}
	}

	public synchronized void storeVpnProfileForInstallation(NSDictionary payload){
		boolean isSAFELicensedDevice = SamsungAgentManager.getInstance().isSafeAgentReady();
		LogUtil.debug(TAG, "storeVPNProfiletForInstallation: isSAFELicensedDevice: " + isSAFELicensedDevice);
		
		// When the agent is not ready the payload is dropped here, not queued, and apply still
		// returns true.
		if(isSAFELicensedDevice){
			this.storeProfile(payload);
		}
	}

	@Override
	public int getCompliantCount() {
		// nonCompliantCount from the last countCompliant: non-deleted entries whose status is not
		// STATE_IDLE.
		return this.nonCompliantCount;
	}

	@Override
	protected JSONObject buildPayloadResults(NSObject[] payloads) throws JSONException {
		
		// Builds one result per payload, keyed by its identifier. Payloads with a blank
		// identifier, no dictionary, an unknown identifier or a disallowed identifier are marked
		// before any parsing.
		JSONObject resultList = new JSONObject();

        // vpn outlives each iteration. A certificate payload reads the files of the configuration
        // found by the last main VPN payload before it in the array; if none came first, vpn is
        // null and the result is Failure.
        VpnConfiguration vpn = null;
		for (NSObject payload : payloads) {
            String payloadIdentifier = getIdentifier(payload);
			JSONObject result = this.createResultTemplate(payloadIdentifier);
			
			if(StringUtils.isBlank(payloadIdentifier) || !(payload instanceof NSDictionary)){
				// not supported
				this.markNotSupported(result);
			} else if(!this.isVpnPayloadId(payloadIdentifier)){
				//keys in payload not recognized
				this.markNotRecognized(result);
			} else if(!this.isAllowed(payloadIdentifier)){
				this.markNotValid(result); // the policy is not allowed on this device, do not parse
			} else {
				LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
				NSDictionary payloadInPlist = (NSDictionary)payload;
				String resultStatus = "Failure";
				
				if(StringUtils.equals("com.telravio.profile.vpn.payload", payloadIdentifier)){
					String displayName = payloadInPlist.objectForKey("UserDefinedName") == null ? ""
							: ((NSString)payloadInPlist.objectForKey("UserDefinedName")).toString();
					
					// The name is looked up among rows not marked STATE_DELETE, and the first row
					// found decides the status.
					List<VpnConfiguration> vpnResults = VpnUtility.getVpnConfigurations(null, "displayName=? AND vpnstatus<>?",
							new String[] { displayName, Integer.toString(VpnState.STATE_DELETE.ordinal()) });
					// With no row, neither Status nor any Result entry is set in this branch.
					if(vpnResults.size() > 0){
						vpn = vpnResults.get(0);
						result.put("Status", AbstractPolicyController.Status.Applied.name());
						
						// The result is Applied with Success when the entry is idle, and Applied
						// with Pending for any other status.
						if(VpnState.STATE_IDLE == vpn.vpnStatus){
							resultStatus = "Success";
						}
						else{
							resultStatus = "Pending";
						}
						
						result.getJSONObject("Result")
							.getJSONObject(resultStatus)
							.put("UserDefinedName", new JSONObject());
					}
				}
				else if(StringUtils.equals("com.telravio.profile.vpn.certificate", payloadIdentifier)){
					byte[] certData = null;
					// user certificate file
					resultStatus = "Success";
					
					String certFileName = null;
					try{
						certFileName = vpn != null ? vpn.userCertFileName : null;
						certData = certFileName != null ? FileUtility.readFileBytes(certFileName) : null;
					}catch(IOException e){
						LogUtil.errorException(TAG, e);
					}
					
					// Success means only that the file could be read. A null file name or a read
					// error gives Failure.
					if(certData == null){
						resultStatus = "Failure";
					}
					
					result.getJSONObject("Result")
					.getJSONObject(resultStatus)
					.put("UserDefinedName", new JSONObject());
				}
				else if(StringUtils.equals("com.telravio.profile.vpn.cacert0", payloadIdentifier)){
					byte[] certData = null;
					// CA cert/root cert file
					resultStatus = "Success";
					String certFileName = null;
					try{
						certFileName = vpn != null ? vpn.rootCertFileName : null;
						certData = certFileName != null ? FileUtility.readFileBytes(certFileName) :null;
					}catch(IOException e){
						LogUtil.errorException(TAG, e);
					}
					
					if(certData == null){
						resultStatus = "Failure";
					}
					
					result.getJSONObject("Result")
					.getJSONObject(resultStatus)
					.put("UserDefinedName", new JSONObject());
					
				}
				else{
					this.markNotRecognized(result);
					LogUtil.info(TAG, payloadIdentifier + " is not recognized, set to NotApplied and NotRecognized");
				}

				this.summarizeResult(result);
			}
			
			// Results are keyed by identifier, so a repeated identifier replaces the earlier
			// result.
			resultList.put(payloadIdentifier, result);
		}// All payloads scan
		
		return resultList;
	}
	
	
	@Override
	public JSONObject evaluatePolicy(NSObject payload, String payloadIdentifier) throws JSONException {
		// Evaluation is left to the inherited evaluate method unchanged.
		return this.evaluate(payload, payloadIdentifier);
	}
	
	
	@Override
	public void load(File file) {
		// The file argument is ignored. The cache is replaced by every database row, so in-memory
		// statuses that were never written back are lost.
		this.cache = VpnUtility.getVpnConfigurations(null, null, null);
	}
	
	@Override
	public void loadPolicies() {
		// Loading policies runs a full agent pass over the cache.
		this.handleVpnProfileConfig();
	}
}
