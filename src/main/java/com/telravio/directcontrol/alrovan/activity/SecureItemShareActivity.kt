package com.telravio.directcontrol.alrovan.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import activity.behavior.AppLockBaseActivity
import app.databinding.ShareBaseBinding
import app.log.LogUtil
import app.util.DialogUtils
import app.util.ProgressDialogHelper
import app.util.SharePermissionMapper
import app.util.ToastUtil
import com.telravio.directcontrol.searchusers.activity.SearchUsersActivity
import credentials.viewmodel.ShareViewModel
import app.credential.CredentialItem
import alrovan.viewmodel.SecureItemMode
import alrovan.viewmodel.AlroVanShareViewModel
import com.telravio.mdm.samsung.R
import com.google.gson.Gson

/**
 * SecureItemShareActivity is used to retrieve the shared with information for an item on a details screen
 */
class SecureItemShareActivity: AppLockBaseActivity(), ShareViewModel {
	
	private val TAG = "SecureItemShareActivity"
	
	private lateinit var viewModel: AlroVanShareViewModel
	private lateinit var binding: ShareBaseBinding
	/**
	 * Distinct request codes let onActivityResult tell the two time pickers and the user search
	 * apart.
	 */
	private val START_TIME_REQUEST = 101
	private val END_TIME_REQUEST = 102
	private val SEARCH_USERS_REQUEST = 103
	private var fromList = false;
	private var itemKey: String? = null
	
	companion object {
		fun start(activity: Activity, itemKey: String?, item: SharedPermissionsItem?,requestCode: Int, isFromList: Boolean=false, launcher: ActivityResultLauncher<Intent>? = null) {
			val starter = Intent(activity, SecureItemShareActivity::class.java)
			starter.putExtra("itemKey", itemKey)
			if (item != null) {
				val shareItem = SharePermissionMapper.toUserSearchResult(item)
				starter.putExtra("SHAREITEMINFO", shareItem)
				// The mode is written only when an item is passed. Without it applyPermissionType
				// leaves the radio group at its layout default.
				val action: SecureItemMode = if (item.viewPassword) SecureItemMode.view else SecureItemMode.edit
				starter.putExtra("PERMISSIONTYPE", action)
			}
			val startTime = item?.startTime
			if (startTime != null) {
				// Times are stored as milliseconds so they match the values the date picker
				// returns.
				val mappedTime = SharePermissionMapper.parseDateMillis(startTime)
				starter.putExtra("STARTDATE", mappedTime)
			}
			val endTime = item?.endTime
			if (endTime != null) {
				val mappedTime = SharePermissionMapper.parseDateMillis(endTime)
				starter.putExtra("ENDDATE", mappedTime)
			}
			starter.putExtra("ISFROMLIST", isFromList)
			// When a launcher is given, requestCode is ignored and the result goes to the
			// launcher's callback.
			if (launcher != null) {
				launcher.launch(starter)
			} else {
				activity.startActivityForResult(starter, requestCode)
			}
		}
	}
	
	private fun initBinding() {
		viewModel = ViewModelProvider(this).get(AlroVanShareViewModel::class.java)
		binding = DataBindingUtil.setContentView(this, R.layout.activity_secure_item_share)
		binding.setDetailModel(viewModel)
		binding.setViewModel(this)
		binding.executePendingBindings()
		binding.toolbar.title = getString(R.string.share_item_title)
		// setup end icons
		binding.valueLayout.setEndIconOnClickListener { v -> clearStartTime(this, v) }
		binding.nameLayout.setEndIconOnClickListener { v -> clearEndTime(this, v) }
		LogUtil.debug(TAG, "Binding UI info completed")
	}
	
	/**
	 * Clear out the start time data
	 */
	private fun clearStartTime(activity: SecureItemShareActivity, view: View) {
		// 0L marks the start time as unset, the same value readIntentExtras uses when no start
		// date was passed.
		activity.viewModel.setStartTime(0L)
		binding.valueInput.setText("")
	}
	
	/**
	 * Clear out the end time data
	 */
	private fun clearEndTime(activity: SecureItemShareActivity, view: View) {
		activity.viewModel.setEndTime(0L)
		binding.nameInput.setText("")
	}
	
	private fun applyPermissionType() {
		if (intent.getSerializableExtra("PERMISSIONTYPE") == SecureItemMode.edit) {
			binding.optionYes.isChecked = true
		}
	}
	
	/**
	 * Add the user selections to the UI
	 */
	private fun setSharedUsers(users: ArrayList<CredentialItem> ) {
		viewModel.addSelectedUsers(users)
	}
	
	/**
	 * Display an alert dialog with the specified message
	 */
	private fun showMessage(view: View?, message: String, buttonTitle: String) {
		DialogUtils.showMessageDialog(this@SecureItemShareActivity, "", message, DialogInterface.OnClickListener { dialog, which ->  },
			buttonTitle)
	}
	
	/**
	 * Validate the time is valid and if so then update the end time. If not display validation error
	 */
	private fun validateEndTime(time: Long) {
		LogUtil.debug(TAG, "Validate end time")
		// The start time LiveData must already hold a value; a null there makes !! throw before
		// any validation runs.
		val start = viewModel.startTime.value!!
		if (viewModel.validateTimes(start, time)) {
			viewModel.setEndTime(time)
		} else {
			//Time is not valid display validation
			val message = getString(R.string.secureitem_share_time_validation)
			val ok = getString(R.string.alert_ok)
			showMessage(null, message, ok)
		}
	}
	
	private fun hasSelectedUsers(): Boolean {
		return !viewModel.selectedUsers.isEmpty()
	}
	
	/**
	 * Validate the time is valid and if so then update the start time. If not display validation error
	 */
	private fun validateStartTime(time: Long) {
		LogUtil.debug(TAG, "Validate start time")
		// The end time LiveData must already hold a value; a null there makes !! throw before any
		// validation runs.
		val end = viewModel.endTime.value!!
		//Compare start time to end time for validity
		if (viewModel.validateTimes(time, end)) {
			viewModel.setStartTime(time)
		} else {
			//Time not valid so show a validation message
			val message = getString(R.string.secureitem_share_time_validation)
			val ok = getString(R.string.alert_ok)
			showMessage(null, message, ok)
		}
	}
	
	/**
	 * Respond to focus changes on particular inputs
	 */
	private fun handleFocusChange(view: View?, hasFocus: Boolean) {
		if (hasFocus) {
			when(view?.id) {
				R.id.et_sharestarttime -> {
					setStartTime(view!!)
				}
				R.id.et_shareendtime -> {
					// setStartTime picks the start or end picker from the view id, so both time
					// fields are routed through it.
					setStartTime(view!!)
				}
				R.id.et_shareusers -> {
					searchUsers(view!!)
				}
			}
		}
	}
	
	/**
	 * Read intent extras to show the shared item info in the UI
	 */
	private fun readIntentExtras() {
		val info = intent.getParcelableExtra<CredentialItem>("SHAREITEMINFO")
		if (info != null) {
			//Intent has a item so display as shared with item
			viewModel.addSelectedUsers(arrayListOf(info))
			// The shared-with field is locked when an existing share is opened, so only its times
			// and permission can change.
			binding.noteInput.isEnabled = false
			// A missing time extra becomes 0L, which this screen uses to mean "no time set".
			viewModel.setStartTime(intent.getLongExtra("STARTDATE", 0L))
			viewModel.setEndTime(intent.getLongExtra("ENDDATE", 0L))
		}
		fromList = intent.getBooleanExtra("ISFROMLIST", fromList)
		itemKey = intent.getStringExtra("itemKey")
	}
	
	private fun submitShare() {
		LogUtil.debug(TAG, "Prepare result data")
		val selectedUsers = hasSelectedUsers()
		if (!selectedUsers) {
			//Users cannot be empty when saving
			LogUtil.debug(TAG, "Selected users are empty")
			val userMessage = getString(R.string.shared_with_required)
			val ok = getString(R.string.alert_ok)
			showMessage(null, userMessage, ok)
			return
		} else {
			LogUtil.debug(TAG, "Selected users are not empty")
			// The permission is the checked button's position among optionGroup's children, so
			// reordering the buttons changes the value sent.
			val permissionType = binding.optionGroup.indexOfChild(binding.optionGroup.findViewById(binding.optionGroup.checkedRadioButtonId))
			viewModel.prepareResultData(permissionType).observe(this) { valid ->
				LogUtil.debug(TAG, "Prepared data checking is from list $fromList")
				
				if (valid) {
					// Outside the list, nothing is sent to the server. The caller gets the
					// prepared users as a JSON string and does the save itself.
					if (!fromList) {
						//Perform normal save action and return the selected uses to the caller
						val action = Intent()
						val gson = Gson()
						val userList = gson.toJson(viewModel.preparedUsersList)
						action.putExtra("SHARINGUSERS", userList)
						setResult(Activity.RESULT_OK, action)
						finish()
					} else {
						// With an empty item key nothing is sent and the screen stays open. A
						// false result dismisses the progress dialog but also leaves the screen
						// open for another try.
						if (fromList && !itemKey.isNullOrEmpty()) {
							//When opened from the list with an item key, submit the changes to the server
							val status = getString(R.string.loading)
							ProgressDialogHelper.showProgressDialog(status, supportFragmentManager)
							viewModel.createShareInfo(itemKey!!, viewModel.preparedUsersList).observe(this) { result ->
								//Dismiss the progress dialog and return the item key to the caller
								ProgressDialogHelper.dismissProgressDialog(this)
								if (result) {
									ToastUtil.showLongToast(this, R.string.secitem_share_successful)
									val data = Intent()
									data.putExtra("itemKey", itemKey!!)
									setResult(Activity.RESULT_OK, data)
									finish()
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Observe any changes to the shared users and display them in the UI
	 */
	private fun observeSharedWith() {
		viewModel.shareUsernames.observe(this) { showSharedWith(it) }
	}
	
	/**
	 * Show selected user input in the UI.
	 */
	private fun showSharedWith(names: String?) {
		binding.noteInput.setText(names)
	}
	
	/**
	 * Handle focus changes of various views in the UI
	 */
	override fun onFocusChange(view: View, hasFocus: Boolean) {
		handleFocusChange(view, hasFocus)
	}
	
	/**
	 * Initialize the toolbar
	 */
	override fun initToolbar(statusBarColor : Int) : Boolean {
		setSupportActionBar(binding.toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		return true
	}
	
	/**
	 * Handle activity results for timepicker and perform validation based on valid times
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		LogUtil.debug(TAG, "Activity result for request $requestCode result code $resultCode")
		if (resultCode == Activity.RESULT_OK) {
			// Get result data
			if (requestCode == START_TIME_REQUEST) {
				// A missing result Intent gives 0L, the same "no time" value the clear icons set,
				// and it is still passed through validation.
				val time = data?.getLongExtra(DatePickerActivity.getResultTimeKey(), 0L) ?: 0L
				LogUtil.debug(TAG, "Start time recieved $time")
				validateStartTime(time)
			} else if (requestCode == END_TIME_REQUEST) {
				val time = data?.getLongExtra(DatePickerActivity.getResultTimeKey(), 0L) ?: 0L
				LogUtil.debug(TAG, "End time recieved $time")
				validateEndTime(time)
			} else if (requestCode == SEARCH_USERS_REQUEST) {
				val users = data?.getParcelableArrayListExtra<CredentialItem>("SEARCHUSERRESULTS")
				LogUtil.debug(TAG, "Selected users for share ${users?.size ?: 0}")
				if(users != null) {
					setSharedUsers(users)
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}
	
	/**
	 * Initialize the screen information required for share management
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// initBinding has to run first, because readIntentExtras and observeSharedWith use the
		// view model and binding it creates.
		initBinding()
		setupToolbar()
		readIntentExtras()
		observeSharedWith()
		setContentView(binding.root)
		// This runs after the binding is in place, since it checks a radio button inside it.
		applyPermissionType()
	}
	
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.save_secureitem_customfield, menu)
		val item = menu?.findItem(R.id.save_secure_item)
		// The save item is hidden, and saving is done through apply_secureitem_action instead.
		item?.isVisible = false
		return super.onCreateOptionsMenu(menu)
	}
	
	/**
	 * Save share info when the save button is tapped
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		LogUtil.debug(TAG, "Save share info tapped")
		if (item.itemId == R.id.apply_secureitem_action) {
			submitShare()
		} else if (item.itemId == android.R.id.home) {
			LogUtil.debug(TAG, "Backpressed")
			// Canceled tells the caller that nothing was shared.
			setResult(Activity.RESULT_CANCELED)
			finish()
		}
		return super.onOptionsItemSelected(item)
	}
	
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		val item = menu?.findItem(R.id.apply_secureitem_action)
		item?.let { it.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM) }
		return super.onPrepareOptionsMenu(menu)
	}
	
	/**
	 * Start search users activity when tapping on the search users field
	 */
	fun searchUsers(view: View) {
		LogUtil.debug(TAG, "Search users tapped")
		SearchUsersActivity.startForResult(this, SEARCH_USERS_REQUEST)
	}
	
	/**
	 * Start the timepicker to select the time for start or end times. Result is handled by
	 * onActivityResult
	 */
	fun setStartTime(view: View) {
		LogUtil.debug(TAG, "Set time tapped")
		if (view.id == R.id.et_sharestarttime) {
			//Set start time selected
			LogUtil.debug(TAG, "Start time tapped")
			DatePickerActivity.startForResult(this, START_TIME_REQUEST, getString(R.string.starttime_title))
		} else if (view.id == R.id.et_shareendtime) {
			//Set end time selected.
			LogUtil.debug(TAG, "End time tapped")
			DatePickerActivity.startForResult(this,END_TIME_REQUEST, getString(R.string.endtime_title))
		}
	}
}
