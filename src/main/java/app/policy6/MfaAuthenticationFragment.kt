/*
 * Shows one multi-factor sign-in request taken from the host activity's intent and lets the user
 * approve it, deny it, or pick one of three numbers. After the view is created, the fragment gets
 * the activity-scoped view model and the controller singleton, and handleIntent applies any action
 * already chosen on the notification, then fills the views. Every user choice goes through
 * NotificationController with the activity as its callback, moves the centre guideline to 1 on
 * approval or 0 on denial, and disables the tapped buttons. A failed approval re-enables them
 * through an AuthCallback.
 */
package app.policy6

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.databinding.ApproveRequestBinding
import app.filecache.AuthenticationViewModel
import app.log.LogUtil
import app.mfa.MfaNotificationUtil
import app.notification.NotificationController
import com.telravio.directcontrol.activity.AuthenticationApproveActivity
import com.telravio.mdm.samsung.R
import notification.MfaNotification
import notification.BaseNotification

class MfaAuthenticationFragment : Fragment() {

    lateinit var binding: ApproveRequestBinding
    /**
     * Set in onViewCreated; it is shared with the host activity, so the notification stored here
     * outlives the fragment's view.
     */
    lateinit var viewModel: AuthenticationViewModel
    lateinit var mContext: Context
    lateinit var mNotificationController: NotificationController
    /**
     * Replaced with a new observer on every approve call, so it only tracks the latest request.
     */
    lateinit var authenticationFragmentObserver: AuthCallback
    val TAG: String = "MfaAuthenticationFragment"

    companion object Factory {
        /**
         * Copies the intent extras into the arguments; null extras give an empty bundle.
         */
        fun create(intent: Intent): MfaAuthenticationFragment {
            return MfaAuthenticationFragment().apply {
                arguments = Bundle().apply { intent.extras?.let { putAll(it) } }
            }
        }
    }

    /**
     * Stores the request in the view model and fills the text fields; the app line starts with the
     * view model's remaining time, e.g. "42 | Mail".
     */
    private fun showNotification(mfaData: MfaNotification) {
        viewModel.setNotification(mfaData)

        binding.tvUserMail.text = mfaData.targetAuthUser
        binding.tvLocation.text = mfaData.ipAddress + " | " + mfaData.location
        binding.tvAppMail.text = viewModel.remainingTime().toString() + " | " + mfaData.appName
        binding.ivBanner.loadImageWithPlaceholder(mfaData.appIconUrl, false, R.drawable.default_web_app_icon)

        // TextUtils.isEmpty treats null as empty, so a request without push numbers gets the plain
        // approve button instead of the number picker.
        if (TextUtils.isEmpty(mfaData.pushNumbers)) {
            binding.btnDeny.layoutParams = binding.btnDeny.layoutParams.apply {
                width = 0
            }
            binding.btnApprove.visibility = View.VISIBLE
            binding.approveNumInfo.visibility = View.GONE
            binding.approveNumberLayout.visibility = View.GONE
            // When MFA is required, the guideline moves only from the success callback in approve;
            // otherwise it moves at once.
            binding.btnApprove.setOnClickListener {
                approve(mfaData)
                if (!MfaNotificationUtil.isMfaRequired()) {
                    animateHeight(1f)
                }
                binding.btnApprove.isClickable = false
            }

            if (MfaNotificationUtil.isMfaRequired()) {
                binding.ibApproveIcon.setImageResource(R.drawable.ic_generic_biometric_icon)
            }
        } else {
            binding.btnDeny.layoutParams = binding.btnDeny.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            binding.btnApprove.visibility = View.GONE
            binding.approveNumInfo.visibility = View.VISIBLE
            binding.approveNumberLayout.visibility = View.VISIBLE
            // Whitespace is stripped before splitting, so "12, 34 ,56" becomes ["12","34","56"].
            val numbers = mfaData.pushNumbers.replace("\\s".toRegex(), "").split(",")
            // Only exactly three entries are bound; for example, "1,2" leaves the number buttons
            // without text or listeners.
            if (numbers.count() == 3) {
                binding.firstNumber.text = numbers[0]
                binding.secondNumber.text = numbers[1]
                binding.thirdNumber.text = numbers[2]
                binding.firstNumber.setOnClickListener {
                    onNumberSelected(mfaData, numbers[0])
                }
                binding.secondNumber.setOnClickListener {
                    onNumberSelected(mfaData, numbers[1])
                }
                binding.thirdNumber.setOnClickListener {
                    onNumberSelected(mfaData, numbers[2])
                }
            }
        }
        // Deny is wired in both layouts; disabling it blocks a second request.
        binding.btnDeny.setOnClickListener {
            deny(mfaData)
            binding.btnDeny.isClickable = false
            animateHeight(0f)
        }
    }

    /**
     * Locks all three numbers after one pick; the failure callback in approveWithNumber unlocks
     * them.
     */
    private fun onNumberSelected(mfaData: MfaNotification, number: String) {
        approveWithNumber(mfaData, number)
        animateHeight(1f)
        binding.firstNumber.isClickable = false
        binding.secondNumber.isClickable = false
        binding.thirdNumber.isClickable = false
    }

    /**
     * Animates guidePercent from its current value to ratio over 200 ms. Each frame reassigns
     * layoutParams so the layout is measured again.
     */
    private fun animateHeight(ratio: Float) {
        val guideline = binding.glCenter
        var animator = ValueAnimator.ofFloat((guideline.layoutParams as ConstraintLayout.LayoutParams).guidePercent, ratio)
        animator.duration = 200
        animator.addUpdateListener {
            binding.glCenter.layoutParams = (binding.glCenter.layoutParams as ConstraintLayout.LayoutParams).apply {
                guidePercent = it.animatedValue as Float
            }
        }
        animator.start()
    }


    /**
     * Only MfaNotification is handled, so other types do nothing. The host activity must implement
     * MfaCallback, otherwise the cast throws.
     */
    fun deny(item: BaseNotification) {
        when (item) {
            is MfaNotification -> {
                val callback = activity as NotificationController.MfaCallback
                mNotificationController.handleMfaRequest(activity, item, false, callback, false)
            }
        }
    }

    fun approve(item: BaseNotification) {
        when (item) {
            is MfaNotification -> {
                val callback = activity as NotificationController.MfaCallback
                // On failure approve is re-enabled so the user can retry; on success the guideline
                // moves to 1.
                authenticationFragmentObserver = object : AuthCallback {
                    override fun onAuthenticationFailure() {                        LogUtil.debug(TAG, "onMfaAuthenticationFailure")
                        binding.btnApprove.isClickable = true
                    }

                    override fun onAuthenticationSuccess() {
                        LogUtil.debug(TAG, "onMfaAuthenticationSuccess")
                        animateHeight(1f)
                    }
                }
                mNotificationController.handleMfaRequestWithCallback(activity, item, true, callback, false, authenticationFragmentObserver)
            }
        }
    }

    fun approveWithNumber(item: BaseNotification, numberSelected: String) {
        // Unlike approve, success only logs, because onNumberSelected has already moved the
        // guideline.
        when (item) {
            is MfaNotification -> {
                val callback = activity as NotificationController.MfaCallback
                authenticationFragmentObserver = object : AuthCallback {
                    override fun onAuthenticationFailure() {
                        LogUtil.debug(TAG, "onMfaAuthenticationFailure")
                        binding.firstNumber.isClickable = true
                        binding.secondNumber.isClickable = true
                        binding.thirdNumber.isClickable = true
                    }

                    override fun onAuthenticationSuccess() {
                        LogUtil.debug(TAG, "onMfaAuthenticationSuccess")
                    }
                }
                mNotificationController.handleMfaWithCallback(
                    activity,
                    item,
                    numberSelected,
                    callback,
                    false,
                    authenticationFragmentObserver)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored in onAttach, so it is available before the view exists.
        this.mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is not attached here, because the fragment manager adds the returned root
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_authentication_dialog, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be AuthenticationApproveActivity; the view model belongs
        // to that activity.
        viewModel = ViewModelProvider(activity as AuthenticationApproveActivity).get(AuthenticationViewModel::class.java)
        mNotificationController = NotificationController.getInstance()

        // Reads the activity's intent rather than the fragment arguments.
        handleIntent(activity?.intent)
    }

    fun handleIntent(intent: Intent?) {
        // A missing extra returns early and leaves the views unfilled.
        val mfaData = intent?.extras?.get("NOTIFICATION") as MfaNotification? ?: return
        // getInt yields 0 when the key is absent, which matches neither branch below, so nothing
        // happens automatically.
        val action = intent?.extras?.getInt("com.telravio.directcontrol.notification.extra.EXTRA_ACTION")
        // Action chosen from the notification itself: 1 approves, 2 denies
        when {
            action == 1 -> {
                approve(mfaData)
                animateHeight(1f)
            }
            action == 2 -> {
                deny(mfaData)
                animateHeight(0f)
            }
        }
        // Runs after any automatic action too, so the request's details and listeners are always
        // set up.
        showNotification(mfaData)
    }
}
