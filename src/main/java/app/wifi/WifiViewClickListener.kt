/*
 * Shows the dialog for one Wi-Fi preference entry and starts configuring that access point from
 * it. A click goes to onPreferenceClick, which opens showConfigDialog only when no dialog is open,
 * either directly or after a credential-storage check. When Wi-Fi is off, a separate dialog sends
 * the user to system settings instead. showConfigDialog builds the security name and, for some EAP
 * types, identity rows and a password input, and picks a Configure or Update button from the
 * securityType bits and errorOccurredInConfig. The inherited dialog field holds the open dialog;
 * the button handlers and the finishing check set it back to null so the next click can open a new
 * one.
 */
package app.wifi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.preference.Preference
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.log.LogUtil
import app.policy6.CredentialStorageManager
import app.wifi.policy.WifiManagerUtils
import asynctask.AbstractDialogPreference
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R
import org.apache.commons.lang3.StringUtils

/**
 * WifiViewClickListener - Click listener for Wi-Fi preference items.
 *
 * Handles user interactions with Wi-Fi preferences, displaying dialogs and updating Wi-Fi settings.
 *
 */
class WifiViewClickListener(private val accessPoint: WifiConfig, private val context: Context) : AbstractDialogPreference() {
    /**
     * Read once in init from the constructor's context; every label and security name in the
     * dialog comes from it.
     */
    private val resources: Resources
    /**
     * Non-null only after showConfigDialog has built a password field; clickListener and the
     * TextWatcher both read the typed text from it.
     */
    private var passwordInput: IdentityEditText? = null

    init {
        this.resources = context.resources
    }

    /**
     * Shared positive-button handler for both Configure and Update. It checks the database again
     * at click time, because the entry may have been removed while the dialog was open.
     */
    private val clickListener = DialogInterface.OnClickListener { _, _ ->
        if (WifiProfileManager.existsInDatabase(accessPoint)) {
            if (passwordInput != null) {
                // Writes into the same WifiConfig that this listener holds, so WifiAsyncTask below
                // applies the new password.
                val passwd = passwordInput!!.getText().toString()
                accessPoint.password = passwd
            }
            LogUtil.info(TAG, "configure wifi" + accessPoint.ssid)
            // WifiAsyncTask applies the config on Dispatchers.IO, shows a toast only on failure,
            // and then sends the policy-update broadcast.
            WifiAsyncTask(accessPoint, context).execute()
        } else {
            Toast.makeText(context, R.string.selected_wifi_access_point_is_not_found, Toast.LENGTH_LONG).show()
        }
        // Clearing the field lets onPreferenceClick open a dialog again, since it does nothing
        // while dialog is non-null.
        dialog = null
    }

    /**
     * Cancel must also null the field; otherwise later clicks on the preference would be ignored.
     */
    private fun addCancelButton(builder: AlertDialog.Builder, CancelId: Int) {
        builder.setNegativeButton(resources.getString(CancelId)) { dialogInterface, _ ->
            dialogInterface.cancel()
            dialog = null
        }
    }

    /**
     * Callers pass the listener's own accessPoint, so the parameter and this.accessPoint used for
     * the title refer to the same object.
     */
    private fun showConfigDialog(accessPoint: WifiConfig) {
        if (!WifiManagerUtils.isWifiEnabled()) {
            showWifiOffDialog()
            return
        }

        val isSupported = WifiProfileManager.canApplyProfile(accessPoint)
        val builder = AlertDialog.Builder(context).setTitle(this.accessPoint.ssid)
        builder.setCancelable(false)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT
        )

        val securityTypeText = TextView(context).apply {
            text = resources.getString(R.string.security_type)
            setPadding(20, 20, 0, 0)
            textSize = 15f
        }
        layout.addView(securityTypeText)

        val securityName = TextView(context).apply {
            text = getSecurityName(accessPoint.securityType)
            layout.addView(this)
            setPadding(20, 0, 0, 20)
            setTypeface(null, Typeface.BOLD)
            textSize = 20f
        }

        // The loop body runs once. Each break ends the credential section early, and the closing
        // break ends it normally. The Cancel button is added on every path.
        while (true) {
            addCancelButton(builder, android.R.string.cancel)
            if (!isSupported) {
                val wifiSupportedPrompt = TextView(context).apply {
                    text = context.getString(R.string.wifi_is_not_supported)
                    setPadding(20, 20, 0, 0)
                    textSize = 22f
                }
                layout.addView(wifiSupportedPrompt)
                break
            }

            // only TLS (0x40), PEAP (0x10) and TTLS (0x80) show credential fields
            val securityType = accessPoint.securityType
            // Example: securityType 0x8 has none of 0x40, 0x10 or 0x80 set, so the dialog shows
            // only the security name and Cancel, and a Configure button when errorOccurredInConfig
            // is 1.
            if ((securityType and 0x40) <= 0 && (securityType and 0x10) <= 0 && (securityType and 0x80) <= 0) {
                break
            }

            // Each identity row is added only when its value is non-empty, so a profile without an
            // outer identity simply has no such row.
            if (!StringUtils.isEmpty(accessPoint.outerIdentity)) {
                val anonIdentityLabel = TextView(context).apply {
                    text = resources.getString(R.string.wifi_anonymous_identity)
                    setPadding(20, 20, 0, 0)
                    textSize = 15f
                }
                val anonIdentityValue = TextView(context).apply {
                    text = accessPoint.outerIdentity
                    setPadding(20, 0, 0, 10)
                    setTypeface(null, Typeface.BOLD)
                    textSize = 20f
                }

                layout.addView(anonIdentityLabel)
                layout.addView(anonIdentityValue)
            }

            if (!StringUtils.isEmpty(accessPoint.username)) {
                val userNameLabel = TextView(context).apply {
                    text = resources.getString(R.string.wifi_user_name_eap)
                    setPadding(20, 20, 0, 0)
                    textSize = 15f
                }
                val userNameValue = TextView(context).apply {
                    text = accessPoint.username
                    setPadding(20, 0, 0, 10)
                    setTypeface(null, Typeface.BOLD)
                    textSize = 20f
                }

                layout.addView(userNameLabel)
                layout.addView(userNameValue)
            }

            // The password field appears only for types without 0x40. Example: 0x10 gets it; 0x50
            // (0x40 plus 0x10) does not, because TLS needs no password here.
            if ((accessPoint.securityType and 0x40) <= 0) {
                val passwordLabel = TextView(context)
                passwordInput = IdentityEditText(context)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(20, 0, 0, 0)
                }
                passwordInput!!.apply {
                    layoutParams = lp
                    inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or
                            InputType.TYPE_CLASS_TEXT
                }

                passwordInput!!.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Whenever this field exists, the type is supported and has 0x10 or 0x80
                        // without 0x40, so a Configure or Update button is always present to
                        // enable or disable.
                        if (passwordInput!!.getText().toString().length > 0) {
                            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true)
                        } else {
                            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false)
                        }
                    }
                })

                passwordLabel.apply {
                    text = resources.getString(R.string.password)
                    setPadding(20, 20, 0, 0)
                    textSize = 15f
                }

                layout.addView(passwordLabel)
                layout.addView(passwordInput)
            }

            break
        }

        if (isSupported) {
            // With errorOccurredInConfig 1, every supported type gets a configure button. Otherwise only
            // some types get an update button. Because && binds tighter than ||, 0x10 qualifies
            // even with 0x40 set, but 0x80 qualifies only without 0x40.
            if (accessPoint.errorOccurredInConfig == 1) {
                builder.setPositiveButton(
                    resources.getString(R.string.configure),
                    clickListener
                )
            } else if ((accessPoint.securityType and 0x10) > 0 ||
                        (accessPoint.securityType and 0x80) > 0 && (accessPoint.securityType and 0x40) <= 0
            ) {
                // Example with errorOccurredInConfig 0: 0x50 gets Update because 0x10 is set. 0xC0
                // (0x80 plus 0x40) gets no positive button and offers only Cancel.
                builder.setPositiveButton(
                    resources.getString(R.string.update),
                    clickListener
                )
            }
        }

        builder.setView(layout)
        // Stored before showing, so the TextWatcher and the button handlers can reach the same
        // instance through the inherited field.
        dialog = builder.create()

        // check whether the activity is finishing or finished
        val finishing = (context as Activity).isFinishing
        LogUtil.debug(TAG, "Activity.isFinishing(): $finishing")
        // Context must be an Activity, or the cast above throws. A finishing Activity gets no
        // dialog, and the field is cleared so the next click can try again.
        if (!finishing) {
            dialog!!.show()

            // This must come after show(), because AlertDialog creates its buttons only when
            // shown. The 0x10 and 0x80 types without 0x40 start with the positive button disabled
            // until a password is typed.
            if (((accessPoint.securityType and 0x10) > 0 ||
                (accessPoint.securityType and 0x80) > 0) &&
                (accessPoint.securityType and 0x40) <= 0
            ) {
                // Example: 0x10 or 0x80 starts disabled until a character is typed. 0x50 stays
                // enabled, because it has no password field that could enable it later.
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(false)
            }
        } else {
            dialog = null
            LogUtil.warn(TAG, "Activity is finished, cannot show the dialog!")
        }
    }

    /**
     * Tests bits in a fixed order and returns the first match, so mixed values take the earlier
     * name. Example: 0x50 reads as TLS, not PEAP, and 0x180 reads as FAST, not TTLS. A value with
     * none of the tested bits, including 0, gives the unknown string.
     */
    private fun getSecurityName(securityType: Int): String {
        var strType = resources.getString(R.string.unknown)
        if ((securityType and 0x2) > 0) {
            strType = resources.getString(R.string.none_security_dispname)
        } else if ((securityType and 0x4) > 0) {
            strType = resources.getString(R.string.wep_security_dispname)
        } else if ((securityType and 0x8) > 0) {
            strType = resources.getString(R.string.wpa_security_dispname)
        } else if ((securityType and 0x40) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_tls)
            )
        } else if ((securityType and 0x10) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_peap)
            )
        } else if ((securityType and 0x100) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_fast)
            )
        } else if ((securityType and 0x80) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_ttls)
            )
        } else if ((securityType and 0x20) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_leap)
            )
        } else if ((securityType and 0x400) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_sim)
            )
        } else if ((securityType and 0x200) > 0) {
            strType = resources.getString(
                R.string.eap_enterprise_security_dispname,
                resources.getString(R.string.eap_enterprise_security_dispname_aka)
            )
        }
        return strType
    }

    /**
     * Not cancelable, so OK is the only way out. It opens the system Wi-Fi settings as a new task,
     * then dismisses the dialog and clears the field so a later click can show the config dialog.
     */
    private fun showWifiOffDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(accessPoint.ssid)
            .setMessage(R.string.please_turn_on_wifi)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                dialog!!.dismiss()
                dialog = null
            }
        builder.setCancelable(false)
        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * The dialog == null guard stops a second dialog from being stacked while one is open or a
     * wifi-off prompt is showing. Returns false in every case.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (dialog == null) {
            if ((accessPoint.securityType and 0x40) > 0
                && accessPoint.errorOccurredInConfig == 1
            ) {
                // For 0x40 entries with errorOccurredInConfig 1, credential storage is checked first. The
                // config dialog opens only from the completion callback.
                val manager =
                    CredentialStorageManager.obtain(context)!!
                // showConfigDialog runs only when the manager calls back. If it never does, no
                // dialog appears and the field stays null.
                manager.checkCredentialStorageStatus(object :
                    CredentialStorageManager.CredentialCheckCallback {
                    override fun callback() {
                        showConfigDialog(accessPoint)
                    }
                })
            } else {
                showConfigDialog(accessPoint)
            }
        }

        return false
    }

    companion object {
        /**
         * Log tag passed to the LogUtil info, debug and warn calls in this listener.
         */
        private const val TAG = "WifiViewClickLsntr"
    }
}
