/*
 * Implements VpnNativeApi on a GenericVpnPolicy looked up once at construction, in container scope
 * or device scope. Certificate install and removal go through a CertificateProvisioning taken from
 * the container manager for container scope, or from the device manager for device scope at Knox
 * API level 12 or later. Callers check isReady before any forwarding call, because the policy
 * lookup may have produced null.
 */
package app.vpn4;

import app.knox.ContainerManagerBase;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.log.LogUtil;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Apart from importCertificate and removeCertificate, which work on the keystore, each VpnNativeApi
 * method forwards to the GenericVpnPolicy call of the same name.
 */
public class ContainerGenericVpnPolicy implements VpnNativeApi {
	
	private final static String TAG =  ContainerGenericVpnPolicy.class
			.getSimpleName();
	/**
	 * Kept for certificate work: its container manager supplies the certificate provisioning used
	 * for container-scope installs and removals.
	 */
	ContainerManagerBase container;
	GenericVpnPolicy vpnPolicy;
	
	public ContainerGenericVpnPolicy(ContainerManagerBase container, String profile, boolean isContainer) {
		this.container = container;
		// Scope is the controller's container id when isContainer is set and 0 otherwise.
		vpnPolicy = container.getEnterpriseManager().getGenericVpnPolicy(profile, isContainer ? container.getContainerId() : 0);
	}

	@Override
	public int createVpnProfile(String profile) {
		return vpnPolicy.createVpnProfile(profile);
	}

	@Override
	public int addAllPackagesToVpn(String profile) {
		return vpnPolicy.addAllPackagesToVpn(profile);
	}

	@Override
	public int removeAllContainerPackagesFromVpn(int containerId, String profile) {
		return vpnPolicy.removeAllContainerPackagesFromVpn(containerId, profile);
	}

	@Override
	public void importCertificate(boolean isContainer, byte[] buff, String profile, String password) {
		LogUtil.debug(TAG, "installCertificate begin certName: " + profile
				+ ", isInContainer =" + isContainer);
		CertificateProvisioning certMgr = null;
		boolean status = false;
		try {
			// Container scope always uses the container's provisioning. Device scope needs API
			// level 12 or later; below that certMgr stays null, so nothing is installed and
			// nothing is logged as an error.
			if (isContainer) {
				certMgr = container.getContainerManager()
						.getCertificateProvisioning();
			} else {
				if (KnoxApiLevel.isApiLevelAtLeast12()) {
					certMgr = EnterpriseDeviceManager
							.getInstance(SamsungAgent.getInstance().getApplication())
							.getCertificateProvisioning();
				}
			}
			if (certMgr != null) {
				try {
					// Installs the bytes as a PKCS12 bundle under the alias passed in as profile,
					// where the caller passes the vendor certificate alias. The result is only
					// logged, since the method returns nothing.
					status = certMgr.installCertificateToKeystore(
							"PKCS12",
							buff,
							profile,
							password,
							4);
					LogUtil.debug(TAG, "installCertificate result = " + status);
				} catch (SecurityException e) {
					LogUtil.debug(TAG, "SecurityException = " + e);
				}
			}
		} catch (SecurityException e) {
			LogUtil.errorWithCause(TAG, "installCertificate", e);
		}
	}

	@Override
	public int removeAllPackagesFromVpn(String profile) {
		return vpnPolicy.removeAllPackagesFromVpn(profile);
	}

	@Override
	public String[] getAllContainerPackagesInVpnProfile(int containerId, String profile) {
		return vpnPolicy.getAllContainerPackagesInVpnProfile(containerId, profile);
	}

	@Override
	public int removeVpnProfile(String profile) {
		return vpnPolicy.removeVpnProfile(profile);
	}

	@Override
	public int activateVpnProfile(String profile, boolean status) {
		return vpnPolicy.activateVpnProfile(profile, status);
	}

	@Override
	public String[] getAllPackagesInVpnProfile(String profileName) {
		return vpnPolicy.getAllPackagesInVpnProfile(profileName);
	}

	@Override
	public int addContainerPackagesToVpn(int containerId, String[] packages,
			String profileName) {
		return vpnPolicy.addContainerPackagesToVpn(containerId, packages, profileName);
	}

	@Override
	public boolean isReady() {
		// false when getGenericVpnPolicy returned null. Every other method dereferences vpnPolicy without
		// a check.
		return vpnPolicy != null;
	}

	@Override
	public void removeCertificate(boolean isContainer, String certPath, String certPassword, String certName) {
		LogUtil.debug(TAG, "removeCertificate begin certName: " + certName
				+ ", isInContainer =" + isContainer);
		CertificateProvisioning certProv = null;
		try {
			// Picks the provisioning object by the same rules as importCertificate, so
			// device-scope removal below API level 12 does nothing.
			if (isContainer) {
				certProv = container.getContainerManager()
						.getCertificateProvisioning();
			} else {
				if (KnoxApiLevel.isApiLevelAtLeast12()) {
					certProv = EnterpriseDeviceManager.getInstance(
							SamsungAgent.getInstance().getApplication())
							.getCertificateProvisioning();
				}
			}
			if (certProv != null) {
				List<CertificateInfo> certs = certProv
						.getCertificatesFromKeystore(4);
				// Deletes every keystore entry whose alias equals certName, not only the first;
				// StringUtils.equals also matches when both aliases are null.
				if (certs != null) {
					for (CertificateInfo cert : certs) {
						if (StringUtils.equals(cert.getAlias(), certName)) {
							boolean result = certProv.deleteCertificateFromKeystore(cert,
									4);
							LogUtil.info(TAG, "removeCertificate: " + result);
						}
					}
				}
			}
		} catch(SecurityException e) {
			LogUtil.errorWithCause(TAG, "removeCertificate", e);
		}
	}

	@Override
	public int addAllContainerPackagesToVpn(int containerId, String profileName) {
		return vpnPolicy.addAllContainerPackagesToVpn(containerId, profileName);
	}

	@Override
	public int removePackagesFromVpn(String[] list, String profile) {
		return vpnPolicy.removePackagesFromVpn(list, profile);
	}

	@Override
	public String getVpnProfile(String profileName) {
		// AbstractGenericVpnPolicy treats a non-null result as proof that the profile exists, both
		// before removal and when deciding whether to resend.
		return vpnPolicy.getVpnProfile(profileName);
	}

	@Override
	public int addPackagesToVpn(String[] containerList, String name) {
		return vpnPolicy.addPackagesToVpn(containerList, name);
	}

	@Override
	public int removeContainerPackagesFromVpn(int containerId, String[] containerList,
			String name) {
		return vpnPolicy.removeContainerPackagesFromVpn(containerId, containerList, name);
	}

	@Override
	public boolean setAutoRetryOnConnectionError(String profileName,
			boolean autoRetry) {
		return vpnPolicy.setAutoRetryOnConnectionError(profileName, autoRetry);
	}

	@Override
	public boolean setCACertificate(String profileName, byte[] bytes) {
		return vpnPolicy.setCACertificate(profileName, bytes);
	}

	@Override
	public boolean setServerCertValidationUserAcceptanceCriteria(
			String profileName,
			boolean serverCertValidation,
			List<Integer> serverCertValidationCondition,
			int serverCertValidationFrequency) {
		return vpnPolicy.setServerCertValidationUserAcceptanceCriteria(profileName, serverCertValidation, serverCertValidationCondition, serverCertValidationFrequency);
	}

	@Override
	public boolean setUserCertificate(String profileName, byte[] bytes,
			String password) {
		return vpnPolicy.setUserCertificate(profileName, bytes, password);
	}

	@Override
	public int setVpnModeOfOperation(String profileName, int vpnModeOfOperation) {
		return vpnPolicy.setVpnModeOfOperation(profileName, vpnModeOfOperation);
	}
}
