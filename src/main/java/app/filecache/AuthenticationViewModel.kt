package app.filecache

import androidx.lifecycle.ViewModel
import notification.MfaNotification

/**
 * Holds the MFA push request that AuthenticationApproveActivity and its MfaAuthenticationFragment show.
 */
class AuthenticationViewModel : ViewModel() {

    private var notification: MfaNotification? = null

    fun setNotification(notification: MfaNotification) {
        this.notification = notification
    }

    /** Seconds left until the request expires; 0 when it has expired or carries no expiry. */
    fun remainingTime(): Long {
        val expiry = notification?.expiryMillis ?: 0L
        return if (expiry > 0) maxOf(0L, (expiry - System.currentTimeMillis()) / 1000) else 0L
    }
}
