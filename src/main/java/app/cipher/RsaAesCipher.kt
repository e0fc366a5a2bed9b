/*
 * Generates one RSA key pair per instance at construction and uses it to decrypt OAEP-padded
 * strings and to export the public half as Base64 or PEM text. AES-CBC helpers encrypt and decrypt
 * with keys and IVs supplied as Base64 strings, and matching helpers generate such keys and IVs.
 * RSA encryption can target this instance's own key or any public key rebuilt by parsePublicKey.
 * All binary data enters and leaves as Android Base64 text.
 */
package app.cipher

import android.util.Base64

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class RsaAesCipher : CryptoService {
    private var keyPairGenerator: KeyPairGenerator? = null
    private var keyPair: KeyPair? = null
    private var publicKey: PublicKey? = null
    private var privateKey: PrivateKey? = null
    /**
     * Each encryptRsaWithKey call overwrites encryptedBytes and encryptCipher instead of keeping
     * them local.
     */
    private var encryptedBytes: ByteArray? = null
    private var encryptCipher: Cipher? = null
    private var decryptCipher: Cipher? = null

    private val keyAlgorithm = "RSA"
    private val keySize = 2048
    private val symmetricTransformation = "AES/CBC/PKCS5PADDING"
    /**
     * With a 2048-bit key and SHA-256 OAEP, one block holds at most 256 - 2*32 - 2 = 190 plaintext
     * bytes, so doFinal rejects longer input.
     */
    private val asymmetricTransformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private val symmetricAlgorithm = "AES"

    init {
        // Runs in the constructor so publicKey and privateKey are set before the !! uses below; if
        // RSA is unavailable, getInstance throws and no instance is created.
        initKeys()
    }

    private fun initKeys() {
        keyPairGenerator = KeyPairGenerator.getInstance(keyAlgorithm)
        keyPairGenerator?.initialize(keySize)
        keyPair = keyPairGenerator?.genKeyPair()
        publicKey = keyPair?.public
        privateKey = keyPair?.private
    }

    override fun exportPublicKey(format: String?): String? {
        when (format) {
            "base64" -> return Base64.encodeToString(publicKey!!.encoded, Base64.DEFAULT)

            "pkcs8-pem" -> {
                val pkcs8Pem = StringBuilder()
                pkcs8Pem.append("-----BEGIN PUBLIC KEY-----\n")
                // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, which puts
                // the footer on its own line.
                pkcs8Pem.append(Base64.encodeToString(publicKey!!.encoded, Base64.DEFAULT))
                pkcs8Pem.append("-----END PUBLIC KEY-----")
                return pkcs8Pem.toString()
            }

            "pkcs1-pem" -> {
                val pkcs1Pem = StringBuilder()
                pkcs1Pem.append("-----BEGIN RSA PUBLIC KEY-----\n")
                // Same body as the pkcs8-pem case; only the header and footer text differ.
                pkcs1Pem.append(Base64.encodeToString(publicKey!!.encoded, Base64.DEFAULT))
                pkcs1Pem.append("-----END RSA PUBLIC KEY-----")
                return pkcs1Pem.toString()
            }
        }

        // Any other format, including null, yields null.
        return null
    }

    override fun decryptAes(secret: String, iv: String, cipherText: String): String? {
        try {
            // The decoded secret must be 16, 24 or 32 bytes, or cipher.init throws and the method
            // returns null.
            val aesKey = SecretKeySpec(Base64.decode(secret, Base64.DEFAULT), symmetricAlgorithm)
            val ivSpec = IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))

            // Créer un objet Cipher
            val cipher = Cipher.getInstance(symmetricTransformation)

            // Déchiffrement en utilisant la clé AES et le vecteur d'initialisation
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec)
            val encryptedData = Base64.decode(cipherText, Base64.DEFAULT)
            val decryptedData = cipher.doFinal(encryptedData)
            // Kotlin's String(ByteArray) and toByteArray() both default to UTF-8, so this matches
            // encryptAes.
            return String(decryptedData)
        } catch (e: Exception) {
            // A wrong key length, malformed Base64, or bad padding from a mismatched key or IV all
            // end here.
            e.printStackTrace()
        }
        return null
    }

    override fun decryptRsa(cipherText: String?): String? {
        // A null input skips decryption and null is returned.
        if (cipherText != null) {
            try {
                // A new Cipher is created and stored in decryptCipher on every call.
                decryptCipher = Cipher.getInstance(asymmetricTransformation)
                decryptCipher!!.init(Cipher.DECRYPT_MODE, privateKey)
                return String(decryptCipher!!.doFinal(Base64.decode(cipherText, Base64.DEFAULT)))
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: InvalidKeyException) {
                e.printStackTrace()
            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace()
            } catch (e: BadPaddingException) {
                e.printStackTrace()
            }
        }
        // Reached on null input or a caught exception, returning the input unchanged; uncaught
        // exceptions such as IllegalArgumentException from malformed Base64 propagate instead.
        return cipherText
    }

    /**
     * Reorders the arguments into the vararg form so the given key is used instead of this
     * instance's own key.
     */
    fun encryptRsa(key: PublicKey, plainText: String): String {
        return encryptRsaWithKey(plainText, key)
    }

    fun encryptAes(secretKey: String, ivKey: String, textToEncrypt: String): String? {
        try {
            val aesKey = SecretKeySpec(Base64.decode(secretKey, Base64.DEFAULT), symmetricAlgorithm)
            val iv = IvParameterSpec(Base64.decode(ivKey, Base64.DEFAULT))

            // Création d'un objet Cipher
            val cipher = Cipher.getInstance(symmetricTransformation)

            // Chiffrement avec AES et le vecteur d'initialisation
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv)
            val encryptedData = cipher.doFinal(textToEncrypt.toByteArray())
            val base64Encoded = Base64.encodeToString(encryptedData, Base64.DEFAULT)
            // Strips the line breaks that Base64.DEFAULT inserts, giving single-line output.
            return base64Encoded.replace("\n", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Expects args[0] to be the plaintext String and an optional args[1] PublicKey; with one
     * argument it encrypts for this instance's own key, and wrong types throw ClassCastException.
     */
    fun encryptRsaWithKey(vararg args: Any?): String {
        val plainText = args[0] as String
        val key = if (args.size == 1) publicKey else args[1] as PublicKey
        encryptCipher = Cipher.getInstance(asymmetricTransformation)
        encryptCipher?.init(Cipher.ENCRYPT_MODE, key)
        encryptedBytes = encryptCipher?.doFinal(plainText.toByteArray())
        // Unlike encryptAes, the output keeps the line breaks added by Base64.DEFAULT.
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    fun generateIv(): String {
        val cipher = Cipher.getInstance(symmetricTransformation)
        val random = SecureRandom()
        // The AES block size is 16, so the IV is 16 random bytes, which encode to 24 Base64
        // characters.
        val iv = ByteArray(cipher.blockSize)
        random.nextBytes(iv)
        val ivSpec = IvParameterSpec(iv)
        return Base64.encodeToString(ivSpec.iv, Base64.DEFAULT)
    }

    fun generateAesKey(): String {
        val random = SecureRandom()
        val keyGenerator = KeyGenerator.getInstance(symmetricAlgorithm)
        // A 256-bit key is 32 bytes, which encode to 44 Base64 characters plus a trailing newline.
        keyGenerator.init(256, random)
        val key = keyGenerator.generateKey()
        return Base64.encodeToString(key.encoded, Base64.DEFAULT)
    }

    fun parsePublicKey(key: String): PublicKey? {
        try {
            // Expects Base64 of an X.509 public key, which is what exportPublicKey's base64 output
            // and its PEM bodies contain.
            val publicBytes = Base64.decode(key.toByteArray(), Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(publicBytes)
            val keyFactory = KeyFactory.getInstance(keyAlgorithm)
            return keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            // Malformed Base64 or key bytes that are not an RSA public key end here, and null is
            // returned.
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reverses exportPublicKey's framing by removing the PEM header and footer, leaving the Base64
     * body ready for parsePublicKey.
     */
    fun formatPublicKey(inputKey: String, format: String?): String? {
        when (format) {
            "base64" ->
                // La clé reçue est déjà en base64, elle est renvoyée telle quelle
                return inputKey

            "pkcs8-pem" ->                 // Retirer l'en-tête et le pied pkcs8-pem
                return inputKey.replace("-----BEGIN PUBLIC KEY-----\n", "")
                    .replace("-----END PUBLIC KEY-----", "")

            "pkcs1-pem" ->                 // Retirer l'en-tête et le pied pkcs1-pem
                return inputKey.replace("-----BEGIN RSA PUBLIC KEY-----\n", "")
                    .replace("-----END RSA PUBLIC KEY-----", "")
        }
        // An unknown or null format yields null.
        return null
    }

}
