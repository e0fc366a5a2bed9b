/*
 * Builds an NFC provisioning payload that lets this device set up another device with this app as
 * its device admin. On creation the fragment loads its preference screen and checks NFC. It then
 * opens a credentials dialog and starts FetchProvisionDataTask, which fetches the download
 * location and checksum off the main thread. The fragment registers as the NDEF push callback only
 * when that fetch returns an empty error string, so createNdefMessage runs after those fields are
 * filled. The dialog's save button sets username and password, and both are read when the message
 * is built.
 */
package com.telravio.directcontrol.activity.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcEvent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import app.api.ApiProvider
import app.log.LogUtil
import app.prefs.PrefUtils
import app.util.Task

import com.telravio.directcontrol.DAReceiver
import com.telravio.directcontrol.utilities.ui.IdentityEditText
import com.telravio.mdm.samsung.R

import identity.sdk.ValidationException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Properties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang3.StringUtils
import org.json.JSONException

import app.nfc.NfcTagStore

/**
 * Allows the user to provision a device in Android Work over NFC.
 * The pushed NDEF message holds a record with the MIME type
 * application/com.android.managedprovisioning, containing the device admin package and component,
 * the download location and the checksum string of the app.
 */
class AfwNfcProvisioningFragment : PreferenceFragmentCompat(), NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback {

    /**
     * Set from the fetched info's name. It stays empty until a fetch runs, and an empty value
     * makes the fetch report an error.
     */
    private var downloadLocation = ""
    /**
     * Set from the fetched info's hint, under the same empty-value rule as downloadLocation.
     */
    private var packageChecksum = ""
    /**
     * Prefilled from the stored username preference in showCredentialsDialog and overwritten on
     * each save click.
     */
    private var username = ""
    /**
     * Held only in this field. It is set on save and never written to preferences.
     */
    private var password = ""

    /**
     * Built once in showCredentialsDialog and shown again each time the switch is turned on.
     */
    private var credentialsDialog: AlertDialog? = null

    /**
     * Its checked state decides whether the credentials go into the admin extras.
     */
    private var credentialsSwitch: SwitchPreference? = null

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
    }

    /**
     * Runs when the NFC stack starts a push. It fills an outer Properties set with the managed
     * provisioning keys. Admin extras are serialized to text and stored as one value of that set.
     * The outer set is then serialized with Properties.store into key=value text and wrapped as a
     * single MIME record.
     */
    override fun createNdefMessage(nfcEvent: NfcEvent): NdefMessage
    {
        LogUtil.info(TAG, "Create Ndef Message called")
        var msg: NdefMessage? = null
        try
        {
            val provisioningProperties = Properties()
            provisioningProperties.setProperty(
                    DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    requireActivity().packageName)
            val componentName = DAReceiver.getComponentName(activity)
            provisioningProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    componentName.flattenToShortString())
            provisioningProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, downloadLocation)

            provisioningProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, packageChecksum)
            // EXTRA_DEVICE_ADMIN receives the same short component string as the admin component
            // key above.
            provisioningProperties.setProperty(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName.flattenToShortString())
            val propertyStringWriter = ByteArrayOutputStream()

            // Extras handed to the admin app on the provisioned device
            val adminExtras = Properties()
            // Falls back to the app's login page string when no LOGINURL preference is stored.
            val url = PrefUtils.getString("LOGINURL", requireActivity().getString(R.string.loginpage_url))
            adminExtras.setProperty("LOGINURL", url)
            // Properties holds only strings, so booleans become "true" or "false". Both flags
            // default to true when unset.
            adminExtras.setProperty("ENABLE_CERT_PINNING", PrefUtils.getBoolean("ENABLE_CERT_PINNING", true).toString())
            adminExtras.setProperty("PIN_PROD_SERVER", PrefUtils.getBoolean("PIN_PROD_SERVER", true).toString())

            // Both credentials are added only when the switch is on and neither field is empty.
            // With the switch on and an empty password, neither key is written.
            if (credentialsSwitch!!.isChecked && StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password))
            {
                adminExtras.setProperty("AFW_ADMIN_PROVISIONED_USERNAME", username)
                adminExtras.setProperty("AFW_ADMIN_PROVISIONED_PASSSWORD", password)
            }
            // store writes a "#UserInfo" comment line, a timestamp comment, and escaped key=value
            // lines. The whole text becomes one string.
            adminExtras.store(propertyStringWriter, "UserInfo")
            val userInfo = propertyStringWriter.toString()

            // The nested text is escaped a second time when the outer set is stored.
            provisioningProperties.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, userInfo)
            val stream = ByteArrayOutputStream()

            provisioningProperties.store(stream, "")

            msg = NdefMessage(NdefRecord.createMime(
                    "application/com.android.managedprovisioning", stream.toByteArray()))
            LogUtil.info(TAG, "Create Ndef Message end")
        }
        catch (e : IOException )
        {
            LogUtil.errorException(TAG, e)
        }

        return msg!!
    }

    /**
     * The preference screen is loaded here instead of in onCreatePreferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.afw_nfc_provisioning)

        credentialsSwitch = findPreference<SwitchPreference>("pref_afw_nfc_usrname_password")
        // The switch starts off on every creation, whatever the saved preference says. Only a
        // successful save in the dialog turns it on.
        credentialsSwitch?.isChecked = false
        // The listener's Boolean result decides whether the switch change is applied.
        credentialsSwitch?.setOnPreferenceChangeListener { _, o -> onPasswordToggled(this, o) }

        val nfcSupported = NfcTagStore.isSupported()
        val nfcEnabled = NfcTagStore.isEnabled()
        // If NFC is unsupported or disabled, the error dialog is shown, its OK button leaves the
        // screen, and no fetch starts.
        if (!nfcSupported || !nfcEnabled) {
            val errorMessage = getString(R.string.nfc_disabled_error_message)
            showErrorDialog(errorMessage)
        } else {
            // The credentials dialog opens first, so the fetch's progress spinner is shown after
            // it.
            showCredentialsDialog()
            FetchProvisionDataTask().execute()
        }
    }

    override fun onNdefPushComplete(nfcEvent: NfcEvent) {
        LogUtil.info(TAG, "On Ndef Message push complete called")
    }

    /**
     * Shows a non-cancelable spinner, then launches a coroutine in the fragment's lifecycle scope.
     * The fetch runs on the IO dispatcher and the result is handled back on Main. If the lifecycle
     * is destroyed first, the coroutine is cancelled.
     */
    inner class FetchProvisionDataTask : Task
    {
        private var progressDialog: ProgressDialog? = null

        override fun execute() {
            super.execute()
            showProgress()

            this@AfwNfcProvisioningFragment.lifecycleScope.launch(Dispatchers.Main) {
                val error = initInBackground()
                handleFetchResult(error)
            }
        }

        // Returns an empty string on success, or the message to display. The three caught
        // exception types all map to the same generic fetch error message.
        private suspend fun initInBackground() : String
        {
            LogUtil.info(TAG, "Fetch provisioning data from cloud.")
            var error = ""
            withContext(Dispatchers.IO){
                val api = ApiProvider.getInstance(requireActivity())
                try
                {
                    val resultDataObj = api.afwProvisioningInfo
                    // Written on the IO thread but read later on the main thread when the NDEF
                    // message is built.
                    downloadLocation = resultDataObj.name
                    packageChecksum = resultDataObj.hint
                    // When visible is false, the suffix text is used as the error message as is,
                    // before the empty-field check.
                    if (!resultDataObj.visible)
                    {
                        error = resultDataObj.suffix
                    }
                    else if (StringUtils.isEmpty(downloadLocation) ||
                        StringUtils.isEmpty(packageChecksum))
                    {
                        error = getString(R.string.fetch_provisioning_data_error_msg)
                    }
                }
                catch (e : ValidationException) {
                    LogUtil.errorException(TAG, e)
                    error = getString(R.string.fetch_provisioning_data_error_msg)
                }
                catch (e : JSONException) {
                    LogUtil.errorException(TAG, e)
                    error = getString(R.string.fetch_provisioning_data_error_msg)
                }
                catch (e : IOException) {
                    LogUtil.errorException(TAG, e)
                    error = getString(R.string.fetch_provisioning_data_error_msg)
                }
            }
            return error
        }
        private fun handleFetchResult(error: String) {
            // Skips all UI work once the fragment is detached from its activity.
            if(activity != null){
                dismissProgress()
                if (StringUtils.isEmpty(error))
                {
                    // Register callback
                    val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
                    // Registering the callback is what enables pushing, so nothing can be pushed
                    // before a successful fetch.
                    nfcAdapter.setNdefPushMessageCallback(this@AfwNfcProvisioningFragment, activity)

                    Toast.makeText(activity,
                            getString(R.string.fetch_provisioning_data_success_msg),
                            Toast.LENGTH_LONG).show()

                }
                else
                {
                    LogUtil.error(TAG, "Failed to get provisioning data from cloud")
                    showErrorDialog(error)
                }
            }
        }
        private fun showProgress() {
            // Created lazily, at most once per task instance, before being shown.
            if (progressDialog == null)
            {
                progressDialog = ProgressDialog(activity)
                progressDialog!!.setMessage(getString(R.string.fetching_provisioning_data))
                progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog!!.isIndeterminate = true
                progressDialog!!.setCancelable(false)
            }
            progressDialog!!.show()
        }
        private fun dismissProgress() {
            // A failed dismissal is only logged as a warning, so result handling continues.
            try
            {
                progressDialog!!.dismiss()
                progressDialog = null
            }
            catch (e : Exception)
            {
                val msg = e.message
                LogUtil.warn(TAG, msg)
            }
        }
    }
    /*
     * Shows the error dialog with given message. On click of OK button, back button is pressed.
     */
    private fun showErrorDialog(message: String?) {
        // Used both for NFC being unavailable and for fetch failures, under the same fetch-error
        // title.
        AlertDialog.Builder(requireActivity())
                .setTitle(R.string.fetch_provisioning_data_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int -> requireActivity().onBackPressed() }
                .create().show()
    }

    /**
     * The switch preference delivers its new value as a Boolean, which is cast here.
     */
    private fun onPasswordToggled(fragment: AfwNfcProvisioningFragment,
                                  newValue: Any) = fragment.toggleCredentialsDialog(newValue as Boolean)

    // Turning the switch on only opens the dialog; the switch is checked once credentials are saved
    private fun toggleCredentialsDialog(isChecked : Boolean) : Boolean {
        // Returning true when the switch is turned off lets it switch off. Returning false when it
        // is turned on leaves it unchecked until the save handler sets it.
        if (isChecked)
        {
            credentialsDialog?.show()
        }
        else
        {
            return true
        }
        return false
    }

    /**
     * The dialog is non-cancelable, so only its buttons close it. Cancel closes it and leaves the
     * switch unchanged.
     */
    private fun showCredentialsDialog()
    {
        var builder = AlertDialog.Builder(activity)
        builder = builder.setCancelable(false)
        builder = builder.setTitle(requireActivity().getString(R.string.nfc_user_password_dialog_title))
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(
                R.layout.afw_nfc_usrpasswd_layout, null)
        builder.setView(dialogLayout)
        val txtUsername = dialogLayout.findViewById<View>(R.id.textedit_username) as IdentityEditText
        val txtPassword = dialogLayout.findViewById<View>(R.id.textedit_password) as IdentityEditText
        // Only the username is restored. The password field always starts empty.
        username = PrefUtils.getString("pref_afw_nfc_provisioning_usrname", "")
        if (StringUtils.isNotBlank(username))
        {
            txtUsername.setText(username)
            txtPassword.requestFocus()
        }
        // Set up the buttons
        builder.setPositiveButton(requireActivity().getString(R.string.nfc_save_btn), null)
        builder.setNegativeButton(requireActivity().getString(android.R.string.cancel)) { dialog, _ -> dialog.cancel() }
        credentialsDialog = builder.create()

        // The positive button gets its click handler here, after the dialog is shown. A failed
        // validation therefore keeps the dialog open, whereas a listener passed to the builder
        // would dismiss it on any click.
        credentialsDialog!!.setOnShowListener { _ ->
            val button = credentialsDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                username = txtUsername.text.toString()
                password = txtPassword.text.toString()

                var isValidated = true
                // Both fields are checked, so both error messages can appear at once.
                if (StringUtils.isEmpty(username))
                {
                    txtUsername.error = getString(R.string.nfc_username_empty_error)
                    isValidated = false
                }
                if (StringUtils.isEmpty(password))
                {
                    txtPassword.error = getString(R.string.nfc_password_empty_error)
                    isValidated = false
                }
                if (isValidated)
                {
                    // Persists the switch flag and the username, but not the password.
                    PrefUtils.setBoolean("pref_afw_nfc_usrname_password", true)
                    PrefUtils.setString("pref_afw_nfc_provisioning_usrname", username)
                    // Setting isChecked from code does not call the change listener, so the dialog
                    // is not reopened.
                    credentialsSwitch!!.isChecked = true
                    credentialsDialog!!.dismiss()
                }
            }
            // Button text sizes are set again each time the dialog is shown.
            button.textSize = 18f
            credentialsDialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).textSize = 18f
        }
    }

    companion object {
        private const val TAG = "AfwNfcProvisioningFragment"
    }

}
