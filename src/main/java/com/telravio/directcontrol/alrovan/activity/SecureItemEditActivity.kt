/*
 * Opens an existing secure item for editing on top of the create screen it extends. start hands
 * the item over through the companion's pendingItem slot rather than the intent. onCreate takes
 * the item from that slot, fills the name, description, custom field and sharing views through the
 * view model, and then clears the slot. observeCreateResult replaces the parent's success handling
 * with an update toast, a list refresh broadcast and RESULT_OK.
 */
package com.telravio.directcontrol.alrovan.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import app.util.DialogUtils
import app.util.ItemType
import app.util.ToastUtil
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.mdm.samsung.R

class SecureItemEditActivity : SecureItemCreateActivity() {
	companion object {
		/**
		 * Process-wide hand-off slot: written by start or onDestroy, read and cleared by onCreate;
		 * it does not survive the process being recreated.
		 */
		private var pendingItem: SecureItem? = null

		fun start(
			context: Context,
			itemKey: String?,
			item: SecureItem?,
			type: ItemType,
			expectResult: Boolean = false,
			requestCode: Int = 0,
			launcher: ActivityResultLauncher<Intent>? = null
		) {
			val intent = Intent(context, SecureItemEditActivity::class.java)
			intent.putExtra("itemKey", itemKey)
			intent.putExtra("itemType", type.name)
			if (item != null) pendingItem = item

			// With a launcher the result goes to its callback; without one the intent only opens
			// when context is an Activity, otherwise nothing is started.
			if (expectResult) {
				if (launcher != null) {
					launcher.launch(intent)
				} else {
					(context as? Activity)?.startActivityForResult(intent, requestCode)
				}
			} else {
				context.startActivity(intent)
			}
		}
	}

	private var loadedItem: SecureItem? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		intent.getStringExtra("itemType")?.let {
			viewModel.setItemType(itemType)
		}
		intent.getStringExtra("itemKey")?.let {
			// Without a pending item, for instance after the process was recreated and the static
			// slot lost, an alert is shown instead and its OK button finishes the activity.
			pendingItem?.let { loaded ->
				loadedItem = loaded
				viewModel.loadSecureItem(it, loaded)
				binding.searchInput.setText(viewModel.getName())
				binding.nameInput.setText(viewModel.getDescription())
				bindCustomFields()
				bindSharedPermissions()
				if (viewModel.isCredentialsEditable()) {
					clearFieldBackgrounds()
				}
			} ?: run {
				DialogUtils.showAlertDialog(
					this@SecureItemEditActivity, "", getString(R.string.error_to_load_secure_item_list),
					DialogInterface.OnClickListener { _, _ -> finish() },
					null,
					getString(R.string.alert_ok),
					null
				)
			}

			// Cleared whether or not loading succeeded, so a later launch cannot pick up this
			// item; the clearing only happens when the itemKey extra is present.
			pendingItem = null
		}
	}

	override fun onDestroy() {
		// Handed back so the activity recreated after a configuration change finds the item.
		if (isChangingConfigurations && loadedItem != null) pendingItem = loadedItem
		super.onDestroy()
	}

	private fun bindCustomFields() {
		viewModel.getCustomFields().forEach { field ->
			appendCustomFieldView(field)
		}
	}

	private fun clearFieldBackgrounds() {
		binding.nameInput.setBackgroundResource(android.R.color.transparent)
		binding.searchInput.setBackgroundResource(android.R.color.transparent)
	}

	private fun bindSharedPermissions() {
		viewModel.getSharedPermissions().forEach { permission ->
			appendSharedView(permission)
		}
	}

	override fun observeCreateResult() {
		(viewModel.getSaveSucceeded()).observe(this) { saveSucceeded ->
			if (saveSucceeded) {
				ToastUtil.showLongToast(this, getString(R.string.secitem_update_successful))
				val action = "SECUREITEMSLISTREFRESH"
				this.sendBroadcast(Intent(action))
				setResult(Activity.RESULT_OK)
				finish()
			}
		}
	}
}
