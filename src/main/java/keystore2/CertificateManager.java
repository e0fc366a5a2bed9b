package keystore2;

/**
 * In the base implementation, every method turns an exception into a false result rather than
 * throwing.
 */
public interface CertificateManager {
    /**
     * Return whether TimaKeystore is enabled or NOT.
     *
     * @return true if it is enable, false otherwise
     */
    boolean isTimaKeystoreEnabled();

    /**
     * Install the certificate.
     *
     * @param pkcs12data certificate data
     * @param alias      alias of certificate
     * @param password   password of the certificate, null or empty if password not exist
     * @return true if it is successful
     */
    boolean installCertificate(byte[] pkcs12data, String alias, String password);

    /**
     * Uninstall the certificate by its alias
     *
     * @param alias alias of certificate
     * @return true if it is successful
     */
    boolean uninstallCertificate(String alias);
}
