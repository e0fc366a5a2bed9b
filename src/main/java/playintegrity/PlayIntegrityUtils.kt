/*
 * Stateless helpers for the integrity check: nonce generation, conversion of credential JSON into
 * a stream, mapping Integrity API error codes to messages, and decoding a token through the Play
 * Integrity server API. PlayIntegrityChecker calls generateNonce when it is created and
 * errorMessageFor when a token request fails. On success it calls createCredentialsStream and
 * passes the resulting stream to decodeIntegrityToken2.
 */
package playintegrity

import app.log.LogUtil
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.playintegrity.v1.PlayIntegrity
import com.google.api.services.playintegrity.v1.PlayIntegrityRequestInitializer
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse
import com.google.auth.http.HttpCredentialsAdapter
import com.google.auth.oauth2.GoogleCredentials
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.SecureRandom
import org.json.JSONObject

class PlayIntegrityUtils {
    companion object {
        private val TAG = "PlayIntegrityUtils"

        /**
         * Parsing first rejects malformed JSON with a JSONException. Re-serializing may change key
         * order, which does not affect the credentials read from it. The returned stream can be
         * read only once.
         */
        fun createCredentialsStream(credentialsJson: String): InputStream {
            val jsonObject = JSONObject(credentialsJson)
            val jsonString = jsonObject.toString() // Convert back to JSON string
            val credentialsByteArray = jsonString.toByteArray(Charsets.UTF_8)
            return ByteArrayInputStream(credentialsByteArray)
        }

        /**
         * Example: the message "-3: Network error" becomes "-3" once the colon and everything
         * after it are removed, parses to -3 and returns the no-network text. A null message, a
         * prefix that is not an integer, or an unlisted code such as -14 returns "Unknown Error".
         */
        fun errorMessageFor(e: Exception): String{
            var errorMessage: String = "Unknown Error"
            if (e.message == null){ return errorMessage}
            // Newlines are removed first because the dot in the next pattern does not match them,
            // so text after a line break would otherwise survive the colon removal.
            val messageWithNewlinesRemoved: String = e.message!!.replace(Regex("\n"), "")
            val messageWithoutColon: String = messageWithNewlinesRemoved.replace(Regex(":(.*)"), "")
            val errorCode: Int = messageWithoutColon.toIntOrNull() ?: return errorMessage

            when (errorCode) {
                -12 -> errorMessage = "Unknown internal Google server error."
                -11 -> errorMessage = "Nonce length is too long.\nThis shouldn't happen. If it does please open an issue on Github."
                -10 -> errorMessage = "Nonce length is too short.\nThis shouldn't happen. If it does please open an issue on Github."
                -100 -> errorMessage = "Unknown internal error."
                -9 -> errorMessage = "Binding to the service in the Play Store has failed.\n\nThis can be due to having an old Play Store version installed on the device."
                -8 -> errorMessage = "The calling app is making too many requests to the API and hence is throttled.\n\nThis shouldn't happen. If it does please open an issue on Github."
                -7 -> errorMessage = "The calling app UID (user id) does not match the one from Package Manager.\n\nThis shouldn't happen. If it does please open an issue on Github."
                -6 -> errorMessage = "Play Services is not available or version is too old.\n\nTry updating Google Play Services."
                -5 -> errorMessage = "The calling app is not installed.\n\nThis shouldn't happen. If it does please open an issue on Github."
                -4 -> errorMessage = "No Play Store account is found on device.\n\nTry logging into Play Store."
                -3 -> errorMessage = "No available network is found.\n\nPlease check your connection."
                -2 -> errorMessage = "No Play Store app is found on device or not official version is installed.\n\nThis app can't work without Play Store."
                -13 -> errorMessage = "Nonce is not encoded as a base64 web-safe no-wrap string.\n\nThis shouldn't happen. If it does please open an issue on Github."
                -1 -> errorMessage = "Integrity API is not available.\nThe Play Store version might be old, try updating it."
                0 -> errorMessage = "No error has occurred.\n\nIf you ever get this, congrats, I have no idea what it means."
                else -> {}
            }

            return errorMessage
        }

        /**
         * Builds a new transport, credential adapter and client on every call and then makes a
         * blocking network request, so callers must run it off the main thread. An IOException
         * from execute is thrown to the caller.
         */
        fun decodeIntegrityToken2(
            responseJwe: String?,
            packageName: String?,
            credentialsStream: InputStream?,
            appname: String
        ): DecodeIntegrityTokenResponse {
            // This call can throw GeneralSecurityException, which is not an IOException.
            val transport: NetHttpTransport = GoogleNetHttpTransport.newTrustedTransport()
            val jsonFactory: JacksonFactory = JacksonFactory()
            val credentials: GoogleCredentials = GoogleCredentials.fromStream(credentialsStream)
            val requestInitializer: HttpCredentialsAdapter = HttpCredentialsAdapter(credentials)
            val initializer: PlayIntegrityRequestInitializer = PlayIntegrityRequestInitializer()
            val builder: PlayIntegrity.Builder =
                PlayIntegrity.Builder(transport, jsonFactory, requestInitializer)
                    .setApplicationName(appname)
                    .setGoogleClientRequestInitializer(initializer)
            val integrity: PlayIntegrity = builder.build()

            val decodeRequest: DecodeIntegrityTokenRequest = DecodeIntegrityTokenRequest()
            // The encrypted token from the device is sent unchanged; the server decrypts it, and
            // the package name is given as the path parameter.
            decodeRequest.setIntegrityToken(responseJwe)

            // Call the API to decrypt the token
            val response: DecodeIntegrityTokenResponse =
                integrity.v1().decodeIntegrityToken(packageName, decodeRequest).execute()

            // Decrypted integrity token payload.
            LogUtil.info(
                getTAG(),
                "decodeTokenWithGoogleCloudApi: " + response.toPrettyString()
            )
            // The response is returned without inspection; verifyResponse in PlayIntegrityChecker
            // does all the checking of its contents.
            return response
        }

        /**
         * Builds a 50-character string from 62 letters and digits, giving about 50 × log2(62) ≈
         * 297.7 bits of randomness from SecureRandom. Letters and digits are all in the web-safe
         * base64 alphabet, and the result has no padding or line breaks.
         */
        fun generateNonce(): String{
            val data = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val nonceLength = 50
            val random = SecureRandom()
            var nonce = ""
            for (i in 0 until nonceLength) {
                nonce += data[random.nextInt(data.length)]
            }
            return nonce
        }

        /**
         * Exposes the private TAG so the decode logging uses the same tag as the rest of this
         * object.
         */
        fun getTAG() = TAG
    }
}
