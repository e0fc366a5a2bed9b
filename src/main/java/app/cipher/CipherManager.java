package app.cipher;

/**
 * A interface that contains the methods used for encrypting and decrypting values
 */
public interface CipherManager {
   /**
    * @param value The string value to be encrypted
    * @return The encrypted value
    */
    String encrypt(String value);

    /**
     * @param value The string to be decrypted
     * @return The decrypted value
     */
    String decrypt(String value);

    /**
     * Get the key type used for encrypting. One value if of the following {@link CipherFactory#TYPE_DEFAULT},
     * {@link CipherFactory#TYPE_M}, {@link CipherFactory#TYPE_PRE_M}
     * @return key type
     */
    int getType();

    /**
     * Delete the encryption key used for encrypting values.
     * @return true if success
     */
    boolean deleteKey();
}
