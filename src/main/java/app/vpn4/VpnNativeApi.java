package app.vpn4;

import java.util.List;

/**
 * Per-profile operations used by the list tasks. Each task's createVpnApi returns a
 * ContainerGenericVpnPolicy or a DeviceGenericVpnPolicy as this type.
 */
public interface VpnNativeApi {
    int getCaCertStatus(String name);

    int getUserCertStatus(String name);

    int getCertificateByIndex(int index, String name);

    void importCertificate(boolean flag, byte[] data, String name, String value);

    int getCertificateLength(String name);

    String[] getCertificateNames(int index, String name);

    int getAlgorithmCode(String name);

    int setFlag(String name, boolean flag);

    String[] getStringList(String name);

    int setStringList(int index, String[] values, String name);

    boolean isReady();

    void importUserCredentials(boolean isContainer, String certPath, String certPassword, String certName);

    int getIntValue(int index, String name);

    int getStringArrayIndex(String[] values, String name);

    String getStringValue(String name);

    int findStringIndex(String[] values, String name);

    int getIntArrayValue(int index, String[] values, String name);

    boolean setAutoRetryOnConnectionError(String namespace, boolean flag);

    boolean setCACertificate(String namespace, byte[] caCert);

    /**
     * Takes the same shape as GenericVpnProfile's serverCertValidation fields: a flag, a condition
     * list and a frequency.
     */
    boolean setServerCertValidationUserAcceptanceCriteria(String namespace, boolean flag,
                                                          List<Integer> conditions, int frequency);

    boolean setUserCertificate(String namespace, byte[] userCert, String password);

    int setVpnModeOfOperation(String namespace, int mode);
}
