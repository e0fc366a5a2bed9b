/*
 * Declares the operations on which the createPolicy results of the list tasks rely;
 * ContainerGenericVpnPolicy and DeviceGenericVpnPolicy both appear as such results. The operations
 * cover creating, reading, activating and removing profiles by name, and adding or removing app
 * packages either device-wide or for a given container id. They also import and remove
 * certificates and set per-profile options whose names match GenericVpnProfile fields: auto retry,
 * CA and user certificates, server certificate validation criteria and mode of operation.
 */
package app.vpn4;

import java.util.List;

public interface VpnNativeApi {
    int createVpnProfile(String name);

    int addAllPackagesToVpn(String name);

    int removeAllContainerPackagesFromVpn(int containerId, String name);

    void importCertificate(boolean flag, byte[] data, String name, String value);

    int removeAllPackagesFromVpn(String name);

    String[] getAllContainerPackagesInVpnProfile(int containerId, String name);

    int removeVpnProfile(String name);

    int activateVpnProfile(String name, boolean flag);

    String[] getAllPackagesInVpnProfile(String name);

    int addContainerPackagesToVpn(int containerId, String[] packages, String name);

    boolean isReady();

    void removeCertificate(boolean isContainer, String certPath, String certPassword, String certName);

    int addAllContainerPackagesToVpn(int containerId, String name);

    int removePackagesFromVpn(String[] packages, String name);

    String getVpnProfile(String name);

    int addPackagesToVpn(String[] packages, String name);

    int removeContainerPackagesFromVpn(int containerId, String[] packages, String name);

    boolean setAutoRetryOnConnectionError(String namespace, boolean flag);

    boolean setCACertificate(String namespace, byte[] caCert);

    boolean setServerCertValidationUserAcceptanceCriteria(String namespace, boolean flag,
                                                          List<Integer> conditions, int frequency);

    boolean setUserCertificate(String namespace, byte[] userCert, String password);

    int setVpnModeOfOperation(String namespace, int mode);
}
