/*
 * Implements VpnNativeApi in device scope only, for a Knox1ContainerController. A GenericVpnPolicy
 * looked up at scope 0 serves the forwarding calls. Certificate install and removal use the device
 * manager's certificate provisioning and are skipped whenever container scope is requested.
 */
package app.vpn4;

import app.knox.Knox1ContainerController;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DeviceGenericVpnPolicy implements VpnNativeApi {
	
	private final static String TAG =  ContainerGenericVpnPolicy.class
			.getSimpleName();
	/**
	 * Supplies the device manager whose certificate provisioning is used for installs and
	 * removals.
	 */
	Knox1ContainerController container;
	GenericVpnPolicy vpnPolicy;
	
	/**
	 * isContainer is ignored and device scope 0 is always used. Below API level 9, or if the
	 * lookup throws NullPointerException, vpnPolicy stays null and isReady returns false.
	 */
	public DeviceGenericVpnPolicy(Knox1ContainerController container, String profile, boolean isContainer) {
		this.container = container;
		if(KnoxApiLevel.isApiLevelAtLeast9()) {
			try {
				vpnPolicy = container.getEnterpriseManager().getGenericVpnPolicy(profile, 0);
			} catch(NullPointerException e) {
				LogUtil.infoWithCause(TAG, "GenericVpnPolicyOldImpl", e);
			}
		}
	}
	
	/**
	 * Returns the result of the last matching deletion, or false with no match: two entries with
	 * the same alias whose deletes give true then false yield false. SecurityException passes up
	 * to the public overload.
	 */
	private boolean removeCertificate(String certName) throws SecurityException{
		CertificateProvisioning certProv = container.getDeviceManager().getCertificateProvisioning();
		boolean result = false;
		if (certProv != null) {
			List<CertificateInfo> certs = certProv
					.getCertificatesFromKeystore(4);
			if (certs != null) {
				for (CertificateInfo cert : certs) {
					if (StringUtils.equals(cert.getAlias(), certName)) {
						result = certProv.deleteCertificateFromKeystore(cert,
								4);
						LogUtil.info(TAG, "removeCertificate: " + result);
					}
				}
			}
		}
		return result;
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
		LogUtil.debug(TAG, "installCertificate certName: " + profile + ", isInContainer: " + isContainer);
		boolean result = false;
		// Only device scope is handled; a container request skips the install and logs false.
		if (!isContainer) {
			try {
				final CertificateProvisioning cp = container.getDeviceManager().getCertificateProvisioning();
				if (cp != null) result = cp.installCertificateToKeystore(
						"PKCS12",
						buff,
						profile,
						password,
						4);
			} catch (SecurityException e) {
				LogUtil.errorWithCause(TAG, "installCertificate", e);
			}
		}
		LogUtil.debug(TAG, "installCertificate: " + result);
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
		// The forwarding methods dereference vpnPolicy directly, so they need isReady to be true
		// before use.
		return vpnPolicy != null;
	}

	@Override
	public void removeCertificate(boolean isContainer, String certPath, String certPassword, String certName) {
		boolean result = false;
		// Container requests are skipped and log false; device removal matches keystore entries by
		// the certName alias.
		if (!isContainer) {
			try {
				result = this.removeCertificate(certName);
			} catch (SecurityException e) {
				LogUtil.errorWithCause(TAG, "removeCertificate", e);
			}
		}
		LogUtil.info(TAG, "removeCertificate: " + result);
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
