package webapp.totp

/**
 * A scanned otpauth seed breaks the web-app TOTP rules; the message lists every broken rule.
 */
class OtpValidationException(message: String) : Exception(message)
