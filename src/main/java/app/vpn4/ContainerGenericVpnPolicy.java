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
 * Each VpnNativeApi method forwards to exactly one GenericVpnPolicy call. Go by that call, not the
 * method name: for example, getCaCertStatus creates the profile, getAlgorithmCode removes it, and
 * setFlag activates or deactivates it.
 */
public class ContainerGenericVpnPolicy implements VpnNativeApi {
	
	private final static String TAG =  ContainerGenericVpnPolicy.class
			.getSimpleName();
	ContainerManagerBase c;
	GenericVpnPolicy p;
	
	public ContainerGenericVpnPolicy(ContainerManagerBase container, String profile, boolean isContainer) {
		this.c = container;
		// The container id selects container scope. 0 is passed for device scope.
		p = container.getEnterpriseManager().getGenericVpnPolicy(profile, isContainer ? container.getContainerId() : 0);
	}

	@Override
	public int getCaCertStatus(String profile) {
		return p.createVpnProfile(profile);
	}

	@Override
	public int getUserCertStatus(String profile) {
		return p.addAllPackagesToVpn(profile);
	}

	@Override
	public int getCertificateByIndex(int containerId, String profile) {
		return p.removeAllContainerPackagesFromVpn(containerId, profile);
	}

	@Override
	public void importCertificate(boolean isContainer, byte[] buff, String profile, String password) {
		LogUtil.debug(TAG, "installCertificate begin certName: " + profile
				+ ", isInContainer =" + isContainer);
		CertificateProvisioning certMgr = null;
		boolean status = false;
		try {
			if (isContainer) {
				certMgr = c.getContainerManager()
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
	public int getCertificateLength(String profile) {
		return p.removeAllPackagesFromVpn(profile);
	}

	@Override
	public String[] getCertificateNames(int containerId, String profile) {
		return p.getAllContainerPackagesInVpnProfile(containerId, profile);
	}

	@Override
	public int getAlgorithmCode(String profile) {
		return p.removeVpnProfile(profile);
	}

	@Override
	public int setFlag(String profile, boolean status) {
		return p.activateVpnProfile(profile, status);
	}

	@Override
	public String[] getStringList(String profileName) {
		return p.getAllPackagesInVpnProfile(profileName);
	}

	@Override
	public int setStringList(int containerId, String[] packages,
			String profileName) {
		return p.addContainerPackagesToVpn(containerId, packages, profileName);
	}

	@Override
	public boolean isReady() {
		// false when getGenericVpnPolicy returned null. Every other method dereferences p without
		// a check.
		return p != null;
	}

	@Override
	public void importUserCredentials(boolean isContainer, String arg1, String arg2, String certName) {
		LogUtil.debug(TAG, "removeCertificate begin certName: " + certName
				+ ", isInContainer =" + isContainer);
		CertificateProvisioning certProv = null;
		try {
			if (isContainer) {
				certProv = c.getContainerManager()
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
	public int getIntValue(int containerId, String primaryAccountName) {
		return p.addAllContainerPackagesToVpn(containerId, primaryAccountName);
	}

	@Override
	public int getStringArrayIndex(String[] list, String profile) {
		return p.removePackagesFromVpn(list, profile);
	}

	@Override
	public String getStringValue(String primaryAccountName) {
		return p.getVpnProfile(primaryAccountName);
	}

	@Override
	public int findStringIndex(String[] containerList, String name) {
		return p.addPackagesToVpn(containerList, name);
	}

	@Override
	public int getIntArrayValue(int containerId, String[] containerList,
			String name) {
		return p.removeContainerPackagesFromVpn(containerId, containerList, name);
	}

	@Override
	public boolean setAutoRetryOnConnectionError(String profileName,
			boolean autoRetry) {
		return p.setAutoRetryOnConnectionError(profileName, autoRetry);
	}

	@Override
	public boolean setCACertificate(String profileName, byte[] bytes) {
		return p.setCACertificate(profileName, bytes);
	}

	@Override
	public boolean setServerCertValidationUserAcceptanceCriteria(
			String profileName,
			boolean serverCertValidation,
			List<Integer> serverCertValidationCondition,
			int serverCertValidationFrequency) {
		return p.setServerCertValidationUserAcceptanceCriteria(profileName, serverCertValidation, serverCertValidationCondition, serverCertValidationFrequency);
	}

	@Override
	public boolean setUserCertificate(String profileName, byte[] bytes,
			String password) {
		return p.setUserCertificate(profileName, bytes, password);
	}

	@Override
	public int setVpnModeOfOperation(String profileName, int vpnModeOfOperation) {
		return p.setVpnModeOfOperation(profileName, vpnModeOfOperation);
	}
}
