/*
 * Transparent host activity for the MFA approval prompt. onCreate posts a 200 ms delayed step that
 * clears a stored popup preference and places an MfaAuthenticationFragment, built from the launch
 * intent, into the empty view under a fixed tag. Later intents, result callbacks and proceed
 * callbacks all find that fragment by the same tag. A boolean result replaces it with a success or
 * failure AuthenticationDialogFragment, which stays for three seconds before the activity
 * finishes. A proceed callback removes the fragment and finishes at once.
 */
package com.telravio.directcontrol.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import activity.behavior.AppLockBaseActivity
import com.telravio.mdm.samsung.R
import app.policy6.MfaAuthenticationFragment
import app.databinding.FrameLayoutBinding
import app.notification.NotificationController
import app.prefs.PrefUtils
import app.filecache.AuthenticationViewModel

class AuthenticationApproveActivity : AppLockBaseActivity(), NotificationController.MfaCallback {

    private lateinit var viewModel: AuthenticationViewModel
    private lateinit var binding: FrameLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProvider(this)[AuthenticationViewModel::class.java]
        binding = DataBindingUtil.setContentView(this, R.layout.activity_authentication_approve)
        // A transparent window background lets the screen underneath show around the sliding MFA
        // fragment.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // show the dialog after a short delay
        Handler(Looper.getMainLooper()).postDelayed({ this.showDialogAfterDelay() }, 200)
    }

    /**
     * The delayed callback can run after the activity has started finishing, so nothing is shown
     * in that case.
     */
    private fun showDialogAfterDelay() {
        if (!this.isFinishing) {
            clearLatestPopupPreference()
            showAuthenticationDialog()
        }
    }

    private fun showAuthenticationDialog() {
        val mfaAuthenticationDialog = MfaAuthenticationFragment.create(intent)
        // The fixed tag is how onNewIntent, onMfaResult and onMfaProceed find this fragment later.
        // commitAllowingStateLoss lets the delayed post commit even after state has been saved.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_up, R.anim.fade_out)
            .replace(
                binding.emptyView.id,
                mfaAuthenticationDialog,
                AUTHENTICATION_DIALOG_TAG
            )
            .commitAllowingStateLoss()
    }

    private fun clearLatestPopupPreference() {
        PrefUtils.edit()
            .remove("pref_to_show_latest_popup_notification")
            .commit()
    }

    /**
     * A new intent delivered to this instance goes to the MFA fragment that is already shown. If
     * it arrives in the first 200 ms, before the fragment exists, nothing handles it here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val authenticationTag = supportFragmentManager.findFragmentByTag(AUTHENTICATION_DIALOG_TAG)
        if (authenticationTag is MfaAuthenticationFragment) {
            authenticationTag.handleIntent(intent)
        }
    }

    /**
     * The prompt fragment is removed first. A null result stops there, and the activity stays open
     * with no result dialog.
     */
    override fun onMfaResult(result: Boolean?) {
        supportFragmentManager.findFragmentByTag(AUTHENTICATION_DIALOG_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }

        result?.run {
            if (result) {
                val successDialog =
                    AuthenticationDialogFragment.newInstance(AuthenticationDialogFragment.TYPE_SUCCESS)
                val transaction = supportFragmentManager.beginTransaction()
                // If newInstance returns null, no dialog is added, but the delayed finish below
                // still runs after 3000 ms.
                successDialog?.let {
                    transaction
                        .add(it, SUCCESS_DIALOG)
                        .commitAllowingStateLoss()
                }
                Handler(Looper.getMainLooper()).postDelayed(
                    { dismissSuccessDialogAndFinish(successDialog) }, TIME_FOR_LONG_DIALOG
                )
            } else {
                val failureDialog =
                    AuthenticationDialogFragment.newInstance(AuthenticationDialogFragment.TYPE_FAILURE)
                val transaction = supportFragmentManager.beginTransaction()
                failureDialog?.let {
                    transaction
                        .add(it, FAILURE_DIALOG)
                        .commitAllowingStateLoss()
                }
                Handler(Looper.getMainLooper()).postDelayed(
                    { dismissFailureDialogAndFinish(failureDialog) },
                    TIME_FOR_LONG_DIALOG
                )
            }
        }
    }

    private fun dismissSuccessDialogAndFinish(
        dialogFragment: AuthenticationDialogFragment?
    ) {
        // The dialog is dismissed only while it is visible and the activity is not already
        // finishing; finish() runs in every case.
        if (dialogFragment != null && dialogFragment.isVisible && !this.isFinishing) {
            dialogFragment.dismissAllowingStateLoss()
        }
        this.finish()
    }

    private fun dismissFailureDialogAndFinish(dialogFragment: AuthenticationDialogFragment?) {
        if (dialogFragment != null && dialogFragment.isVisible && !this.isFinishing) {
            dialogFragment.dismissAllowingStateLoss()
        }
        this.finish()
    }

    /**
     * Proceed skips any result dialog and finishes immediately. It uses plain commit(), so it must
     * run before the activity's state is saved.
     */
    override fun onMfaProceed() {
        supportFragmentManager.findFragmentByTag(AUTHENTICATION_DIALOG_TAG)?.let {
            supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
        }

        this.finish()
    }

    companion object {
        private const val AUTHENTICATION_DIALOG_TAG = "AUTHENTICATION_DIALOG"
        private const val SUCCESS_DIALOG = "SUCCESS"
        private const val FAILURE_DIALOG = "FAILURE"

        /**
         * How long, in milliseconds, a success or failure dialog stays before the activity
         * finishes.
         */
        private const val TIME_FOR_LONG_DIALOG = 3000L
    }
}
