/*
 * Applies a list of generic VPN profiles to the vendor VPN service on the device. When the
 * controller is a KnoxContainerController with an active container, profiles of route type 0 also
 * get a per-container copy under a shortened name. For each profile, applyPolicies binds the
 * vendor APIs and, on create or update, calls removePreviousPolicies before applyProfile so the
 * new profile replaces any old one. It then records the outcome in KnoxProviderUtils and a status
 * map, flags app-VPN mappings for reapplying, and reports totals through PolicyReporter. Container
 * handling renames the profile objects in place, so each device pass runs before its container
 * pass.
 */
package app.vpn4;

import app.knox.KnoxContainerController;
import app.knox.ContainerManagerBase;
import app.log.IoUtils;
import app.log.LogUtil;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic VPN policy
 * 
 *
 * @param <M> the knox container type
 */
public abstract class AbstractGenericVpnPolicy<M extends ContainerManagerBase>
		extends VpnVendorBinder<M, GenericVpnProfile> {

	protected AbstractGenericVpnPolicy(M m, boolean isContainer) {
		super(m, isContainer);
	}
	
	protected boolean isKnoxSupported() {
		return false;
	}

	/**
	 * Handles each profile by its status: 0 creates or updates it, 2 deletes it, and 1 or 3
	 * resends it. Any other status still counts toward the total but never toward succeeded. The
	 * return value is the status of the last profile created or resent, or false if there was
	 * none. A caught exception ends the loop, so later profiles are not counted. A caught
	 * security or argument exception returns false.
	 */
	@Override
	protected boolean applyPolicies(List<GenericVpnProfile> defs, boolean isContainer) {
		boolean status = false;
		// total counts every profile visited; succeed counts each profile that ended fully
		// applied, plus every delete.
		int total = 0, succeed = 0;
		// Keyed by a fixed prefix plus the profile name as received, before any per-container
		// rename, and handed to PolicyReporter at the end.
		final Map<String, Boolean> vpnStatus = new HashMap<>();
		try {
			for (GenericVpnProfile def : defs) {
				total++;
				// A null binding means the vendor service is unavailable: creates and resends then
				// fail on the device side, and deletes skip the device removal.
				VpnNativeApi api = bindVendor(def.vendorPackageName);
				String profileName = def.profileName;
				VpnNativeApi capi = null;
				String cpName = null;
				// A container binding and container name exist only for a KnoxContainerController
				// whose container is active; otherwise capi and cpName stay null.
				if (getController() instanceof KnoxContainerController && this.isPerContainerEnabled()) {
					capi = bindContainerVendor(def.vendorPackageName);
					cpName = profileName;
					// Caps the suffixed name at 15 characters: a 20-character name keeps its first
					// 14 characters and becomes 15 with the underscore. A 15-character name is
					// also cut to 14, while a 14-character name is kept whole.
					if (cpName != null && cpName.length() >= 15) {
						cpName = cpName.substring(0, 14);
					}
					cpName += "_";
				}
				boolean deviceStatus;
				boolean containerStatus;
				switch(def.status) {
				case 0: // create/ update VPN profile
					if (api != null) {
						// Removing first means an existing profile with this name is unlinked from
						// packages and deleted before the new JSON is created.
						removePreviousPolicies(api, def, false);
						deviceStatus = applyProfile(api, def, false);
					} else {
						deviceStatus = false;
					}
					// Only route type 0 gets a container copy; for any other type, or without an
					// active container, the container side counts as succeeded.
					if(getController() instanceof KnoxContainerController
							&& def.profileAttributes.vpnRouteType == 0 && this.isPerContainerEnabled()){
						if (capi != null) {
							// switch to the per-container VPN profile name
							def.profileName = cpName;
							def.profileAttributes.profileName = cpName;
							// Must follow the rename, because removePreviousPolicies and
							// applyProfile find the profile by the name stored in def, and def
							// keeps that name afterwards.
							removePreviousPolicies(capi, def, true);
							containerStatus = applyProfile(capi, def,  true);
						} else {
							containerStatus = false;
						}
					} else {
						containerStatus = true;
					}
					status = deviceStatus & containerStatus;
					if(status) succeed += 1;
					vpnStatus.put("knox_vpn_account_name" + profileName,
							status);
					// 1 when both sides succeeded, 3 when exactly one did, 0 when neither did; for
					// example device true and container false gives status false with differing
					// sides, so 3.
					int createState = status ? 1 : (deviceStatus != containerStatus) ? 3 : 0;
					// The isContainer argument, not the controller type, chooses which provider
					// record is updated.
					if (isContainer) {
					    KnoxProviderUtils.updateVpnStatus(profileName, createState);
					} else {
					    KnoxProviderUtils.updateProfileStatus(profileName, createState);
					}
					break;
				case 2:
					if (api != null) {
						removePreviousPolicies(api, def, false);
					}
					if (getController() instanceof KnoxContainerController && capi != null && def.profileAttributes.vpnRouteType == 0 && this.isPerContainerEnabled()) {
						// switch to the per-container VPN profile name
						def.profileName = cpName;
						def.profileAttributes.profileName = cpName;
						removePreviousPolicies(capi, def, true);
					}
					// Deletes count as succeeded whether or not a vendor binding was found.
					succeed++;
					// Deletes the local certificate files only after vendor removal, since that
					// removal still passes the user certificate fields for one vendor.
					releaseCertificates(def);
					if (isContainer) {
					    KnoxProviderUtils.deleteVpn(profileName);
					} else {
					    KnoxProviderUtils.deleteProfile(profileName);	
					}
					break;
				case 1:
				case 3: // resend
					// generic profile will be resent if it is removed from knox policy, otherwise do nothing
					deviceStatus = (api != null ? api.getVpnProfile(def.profileName) != null || applyProfile(api, def,  false) : false);
					if(getController() instanceof KnoxContainerController
							&& def.profileAttributes.vpnRouteType == 0 && this.isPerContainerEnabled()){
						if (capi != null) {
							// switch to the per-container VPN profile name
							def.profileName = cpName;
							def.profileAttributes.profileName = cpName;
							// The container copy is looked up by the shortened name, the same name
							// the create path stored it under.
							containerStatus = capi.getVpnProfile(cpName) != null || applyProfile(capi, def,  true);
						} else {
							containerStatus = false;
						}
					} else {
						containerStatus = true;
					}
					status = deviceStatus & containerStatus;
					if(status) succeed += 1;
					vpnStatus.put("knox_vpn_account_name" + profileName,
							status);
					int resendState = status ? 1 : (deviceStatus != containerStatus) ? 3 : 0;
					if (isContainer) {
					    KnoxProviderUtils.updateVpnStatus(profileName, resendState);
					} else {
					    KnoxProviderUtils.updateProfileStatus(profileName, resendState);
					}
				}
			}
			// Runs only when the loop finishes without a caught exception.
			reapplyAppVpnSettings(isContainer);
		}
		catch (IllegalArgumentException e) {
			LogUtil.warn(TAG, "Failed to apply generic knox vpn policy. \n" + e);
			status = false;
		} catch (SecurityException e) {
			LogUtil.warn(TAG, "Failed to apply generic knox vpn policy. \n" + e);
			status = false;
		} 
		catch (UnsupportedOperationException e) {
			// These two handlers leave status at whatever the last processed profile produced.
			LogUtil.error(TAG, "UnsupportedOperationException: " + e);
		} catch (IllegalStateException e) {
			LogUtil.error(TAG, "IllegalStateException: " + e);
		}
		
		// Reached on every path, including after a caught exception, with the counts gathered so
		// far.
		PolicyReporter.report("knox_vpn_account", total, succeed, vpnStatus);
		return status;
	}
	
	private boolean applyProfile(VpnNativeApi api, GenericVpnProfile def,  boolean isContainer){
		// The setting calls address the profile by profileAttributes.profileName, which on the
		// container pass already holds the shortened name.
		String name = def.profileAttributes.profileName;
		final String profile = def.toJson();
		int caccess = api.createVpnProfile(profile);
		// Only the create call decides the result; the setter results are logged but ignored, so a
		// failed certificate call still reports success.
		boolean status = caccess == 0;
		LogUtil.debug(TAG, "Create vpn profile [" + name + "]: " + caccess);

		boolean bstatus = api.setAutoRetryOnConnectionError(name,
				def.autoRetry);
		LogUtil.debug(TAG, "call setAutoRetryOnConnectionError: " + bstatus);

		int istatus = api.setVpnModeOfOperation(name, def.vpnModeOfOperation);
		LogUtil.debug(TAG, "call setVpnModeOfOperation: " + istatus);

		bstatus = api.setServerCertValidationUserAcceptanceCriteria(name,
				def.serverCertValidation, def.serverCertValidationCondition,
				def.serverCertValidationFrequency);
		LogUtil.debug(TAG, "call setServerCertValidationUserAcceptanceCriteria: "
				+ bstatus);
		
		if(def.requiresCaCertCheck()) {
			// The file at caCertPath is read here and later deleted by releaseCertificates when
			// the profile is removed.
			bstatus = api.setCACertificate(name, IoUtils.readBytes(def.caCertPath));
			LogUtil.debug(TAG, "call setCACertificate: " + bstatus);
		}

		if (def.requiresUserCertCheck()) {
			byte[] certData = IoUtils.readBytes(def.userCertPath);
			// For this one vendor the user certificate goes into the keystore under the alias from
			// vendorParams, not onto the profile, and removePreviousPolicies removes it the same
			// way.
			if (def.vendorPackageName.equals("net.juniper.junos.pulse.android")) {
				api.importCertificate(isContainer, certData, def.vendorParams.getCertAlias(), def.userCertPassword);
			} else {
				bstatus = api.setUserCertificate(name, certData, def.userCertPassword);
				LogUtil.debug(TAG, "call setUserCertificate: " + bstatus);
			}
		}

		return status;
	}
	
	private void releaseCertificates(GenericVpnProfile def) {
		if(def.requiresCaCertCheck()) {
			IoUtils.deleteFile(def.caCertPath);
		}
		if(def.requiresUserCertCheck()) {
			IoUtils.deleteFile(def.userCertPath);
		}
	}
	
	private void removePreviousPolicies(VpnNativeApi api,
			GenericVpnProfile def, boolean isContainer) {
		// Does nothing when the vendor has no profile under def.profileName, so removing a profile
		// that was never created has no effect.
		if (api.getVpnProfile(def.profileName) != null) {
			int cid = getController().getContainerId();
			String name = def.profileName;
			// For route type 1, package mappings are cleared and the profile deactivated before
			// the profile itself is removed.
			if (def.profileAttributes.vpnRouteType == 1) {
				// Removes the listed packages, then, for a KnoxContainerController, all packages.
				String[] list = api.getAllPackagesInVpnProfile(def.profileName);
				if (list != null) {
					int result = api.removePackagesFromVpn(
							list, def.profileName);
					LogUtil.debug(TAG,
							"Try to remove previous Per-Device-APP-VPN policy for profile: "
									+ def.profileName + ", result=" + result);
					
					if (getController() instanceof KnoxContainerController) {
						result = api.removeAllPackagesFromVpn(def.profileName);
						LogUtil.debug(TAG,
								"Try to remove previous All-Device-APP-VPN policy for profile: "
										+ def.profileName + ", result=" + result);
					}
				}
				// Container mappings are read for the controller's container id cid, and the
				// remove-all call follows only when that list is non-null.
				if (this.isPerContainerEnabled()) {
					String[] containerList = api.getAllContainerPackagesInVpnProfile(cid,
							name);
					if (containerList != null) {
						int result = api.removeContainerPackagesFromVpn(cid,
								containerList, name);
						LogUtil.debug(TAG,
								"Try to remove previous Per-Container-APP-VPN policy for profile: "
										+ name + ", result=" + result);
						result = api.removeAllContainerPackagesFromVpn(cid,
								name);
						LogUtil.debug(TAG,
								"Try to remove previous All-Container-APP-VPN policy for profile: "
										+ name + ", result=" + result);
					}
				}
				api.activateVpnProfile(name, false);
			}
			int result = api.removeVpnProfile(name);
			LogUtil.debug(TAG, "Try to remove previous vpn profile: "
					+ name + ", result=" + result);
			// Pulse keeps the user certificate in the keystore, remove it there as well
			if (def.requiresUserCertCheck()
					&& def.vendorPackageName.equals("net.juniper.junos.pulse.android")) {
				api.removeCertificate(isContainer, def.userCertPath, def.userCertPassword, def.vendorParams.getCertAlias());
			}
		}
	}
	
	protected boolean isPerContainerEnabled() {
		// Evaluated on each call, so every check in applyPolicies sees the container's current
		// state.
		return getController().isContainerActive();
	}

	/**
	 * The isContainer flag picks which pair of changed flags is raised, so those mappings are
	 * applied again. The per-app flag is only raised when per-container VPN is admin-enabled.
	 */
	protected void reapplyAppVpnSettings(boolean isContainer) {
		if (isContainer) {
			LogUtil.debug(
					TAG,
					"Knox ipsec generic vpn policy applied, try to re-apply Per-App-VPN/Per-Device-App-VPN settings");
			KnoxProviderUtils.setPerDeviceAppVpnPolicyChanged(true);
			if (this.isPerContainerEnabled()) {
				KnoxProviderUtils.setPerAppVpnPolicyChanged(true);
			}
		} else {
			LogUtil.debug(TAG,
					"Knox generic vpn policy applied, try to re-apply Per-App-VPN/Per-Device-App-VPN settings");
			KnoxProviderUtils.setPerDeviceAppVpn2PolicyChanged(true);
			if (this.isPerContainerEnabled()) {
				KnoxProviderUtils.setPerAppVpn2PolicyChanged(true);
			}
		}
	}

}
