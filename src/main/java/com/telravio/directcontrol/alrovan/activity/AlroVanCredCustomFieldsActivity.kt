/*
 * Edits one of three kinds of value, a custom field, a username and password pair, or a note, and
 * hands the edited value back to the caller as an activity result. The companion start functions
 * put the value and a type string into the intent and launch for a result. onCreate turns that
 * string into requestType, loads the incoming value into the matching fields and sets the title.
 * The apply menu action runs saveResult, which checks the input, builds the result intent and
 * finishes. requestType must be set from the intent before any code branches on it.
 */
package com.telravio.directcontrol.alrovan.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.databinding.DataBindingUtil
import activity.behavior.AppLockBaseActivity
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.mdm.samsung.R
import app.databinding.EditItemBinding
import app.util.DialogUtils
import app.log.LogUtil
import credentials.DetailsInfo
import credentials.OwnerInfo
import model.RequestType

class AlroVanCredCustomFieldsActivity : AppLockBaseActivity() {
    private val logTag = "AlroVanCredCustomFieldsActivity"
    private lateinit var binding: EditItemBinding
    private lateinit var requestType: RequestType
    /**
     * Used only as the denominator of the notes counter, e.g. "12/3999"; nothing in this class
     * cuts text to this length.
     */
    private val maxNotesLength = 3999
    /**
     * Stays -1 when no index was given; it is read in bindCustomField and sent back unchanged in
     * saveResult so the caller can tell which entry was edited.
     */
    private var customFieldIndex: Int = -1

    /**
     * Runs when the name-required dialog is confirmed and puts the cursor back in the empty title
     * field; the value-required handler below does the same for the value field.
     */
    private fun onNameRequiredDialogOk(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        binding.customTitleEdit.requestFocus()
    }

    private fun onValueRequiredDialogOk(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        binding.customValueEdit.requestFocus()
    }

    private fun initBinding() {
        LogUtil.debug(logTag, "Setting binding info")
        binding = DataBindingUtil.setContentView(this, R.layout.activity_secure_items_cred_custom_fields)
        binding.setNotes(intent.getStringExtra(typeExtraKey))
        binding.lifecycleOwner = this
    }

    private fun bindCredentials(credentials: OwnerInfo?) {
        binding.usernameEdit.setText(credentials?.userName)
        binding.passwordEdit.setText(credentials?.password)
    }

    private fun bindCustomField(item: CustomFieldsItem?) {
        binding.customTitleEdit.setText(item?.customFieldsKey)
        binding.customValueEdit.setText(item?.customFieldsValue)
        // A null item or a null hidden flag leaves the switch off.
        binding.toggleSwitch.isChecked = item?.customFieldsIsHidden ?: false
        // Taken from the intent, not from the item; it is -1 when there are no extras at all, but
        // Bundle.getInt gives 0 when extras exist without this key.
        customFieldIndex = intent.extras?.getInt("CustomFieldIndex") ?: -1
    }

    private fun bindNotes(details: DetailsInfo?) {
        binding.notesEdit.setText(details?.notes)
        // Called once before the watcher is attached so the counter already matches the preloaded
        // text.
        updateNotesCounter()
        binding.notesEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                updateNotesCounter()
            }
        })
    }

    private fun updateNotesCounter() {
        // Counts every character, spaces included, while saveResult stores the trimmed text.
        binding.notesLimitText.text = binding.notesEdit.text.toString().length.toString() + "/" + maxNotesLength
    }

    private fun saveResult() {
        val intent = Intent()
        // Each branch sets the result code and fills the intent; a failed check returns early,
        // which leaves the activity open with no result set.
        val resultCode = when (requestType) {
            RequestType.customFields -> {
                if (binding.customTitleEdit.text.toString().isEmpty()) {
                    DialogUtils.showMessageDialog(this, "",
                        this.getString(R.string.customfield_name_require),
                        DialogInterface.OnClickListener { dialog, which -> onNameRequiredDialogOk(dialog, which) }, null)
                    // The dialog's OK handler moves focus to the title field so the user can fill
                    // it in.
                    return
                }
                if (binding.customValueEdit.text.toString().isEmpty()) {
                    DialogUtils.showMessageDialog(this, "",
                        this.getString(R.string.customfield_value_require),
                        DialogInterface.OnClickListener { dialog, which -> onValueRequiredDialogOk(dialog, which) }, null)
                    return
                }
                // The constructor takes the value first, then the title, then the hidden flag.
                val item = CustomFieldsItem(binding.customValueEdit.text?.trim().toString(),
                    binding.customTitleEdit.text?.trim().toString(),
                    binding.toggleSwitch.isChecked)
                intent.putExtra(valueExtraKey, item)
                intent.putExtra("CustomFieldIndex", customFieldIndex)
                Activity.RESULT_OK
            }
            RequestType.credentials -> {
                // Only when both trimmed fields are empty does this count as a cancel; one filled
                // field is enough to return OK.
                if (binding.usernameEdit.text?.trim().toString().isEmpty()
                    && binding.passwordEdit.text?.trim().toString().isEmpty()) {
                    Activity.RESULT_CANCELED // if both fields' values are empty, consider user canceled editing
                } else {
                    val item = OwnerInfo(binding.usernameEdit.text?.trim().toString(),
                        binding.passwordEdit.text?.trim().toString())
                    intent.putExtra(valueExtraKey, item)
                    Activity.RESULT_OK
                }
            }
            RequestType.notes, RequestType.passwordnotes -> {
                // For shared notes, an empty text still returns OK with an empty DetailsInfo, so
                // clearing the notes reaches the caller as a result; plain notes that are empty
                // give RESULT_CANCELED.
                if (requestType == RequestType.passwordnotes && binding.notesEdit.text?.trim().toString().isEmpty()) {
                    intent.putExtra(valueExtraKey, DetailsInfo(""))
                    Activity.RESULT_OK
                } else {
                    if (binding.notesEdit.text?.trim().toString().isNotEmpty()) {
                        val note = DetailsInfo(binding.notesEdit.text?.trim().toString())
                        intent.putExtra(valueExtraKey, note)
                        Activity.RESULT_OK
                    } else {
                        Activity.RESULT_CANCELED
                    }
                }
            }
            else -> {
                // Any other type returns OK with an intent that carries no value.
                Activity.RESULT_OK
            }
        }


        LogUtil.debug(logTag, "Secure item info save with result OK")

        // Always dismiss keyboard before finishing the activity
        currentFocus?.let {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }

        // With RESULT_CANCELED the intent carries no value extra.
        setResult(resultCode, intent)
        finish()
    }

    override fun initToolbar(menuResourceId: Int): Boolean {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(logTag, "Secure items credentials, customfields and notes started")
        initBinding()
        initToolbar()
        setContentView(binding.root)
        // The extra must exactly match an enum constant name ("credentials", "customFields",
        // "notes", "passwordnotes"); an unknown name makes valueOf throw, and a missing extra
        // leaves requestType uninitialized, so the check below throws.
        intent.getStringExtra(typeExtraKey)?.let {
            requestType = RequestType.valueOf(it)
        }
        if (requestType == RequestType.customFields) {
            // let is called without a safe call, so bindCustomField still runs with null when
            // extras are missing and the fields start empty.
            intent.extras?.get(valueExtraKey).let { bindCustomField(it as? CustomFieldsItem) }
            setTitle(R.string.customfield_title)
        } else if (requestType == RequestType.notes || requestType == RequestType.passwordnotes) {
            intent.extras?.get(valueExtraKey).let { bindNotes(it as? DetailsInfo) }
            setTitle(R.string.secure_notes_title)
            // Replaces the title set just above and also uses the shared-notes text as the field's
            // hint.
            if (requestType == RequestType.passwordnotes) {
                val hint = getString(R.string.shared_notes)
                setTitle(hint)
                binding.notesLayout.hint = hint
            }
        } else if (requestType == RequestType.credentials) {
            intent.extras?.get(valueExtraKey).let { bindCredentials(it as? OwnerInfo) }
            setTitle(R.string.credentials_title)
        }
        LogUtil.debug(logTag, "Secure item additional info started ${requestType.name}")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.save_secureitem_customfield, menu)
        // The save item is hidden; saving goes through apply_secureitem_action.
        menu?.findItem(R.id.save_secure_item)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.apply_secureitem_action -> {
                LogUtil.debug(logTag, "Secure item info before validation")
                // On success saveResult has already called finish; the method still falls through
                // to the super call.
                saveResult()
            }
            android.R.id.home -> {
                LogUtil.debug(logTag, "Secure item back pressed")
                // Up navigation cancels without any checks and returns no value.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val typeExtraKey = "Type"
        private val valueExtraKey = "Value"

        /**
         * Public so callers can read the returned value under the same key that the start
         * functions use.
         */
        fun getValueKey(): String {
            return valueExtraKey
        }

        /**
         * The context must be an Activity, because it is cast to one to start for a result.
         */
        fun startCredentialsEditor(context: Context, ownerInfo: OwnerInfo?, requestCode: Int) {
            val intent = Intent(context, AlroVanCredCustomFieldsActivity::class.java)
            intent.putExtra(getValueKey(), ownerInfo)
            intent.putExtra(typeExtraKey, "credentials")
            (context as Activity).startActivityForResult(intent, requestCode)
        }

        fun startCustomFieldEditor(context: Context,
                                   customField: CustomFieldsItem?,
                                   requestCode: Int,
                                   index: Int = -1) {
            val intent = Intent(context, AlroVanCredCustomFieldsActivity::class.java)
            intent.putExtra(getValueKey(), customField)
            intent.putExtra(typeExtraKey, "customFields")
            // The default -1 means the caller edits a field without naming an index.
            intent.putExtra("CustomFieldIndex", index)
            (context as Activity).startActivityForResult(intent, requestCode)
        }

        fun startNotesEditor(context: Context, notes: DetailsInfo?, requestCode: Int) {
            val intent = Intent(context, AlroVanCredCustomFieldsActivity::class.java)
            intent.putExtra(getValueKey(), notes)
            // Request code 106 alone selects the shared-notes mode; every other code opens the
            // plain notes editor.
            if (requestCode != 106) {
                intent.putExtra(typeExtraKey, "notes")
            } else {
                intent.putExtra(typeExtraKey, "passwordnotes")
            }
            (context as Activity).startActivityForResult(intent, requestCode)
        }
    }
}
