/*
 * Declares the decryption and public key export operations a cipher backend offers.
 */
package app.cipher

interface CryptoService {
    fun decryptAes(secret: String, iv: String, cipherText: String): String?
    fun decryptRsa(cipherText: String?): String?
    fun exportPublicKey(format: String?): String?
}
