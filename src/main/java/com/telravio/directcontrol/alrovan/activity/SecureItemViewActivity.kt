/*
 * Shows one secure item, chosen by a key passed in the intent, in a data-bound list. From this
 * screen the user can copy its credentials, toggle extra sections, share it or edit it. The
 * companion launcher packs the key, the item type name and a share flag into the intent. onCreate
 * binds the layout and view model, fetches the item by that key, shows errors in a dialog and
 * sends values emitted on copyValue to the clipboard. Adapter callbacks are forwarded to the view
 * model, the menu is rebuilt once sections arrive, and a successful edit closes this screen.
 */
package com.telravio.directcontrol.alrovan.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.adapter.SecureItemActionListener
import app.adapter.ShareInfoAdapter
import app.databinding.ListFragmentBinding
import app.util.DialogUtils
import app.util.ItemType
import app.util.ToastUtil
import activity.behavior.AppLockBaseActivity
import com.telravio.mdm.samsung.R
import alrovan.viewmodel.SecuredItemType
import alrovan.viewmodel.SecureItemViewViewModel

class SecureItemViewActivity : AppLockBaseActivity(), SecureItemActionListener {
    /**
     * Starts false, so the first onSectionToggle calls setShareInfo, the next calls
     * removeShareInfo, and so on alternately.
     */
    private var secondaryVisible = false
    /**
     * Tracks the custom fields info in the same way through onHeaderToggle: set on the first
     * toggle, removed on the second.
     */
    private var passwordVisible = false
    private val shareRequestCode = 100
    /**
     * Only this code is checked in onActivityResult; an OK result for it finishes the screen.
     */
    private val editRequestCode = 101

    private lateinit var viewModel: SecureItemViewViewModel
    private lateinit var binding: ListFragmentBinding
    private lateinit var adapter: ShareInfoAdapter

    override fun onItemSelected(userName: String) {
        // The `!!` throws if the activity was started without the key extra; launch always sets
        // it.
        val itemKey = intent.getStringExtra(ViewLauncher.itemKeyExtra)!!
        // The userName argument is not used; the view model is asked to copy the user name it
        // holds for this key.
        viewModel.copyCredentials(itemKey, (SecuredItemType.UserName))
    }

    override fun onHeaderToggle() {
        if (passwordVisible) {
            viewModel.removeCustomFieldsInfo()
        } else {
            viewModel.setCustomFieldsInfo()
        }
        passwordVisible = !passwordVisible
    }

    override fun onPermissionToggled(enabled: Boolean) {

    }

    override fun onItemRemoved(userpwd: String) {
        val itemKey = intent.getStringExtra(ViewLauncher.itemKeyExtra)!!
        // The userpwd argument is not used; the view model copies the password it holds for this
        // key.
        viewModel.copyCredentials(itemKey, (SecuredItemType.Password))
    }

    override fun initToolbar(toolbarId: Int): Boolean {
        setSupportActionBar(binding.toolbar)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: a cancelled edit, or any other request code, leaves the screen
        // open.
        if (resultCode == Activity.RESULT_OK && requestCode == editRequestCode) {
            this.finish()
        }
    }

    /**
     * setUpBinding must run first: binding and viewModel are lateinit, and initToolbar and the
     * observers below read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpBinding()
        initToolbar()
        setContentView(binding.root)
        viewModel.errorInfo?.observe(this@SecureItemViewActivity) {
            // A non-empty message is shown as is; an empty one falls back to the error's own
            // localized text.
            val errorMessage: String = if (it.message.isNotEmpty()) it.message else it.error.getErrorMessage(
                this@SecureItemViewActivity
            )

            DialogUtils.showMessageDialog(
                this@SecureItemViewActivity, "", errorMessage,
                null, null
            )
        }

        val itemKey = intent.getStringExtra(ViewLauncher.itemKeyExtra)!!
        viewModel.fetchPasswordItemInfo(itemKey)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        viewModel.copyValue?.observe(this
        ) {
            copyToClipboard(it)
        }
    }

    private fun observeMenuState() {
        // Only a non-empty list invalidates the menu, so onCreateOptionsMenu runs again and
        // rechecks isSecureItemEditable once data is present.
        viewModel.sectionsLiveData.observe(this) { list ->
            if (list.isNotEmpty()) {
                invalidateOptionsMenu()
            }
        }
    }

    private fun copyToClipboard(s: String?) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("Copied", s)
        clipboard.setPrimaryClip(clipData)
        ToastUtil.showLongToast(this, R.string.copied_to_clipboard)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.secure_item_edit, menu)

        // The edit entry is only ever made visible here; when the item is not editable, it keeps
        // the visibility set in the menu resource.
        if (viewModel.isSecureItemEditable()) {
            menu?.findItem(R.id.edit_secure_item)?.isVisible = true
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun openEditScreen() {
        if (viewModel.isSecureItemEditable()) {
            // A missing type extra defaults to Password; a name that matches no ItemType makes
            // valueOf throw IllegalArgumentException.
            val type = intent.getStringExtra(ViewLauncher.itemTypeExtra)?.let { ItemType.valueOf(it) } ?: ItemType.Password

            SecureItemEditActivity.start(this@SecureItemViewActivity,
                    viewModel.secureItem?.result?.itemKey, viewModel.secureItem,
                    type, true, editRequestCode)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit_secure_item)
            openEditScreen()

        return super.onOptionsItemSelected(item)
    }
    private fun setUpBinding() {
        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_secure_item_view
        )
        viewModel = ViewModelProvider(this)[SecureItemViewViewModel::class.java]
        // Defaults to false when the extra is absent; the adapter receives it at construction.
        val isFromShare: Boolean = intent.getBooleanExtra(ViewLauncher.isFromShareExtra, false)
        adapter = ShareInfoAdapter(this, this, isFromShare)

        binding.setViewModel(viewModel)
        binding.lifecycleOwner = this
        binding.setAdapter(adapter)
        binding.setViewModel(viewModel)
        binding.toolbar.setTitle(this.getString(R.string.secure_password_title))
        // The title stays the password title for every type except SecureNote.
        val type = intent.getStringExtra(itemTypeExtra)?.let { ItemType.valueOf(it) }

        if (type == ItemType.SecureNote)
            binding.toolbar.setTitle(this.getString(R.string.secure_notes_title))

        // Registered here, right after viewModel is assigned, because the observer reads it.
        observeMenuState()
    }

    fun openShareSecureItem(view: View) {
        val activity = this

        // the item exists: the share screen saves the new shares to it itself
        SecureItemShareActivity.start(
            activity,
            viewModel.secureItem?.result?.itemKey,
            null,
            shareRequestCode,
            true
        )
    }

    override fun onSectionToggle() {
        if (secondaryVisible) {
            viewModel.removeShareInfo()
        } else {
            viewModel.setShareInfo()
        }
        secondaryVisible = !secondaryVisible
    }

    companion object ViewLauncher {
        private const val itemKeyExtra = "itemKey"
        private const val itemTypeExtra = "itemType"
        private const val isFromShareExtra = "isFromShare"
        /**
         * The type is stored by enum name so that ItemType.valueOf can rebuild it on the receiving
         * side; isFromShare defaults to false.
         */
        fun launch(context: Context, itemKey: String, type: ItemType, isFromShare: Boolean = false) {
            val intent = Intent(context, SecureItemViewActivity::class.java)
            intent.putExtra(itemKeyExtra, itemKey)
            intent.putExtra(itemTypeExtra, type.name)
            intent.putExtra(isFromShareExtra, isFromShare)
            context.startActivity(intent)
        }
    }
}
