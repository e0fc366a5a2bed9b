/*
 * Turns an otpauth URI into an OtpAccount, checking each field against limits read from a JSON
 * validation config. loadConfig deserializes that config on every call, and every getter and
 * validator goes through it, so a changed preference applies on the next check. parseUri first
 * checks the scheme and throws at once on a mismatch. It then validates type, secret, algorithm,
 * digits, period, issuer and account name in that order, adds a message for each failure to one
 * string, and throws OtpValidationException with all messages after the endpoint fields are set.
 */
package webapp.totp

import android.content.Context
import android.net.Uri
import app.log.LogUtil
import app.otp.OtpAccount
import app.otp.OtpException
import app.otp.OtpUtil
import app.prefs.PrefUtils
import com.telravio.directcontrol.webapps.Utils.WebAppTOTPJSONModel
import com.telravio.mdm.samsung.R
import com.google.gson.GsonBuilder
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.lang3.StringUtils
import org.json.JSONException

class WebAppTOTPUtils {

    private val tag = "WebAppTOTPUtils"

    /**
     * Each limit getter parses the config JSON again rather than caching it.
     */
    fun getDigitsMax(): Int {
        return loadConfig().digits.max
    }

    fun getIssuerMax(): Int {
        return loadConfig().issuer.max
    }

    fun getIssuerRegex(): String {
        return loadConfig().issuer.regex
    }

    fun getLabelMax(): Int {
        return loadConfig().label.max
    }

    fun getLabelRegex(): String {
        return loadConfig().label.regex
    }

    fun getPeriodMax(): Int {
        return loadConfig().period.max
    }

    fun getSecretMax(): Int {
        return loadConfig().totpSecret.max
    }

    fun getDigitsMin(): Int {
        return loadConfig().digits.min
    }

    fun getPeriodMin(): Int {
        return loadConfig().period.min
    }

    fun getSecretMin(): Int {
        return loadConfig().totpSecret.min
    }

    private fun getSecretRegex(): String {
        return loadConfig().totpSecret.regex
    }

    /**
     * Reads the "WebAppTotpValidations" preference, passing the built-in JSON as the second
     * argument, and maps it with Gson onto WebAppTOTPJSONModel by field name.
     */
    private fun loadConfig(): WebAppTOTPJSONModel {
        val config = PrefUtils.getString(
            "WebAppTotpValidations",
            validationConfig
        )
        val gson = GsonBuilder().create()
        return gson.fromJson(config, WebAppTOTPJSONModel::class.java)
    }

    /**
     * Check if algorithm passed is supported by the client.
     *
     * @param algorithm    The algorithm passed
     *
     * @return true if supported, or else false
     */
    fun isSupportedAlgorithm(algorithm: String, context: Context): Boolean {
        // The comparison is exact and case-sensitive, so the URI value must be spelled as in the
        // resource array.
        val supportedAlgorithm = context.resources.getStringArray(R.array.webapp_otp_algorithm_entries)
        return supportedAlgorithm.find { it == algorithm } != null
    }
    /**
     * Returns an OtpAccount only when every field passed; field errors are gathered and thrown
     * together rather than at the first failure.
     */
    @Throws(OtpException::class, JSONException::class, OtpValidationException::class)
    fun parseUri(uri: Uri, context: Context): OtpAccount {
        // First, try to load the scheme and make sure it follows the expected scheme.
        val scheme = uri.scheme
        // Comparison ignores case, so "OTPAUTH" passes; a null scheme fails.
        if (!StringUtils.equalsIgnoreCase(scheme, "otpauth")) {
            LogUtil.error(tag, "The uri doesn't follow the otp scheme expected : otpauth but $scheme")
            throw OtpException("The uri doesn't follow the otp scheme expected : otpauth but $scheme")
        }

        val otpAccount = OtpAccount()
        // Holds one newline-terminated message per failed field; a non-blank value at the end
        // triggers the throw.
        var errorInfo = ""

        // Second, get the type of account
        val otpType = uri.authority
        // HOTP and unknown types add the same message and leave type unset.
        if (StringUtils.equalsIgnoreCase("Hotp", otpType)) {
            LogUtil.error(tag,"HOTP is not supported")
            errorInfo += context.getString(R.string.web_totp_totp_type_validation) + "\n"
        } else if (StringUtils.equalsIgnoreCase("Totp", otpType)) {
            // Normalizes case, e.g. "TOTP" becomes "Totp".
            otpAccount.type = StringUtils.capitalize(otpType!!.lowercase(Locale.getDefault()))
        } else {
            LogUtil.error(tag, "unknown oath type: $otpType, it should be TOTP")
            errorInfo += context.getString(R.string.web_totp_totp_type_validation) + "\n"
        }
        LogUtil.info(tag, "type: ${otpAccount.type}")

        var temp = uri.getQueryParameter("secret")
        // The secret must be non-blank and, after trimming, fall within the length bounds (16 to
        // 250 with the default config) and fully match the secret regex.
        if (!StringUtils.isBlank(temp) && isValidSecretLength(temp!!.trim())
            && isValidSecretFormat(temp.trim())) {
            otpAccount.base32Secret = temp.trim()
        } else {
            LogUtil.error(tag, "invalid secret")
            errorInfo += context.getString(
                R.string.webapp_totp_secret_validation,
                getSecretMin(),
                getSecretMax()
            ) + "\n"
            // An invalid secret is still stored trimmed, or as "" when the parameter is absent.
            otpAccount.base32Secret = (temp ?: "").trim()
        }

        temp = uri.getQueryParameter("algorithm")
        if (StringUtils.isBlank(temp)) {
            // A missing or blank algorithm defaults to "Sha1"; an unsupported one adds an error
            // and leaves the field unset.
            otpAccount.algorithm = "Sha1"
        } else {
            if (isSupportedAlgorithm(temp!!, context)) {
                // E.g. "SHA256" is stored as "Sha256", but only if the exact string "SHA256" is in
                // the resource array.
                otpAccount.algorithm = StringUtils.capitalize(temp.lowercase(Locale.getDefault()))
            } else {
                errorInfo += context.getString(R.string.webapp_totp_algorithm_validation) + "\n"
            }
        }
        LogUtil.info(tag, "Algorithm: ${otpAccount.algorithm}")

        temp = uri.getQueryParameter("digits")
        if (StringUtils.isBlank(temp)) {
            // Defaults to 6 when absent; with the default config "8" fails, since the range is 2
            // to 6.
            otpAccount.digits = 6
        } else {
            // A non-numeric value is collected into errorInfo like an out-of-range one.
            val digits = temp!!.toIntOrNull()
            if (digits != null && isValidDigits(digits)) {
                otpAccount.digits = digits
            } else {
                LogUtil.error(
                    tag,
                    "DIGITS : $digits should be in between ${getDigitsMin()} And ${getDigitsMax()}"
                )
                errorInfo += context.getString(
                    R.string.webapp_totp_digits_validation,
                    getDigitsMin(),
                    getDigitsMax()
                ) + "\n"
            }
        }
        LogUtil.info(tag, "digits: ${otpAccount.digits}")

        temp = uri.getQueryParameter("period")
        if (StringUtils.isBlank(temp)) {
            // Defaults to 30 when absent; "15" fails the default range of 30 to 999.
            otpAccount.period = 30
        } else {
            // A non-numeric value is collected into errorInfo like an out-of-range one.
            val period = temp!!.trim().toIntOrNull()
            if (period != null && isValidPeriod(period)) {
                otpAccount.period = period
            } else {
                errorInfo += context.getString(
                    R.string.webapp_totp_period_validation,
                    getPeriodMin(),
                    getPeriodMax()
                ) + "\n"
            }
        }
        LogUtil.info(tag, "period: ${otpAccount.period}")

        var fullName = uri.path
        if (fullName == null || !fullName.startsWith("/")) {
            LogUtil.error(tag, "invalid issuer or account name")
            fullName = ""
        } else {
            // Drops the leading slash and trims, e.g. "/Issuer:alice " becomes "Issuer:alice".
            fullName = fullName.substring(1).trim { it <= ' ' }
        }
        LogUtil.info(tag, "label: $fullName")

        // Only the first colon splits the label into issuer prefix and account name.
        val splitIndex = fullName.indexOf(':')
        temp = uri.getQueryParameter("issuer")
        if (StringUtils.isBlank(temp)) {
            // Without an issuer parameter, the label prefix before the colon is used, or "" if
            // there is no colon.
            temp = if (splitIndex < 0) "" else fullName.substring(0, splitIndex)
        }
        if (!StringUtils.isBlank(temp)) {
            if (!isValidIssuer(temp!!.trim())) {
                errorInfo += context.getString(R.string.webapp_totp_issuer_validation, getIssuerMax()) + "\n"
            } else {
                otpAccount.issuer = temp.trim()
            }
        } else {
            // A blank issuer is stored as "" without regex checking.
            otpAccount.issuer = (temp ?: "").trim()
        }
        LogUtil.info(tag, "issuer: ${otpAccount.issuer}")

        // Takes the text after the first colon, or the whole label if none, e.g. "Issuer:alice"
        // gives "alice".
        temp = fullName.substring(if (splitIndex < 0) 0 else splitIndex + 1).trim()
        // A blank account name is accepted without checking the regex.
        if (StringUtils.isBlank(temp) || isValidAccountName(temp)) {
            otpAccount.accountName = temp
        } else {
            LogUtil.error(tag, "Account name is not valid")
            errorInfo += context.getString(R.string.webapp_totp_name_validation, getLabelMax()) + "\n"
        }
        LogUtil.info(tag, "AccountName: ${otpAccount.accountName}")

        // Null when the URI has no endpointUrl parameter.
        otpAccount.authEndPointUrl = uri.getQueryParameter("endpointUrl")

        // endpointType is set to 1 only when OtpUtil.isSameHostAccount returns true; otherwise it
        // is left unchanged.
        if (OtpUtil.isSameHostAccount(otpAccount)) {
            otpAccount.endpointType = 1
        }

        if (!StringUtils.isBlank(errorInfo)) {
            throw OtpValidationException(errorInfo)
        }

        return otpAccount
    }

    /**
     * Both bounds are inclusive.
     */
    fun isValidDigits(digits: Int): Boolean {
        return digits >= getDigitsMin() && digits <= getDigitsMax()
    }

    /**
     * Length is counted after trimming characters up to space, while the regex is matched against
     * the string as passed.
     */
    fun isValidIssuer(issuer: String): Boolean {
        val regExp = Pattern.compile(getIssuerRegex())
        val trimmedVal = issuer.trim { it <= ' ' }
        return trimmedVal.length <= getIssuerMax() && regExp.matcher(issuer).matches()
    }

    fun isValidAccountName(name: String): Boolean {
        val regExp = Pattern.compile(getLabelRegex())
        val trimmedVal = name.trim { it <= ' ' }
        return trimmedVal.length <= getLabelMax() && regExp.matcher(name).matches()
    }

    fun isValidPeriod(period: Int): Boolean {
        return period >= getPeriodMin() && period <= getPeriodMax()
    }

    /**
     * Inclusive bounds; with the default config a 15-character secret fails and a 16-character one
     * passes.
     */
    fun isValidSecretLength(otpSecret: String): Boolean {
            return (StringUtils.isEmpty(otpSecret) == false && otpSecret.length >= getSecretMin() && otpSecret.length <= getSecretMax())
    }

    /**
     * The regex must match the whole trimmed secret, not just part of it.
     */
    fun isValidSecretFormat(otpSecret: String): Boolean {
        val trimmedVal = otpSecret.trim { it <= ' ' }
        var RegexObj = Regex(getSecretRegex())
        RegexObj.matches(trimmedVal)
        val regExp = Pattern.compile(getSecretRegex())
        return regExp.matcher(trimmedVal).matches()
    }

    companion object {
        /**
         * Default limits used when no preference is stored: digits 2 to 6, period 30 to 999,
         * secret length 16 to 250, and label and issuer at most 250 characters with their own
         * regexes.
         */
        private val validationConfig: String = """
            {"digits":{"min":2,"max":6},"period":{"min":30,"max":999},"totpSecret":{"min":16,"max":250},"label":{"max":250,"regex":"^(?:[a-zA-Z0-9%]+:)?([^?:&#<>]+)$"},"issuer":{"max":250,"regex":"^[a-zA-Z0-9%]+$"}}
            """.trimIndent()
    }

}
