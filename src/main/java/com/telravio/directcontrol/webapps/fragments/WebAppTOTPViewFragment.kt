/*
 * Shows a web app's one-time-password account and lets the user add, replace, copy or delete its
 * seed. It shares a WebAppsTotpViewModel scoped to the activity and binds it into the layout
 * together with the fragment itself and the parent Callback. Results from account entry or a
 * scanned URI reach saveSeedInfo only when the account carries a non-empty secret, and failures
 * appear as dialogs. onError copies the account label, and onCancel opens the options menu.
 * onCreateView must fetch the view model before setUpBinding runs, and the view model's ticker is
 * stopped in onDestroy.
 */
package com.telravio.directcontrol.webapps.fragments

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.databinding.ActivityDataBinding
import app.log.LogUtil
import app.otp.OtpAccount
import app.otp.OtpException
import app.util.DialogUtils
import app.util.ToastUtil
import callback.Callback
import callback.Listener
import com.telravio.directcontrol.activity.view.WarningProgressBar
import com.telravio.mdm.samsung.R
import org.json.JSONException
import webapp.totp.OtpValidationException
import webapp.totp.WebAppTOTPUtils
import webapps.totp.WebAppsTotpViewModel

class WebAppTOTPViewFragment : Fragment(), Listener {

    private val tag = "WebAppTOTPViewFragment"

    private lateinit var binding: ActivityDataBinding
    private lateinit var viewModel: WebAppsTotpViewModel
    /**
     * Assigned in setUpBinding by casting parentFragment, so that cast throws when there is no
     * parent fragment or the parent does not implement Callback.
     */
    lateinit var showAddAuthKeyPopUp: Callback

    /**
     * Copies whatever accountLabel holds at the moment of the call to the clipboard as plain text,
     * then confirms with a long toast.
     */
    override fun onError() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied", this.viewModel.accountLabel.value)
        clipboard.setPrimaryClip(clip)
        ToastUtil.showLongToast(requireActivity(), R.string.copied_to_clipboard)
    }

    /**
     * Selects the app in the view model, mirrors the enabled flag into the binding and then
     * reloads that app's seed info. It relies on the lateinit fields, so it must not run before
     * onCreateView.
     */
    fun updateAccount(appId: String, enabled: Boolean) {
        viewModel.setWebApp(appId, enabled)
        binding.setEnabled(enabled)
        viewModel.loadSeedInfoOfWebApp()
    }

    /**
     * Only RESULT_OK goes further. The Intent is then force-unwrapped, so a null one throws. A
     * missing account or a null or empty base32 secret shows the parse-error dialog instead of
     * saving.
     */
    fun onAccountResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK && data != null) {
                val uuid = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID")
            }

            val account: OtpAccount? = data!!.getParcelableExtra("account")
            val isError = (account == null || account.getBase32Secret().isNullOrEmpty())
            if (isError.not()) {
                viewModel.saveSeedInfo(account!!)

            } else {
                DialogUtils.showMessageDialog(requireActivity(), "",
                    getString(R.string.otp_parse_error), { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }, getString(R.string.dismiss))
            }
        }
    }

    /**
     * On RESULT_OK the "uri" extra is required, and a null Intent or a missing extra throws before
     * parseUri is reached.
     */
    fun onUriResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val uri = data!!.getStringExtra("uri")
            parseUri(uri!!)
        }
    }

    /**
     * Each failure is reported its own way. OtpException shows a generic alert and is logged.
     * JSONException is always logged but only alerted when it has a message.
     * OtpValidationException is alerted with its message, which throws if that message is null,
     * and is not logged.
     */
    fun parseUri(uri: String) {
        try {
            val otpUtils = WebAppTOTPUtils()
            val uriObj: Uri = Uri.parse(uri)
            val account = otpUtils.parseUri(uriObj, requireContext())
            val isError = account.getBase32Secret().isEmpty()
            if (isError.not()) {
                viewModel.saveSeedInfo(account)
            } else {
                DialogUtils.showMessageDialog(requireActivity(), "",
                    getString(R.string.otp_parse_error), { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }, getString(R.string.dismiss))
            }

        } catch (e: OtpException) {
            showAlert(getString(R.string.otp_failed),getString(R.string.otp_parse_error))
            LogUtil.errorException(tag, e)
        } catch (jsonException: JSONException) {
            val msg = jsonException.message

            if (msg != null) {
                showAlert(getString(R.string.otp_failed), msg )

            }
            LogUtil.errorException(tag, jsonException)
        } catch (totpValidation: OtpValidationException) {
            showAlert(getString(R.string.otp_failed),totpValidation.message!!)
        }
    }

    private fun setUpBinding(inflater: LayoutInflater, container: ViewGroup?) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_web_app_totp_view, container, false)
        showAddAuthKeyPopUp = parentFragment as Callback
        binding.setViewModel(viewModel)
        binding.setDataModel(this)
        binding.setItemModel(showAddAuthKeyPopUp)
        // Needed so LiveData bound in the layout updates the views
        binding.lifecycleOwner = viewLifecycleOwner
        binding.executePendingBindings()
    }

    /**
     * Anchors the options menu to iconImage. The update item hands control to the parent through
     * onComplete, and the delete item asks for confirmation first. Every click returns true, so it
     * is consumed.
     */
    override fun onCancel() {
        val popup: PopupMenu = PopupMenu(requireActivity(), binding
            .iconImage)
        val inflater: MenuInflater = popup.getMenuInflater()
        inflater.inflate(R.menu.webapp_totp_options, popup.getMenu())
        popup.setOnMenuItemClickListener { item: MenuItem? ->
            if (item != null && item.itemId == R.id.account_update_menu) {
                showAddAuthKeyPopUp.onComplete()
            } else if (item != null && item.itemId == R.id.account_delete_menu) {
                showDeleteDialog()
            }
            true
        }
        popup.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Activity scope means this instance is shared with other fragments of the same activity
        // and outlives this fragment's views.
        viewModel = ViewModelProvider(requireActivity()).get(WebAppsTotpViewModel:: class.java)
        setUpBinding(inflater, container)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so no
        // dialog is shown for a detached view.
        viewModel.errorInfo
            .observe(viewLifecycleOwner, Observer
            { msg ->
                var msgString: String = msg.getMessage()
                // Fall back to the error's own text when no message was given
                if (msgString.isEmpty()) {
                    msgString = msg.getErrorInfo().getErrorMessage(requireActivity())
                }
                DialogUtils.showMessageDialog(requireActivity(),"", msgString, null, null)
            })

        // The progress bar reports when it crosses its warning threshold, and the code text
        // switches between the warning and default colors. Both lookups throw if the layout lacks
        // these ids.
        binding.root.findViewById<WarningProgressBar>(R.id.expired_progress)!!.setOnWarningChangedListener( {isBelowRedset ->
            if (isBelowRedset) {
                binding.root.findViewById<TextView>(R.id.code_text)!!.setTextColor( ContextCompat.getColor(requireActivity(), R.color.otp_code_warning_color));
            } else {
                binding.root.findViewById<TextView>(R.id.code_text)!!.setTextColor( ContextCompat.getColor(requireActivity(), R.color.otp_code_default_color));
            }
        } )


        return binding.root
    }

    /**
     * Runs when the fragment is destroyed, not when its view is, and it stops the ticker on the
     * view model shared across the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.stopTicker()
    }

    /**
     * Deletion runs only from the positive button, and cancel has no listener.
     */
    private fun showDeleteDialog() {
        DialogUtils.showAlertDialog(requireActivity(),

            getString(R.string.delete_seed_popup_title),
            getString(R.string.delete_seed_popup_message),
            { dialogInterface: DialogInterface, i: Int ->
                viewModel.deleteSeedForWebApp()
            }, null,  getString(R.string.delete), getString(R.string.cancel))
    }

    /**
     * Builds a plain alert whose OK button just dismisses it, using the fragment's current
     * activity.
     */
    private fun showAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.create().show()
    }

}
