/*
 * Runs a Play Integrity check on the device and stores whether the device verdict passes.
 * runIntegrityCheck first checks for Play services, then requestIntegrityToken asks the Integrity
 * API for a token bound to this instance's nonce and cloud project number. On success,
 * decodeTokenAsync sends the token, package name, a credentials stream and the app label to
 * PlayIntegrityUtils on an IO thread. verifyResponse then runs on the main thread and checks that
 * the returned request details echo that same nonce and package. Licensing and app verdicts are
 * only logged; the device verdict is written to a boolean preference and, for a logged-in user,
 * triggers SafetyNetUtils policy enforcement.
 */
package playintegrity

import android.content.Context
import app.log.LogUtil
import app.policy6.AppConstants
import app.prefs.PrefUtils
import app.safetynet.SafetyNetUtils
import app.security.AppUtils
import app.util.AppLockUtils
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse
import io.reactivex.Observable
import java.io.IOException
import java.io.InputStream
import org.json.JSONException

class PlayIntegrityChecker(val context: Context) {
    /**
     * Set once when the instance is created and not reassigned here, so every token this instance
     * requests carries this value and verifyResponse expects it echoed back.
     */
    private var nonce : String = PlayIntegrityUtils.generateNonce()
    private var cloudProjectNumber = AppConstants.CONSTANT

    // Service account credentials used to decode the integrity token with the Google Cloud API
    val credentialsJson: String = "{\"type\":\"service_account\",\"project_id\":\"YOUR_PROJECT_ID\",\"private_key_id\":\"YOUR_PRIVATE_KEY_ID\",\"private_key\":\"YOUR_PRIVATE_KEY\",\"client_email\":\"YOUR_CLIENT_EMAIL\",\"client_id\":\"YOUR_CLIENT_ID\",\"auth_uri\":\"https://accounts.google.com/o/oauth2/auth\",\"token_uri\":\"https://oauth2.googleapis.com/token\",\"auth_provider_x509_cert_url\":\"https://www.googleapis.com/oauth2/v1/certs\",\"client_x509_cert_url\":\"https://www.googleapis.com/robot/v1/metadata/x509/YOUR_CLIENT_EMAIL\"}"

    fun requestIntegrityToken() {
        // The app's visible label, later passed to the decode client as its application name.
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val integrityManager = IntegrityManagerFactory.create(context)
        val integrityTokenRequest = IntegrityTokenRequest.builder()
            .setNonce(nonce)
            .setCloudProjectNumber(cloudProjectNumber)
            .build()
        // Asynchronous: this method returns at once, and the listeners run later when the Play
        // Integrity task completes.
        integrityManager.requestIntegrityToken(
            integrityTokenRequest
        ).addOnSuccessListener { integrityTokenResponse ->
            // When succeeds we should get the verdict response (encrypted)
            val token = integrityTokenResponse.token()
            LogUtil.info(TAG, "Integrity token :  $token")
            try {
                // A new credentials stream is built for each token because decodeIntegrityToken2
                // reads it to the end.
                decodeTokenAsync(
                    token,
                   context.packageName,
                    PlayIntegrityUtils.createCredentialsStream(
                        credentialsJson
                    ),
                    appName
                )
            } catch (e: JSONException) {
                // A JSONException from parsing credentialsJson is rethrown unchecked from inside
                // the success listener, so no decode is started.
                throw RuntimeException(e)
            }
        }
            .addOnFailureListener { e ->
                LogUtil.info(TAG, "Error getting token from Google${PlayIntegrityUtils.errorMessageFor(e)}")
            }
    }

    // Decodes the token on a background thread and verifies the verdict on the main thread
    protected fun decodeTokenAsync(responseJwe: String?, packageName : String, credentialsStream: InputStream?, appname : String) {
        // The decode is a blocking network call, so the callable runs on Schedulers.io() and only
        // the result is moved to the main thread.
        Observable.fromCallable {
            try {
                PlayIntegrityUtils.decodeIntegrityToken2(
                    responseJwe,
                    packageName,
                    credentialsStream,
                    appname
                )
            } catch (e: IOException) {
                // An IOException from the decode request is logged here and turned into a null
                // result instead of being propagated.
                LogUtil.infoWithCause("PlayIntegrityMain", "Failure", e)
                e.printStackTrace()
                null
            }
        }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    // Handle the result (token decoding result) here.
                    if (result !=null){
                    LogUtil.info(TAG,"Decode: $result")
                        // Runs on the main thread, so the preference write and policy enforcement
                        // in verifyResponse also happen there.
                        verifyResponse(result, packageName)
                    }else{
                        LogUtil.info(TAG,"result is null")
                    }

                },
                { error ->
                    // Handle the error (exception) here.
                    logError(error)
                })
    }

    /**
     * Log error message
     *
     * @param e error throw during API call
     */
    private fun logError(e: Throwable) {
        // Shared error path for any exception the reactive chain delivers, including ones the
        // callable does not catch.
        LogUtil.error(TAG, e.localizedMessage)
        e.printStackTrace()
    }

    /**
     * Checks run in a fixed order, and only the device integrity check changes stored state.
     */
    private fun verifyResponse(response: DecodeIntegrityTokenResponse, packageName: String?) {
            // Validate the request details
            val requestDetails = response.tokenPayloadExternal.requestDetails
            // Any mismatch in package name or nonce stops here, so no verdict is read and the
            // stored preference keeps its previous value.
            if (requestDetails.requestPackageName != packageName || requestDetails.nonce != nonce) {
                LogUtil.error(TAG,"Request details are different from response")
                return
            }

            // Check the account licensing verdict
            val accountDetails = response.tokenPayloadExternal.accountDetails
            // Compared case-insensitively: UNEVALUATED and LICENSED have their own branches, and
            // any other value is logged as not valid.
            val licensingVerdict = accountDetails.appLicensingVerdict

            if (licensingVerdict.equals("UNEVALUATED", ignoreCase = true)) {
                LogUtil.debug(TAG,"License is not valid")

            } else if (licensingVerdict.equals("LICENSED", ignoreCase = true)) {
                LogUtil.info(TAG,"Licence is  valid.")
            } else {
                LogUtil.info(TAG,"Licence is not valid.")
            }

            // Check app integrity
            val appIntegrity = response.tokenPayloadExternal.appIntegrity
            // The app recognition verdict is only logged; none of the three branches changes
            // stored state or stops the device check below.
            if (appIntegrity.appRecognitionVerdict.equals("UNEVALUATED", ignoreCase = true)) {
                LogUtil.error(TAG,"Application integrity was not evaluated. A necessary requirement was missed, such as the device not being trustworthy enough.")
            } else if (appIntegrity.appRecognitionVerdict.equals("PLAY_RECOGNIZED", ignoreCase = true)) {
                LogUtil.debug(TAG,"The app and certificate match the versions distributed by Google Play.")
            } else {
                LogUtil.debug(TAG,"The certificate or package name does not match Google Play records.")
            }

            // Check device integrity
            if (response.tokenPayloadExternal.deviceIntegrity == null) {
                // Consider this as UNEVALUATED.
                LogUtil.error(TAG,"device integrity is null")

            } else if (response.tokenPayloadExternal.deviceIntegrity.deviceRecognitionVerdict != null &&
                response.tokenPayloadExternal.deviceIntegrity.deviceRecognitionVerdict.contains(
                    "MEETS_DEVICE_INTEGRITY"
                )
            ) {
                // The device integrity verdict contains the MEETS_DEVICE_INTEGRITY value.
                updateCtsProfileMatch(true)
                // Reached only when the verdict list holds the exact element
                // MEETS_DEVICE_INTEGRITY; for example, a list holding only MEETS_BASIC_INTEGRITY
                // falls to the else branch and stores false. A null deviceIntegrity only logs an
                // error and leaves the preference unchanged.
                LogUtil.debug(TAG,"The app is running on an Android device powered by Google Play services. The device passes system integrity checks and meets Android compatibility requirements")
            } else {
                LogUtil.debug(TAG,"The app is running on a device that has signs of attack (such as API hooking) or system compromise (such as being rooted), or the app is not running on a physical device (such as an emulator that does not pass Google Play integrity checks).")
                // The device integrity verdict is missing or does not contain the
                // MEETS_DEVICE_INTEGRITY value.
                updateCtsProfileMatch(false)
            }
    }

    /**
     * The preference is always written first; enforcement runs only when a user is logged in, but
     * the stored value changes either way.
     */
    private fun updateCtsProfileMatch(result: Boolean) {
        LogUtil.debug(TAG,"Update CTSProfileMatched to $result")
        PrefUtils.setBoolean("pref_cts_profile_match", result)
        if (AppLockUtils.isLoggedIn()) {
            SafetyNetUtils.enforceSafetyNetPolicy()
        }
    }

    /**
     * The lock is held only until requestIntegrityToken returns, which happens before the token
     * arrives, so calls made close together can still have overlapping requests.
     */
    @Synchronized
    fun runIntegrityCheck() {
        LogUtil.info(TAG, "runPlayIntegrityChecking")
        // Without Play services no token is requested and the stored preference is left as it was.
        if (AppUtils.isGooglePlayServicesAvailable2(context)) {
            LogUtil.info(TAG, "runPlayIntegrityChecking: App is in playstore")
            requestIntegrityToken()

        } else {
            LogUtil.info(TAG, "Google service is Not available.")
        }

    }

    companion object {
        private const val TAG = "PlayIntegrityMain"
    }
}
