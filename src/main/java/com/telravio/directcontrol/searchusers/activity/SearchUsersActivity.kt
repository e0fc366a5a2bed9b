/*
 * Lets the user search user directories and pick several users, returning them to the caller as a
 * parcelable list. onCreate binds the layout to SearchUsersViewModel and starts loading
 * directories behind a progress dialog. It also wires the search box so each text change is length
 * checked, sanitized and passed to the view model's debounced search. Selecting a row toggles the
 * item's selected LiveData and the view model's selected list together, and the action button
 * returns that list with RESULT_OK. Errors posted by the view model show as dialogs, and a
 * directory-loading failure cancels the screen.
 */
package com.telravio.directcontrol.searchusers.activity

import activity.behavior.AppLockBaseActivity
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.databinding.SearchUsersBaseBinding
import app.di.ErrorInfo
import app.log.LogUtil
import app.util.DialogUtils
import app.util.ProgressDialogHelper
import app.util.SecureItemError
import com.telravio.mdm.samsung.R
import app.presenter.CredentialPresenter
import searchusers.adapter.UserListAdapter
import app.credential.CredentialItem
import searchusers.viewmodel.SearchUsersViewModel

class SearchUsersActivity: AppLockBaseActivity(), CredentialPresenter {
	companion object {
		fun startForResult(activity: Activity, requestCode: Int) {
			val intent = Intent(activity, SearchUsersActivity::class.java)
			activity.startActivityForResult(intent, requestCode)
		}
	}

	private val tag = "SearchUsersActivity"
	private lateinit var binding: SearchUsersBaseBinding
	/**
	 * Set in initBinding, which onCreate runs first; the later !! uses depend on that order.
	 */
	private var viewModel: SearchUsersViewModel? = null
	private lateinit var adapter: UserListAdapter
	/**
	 * 65535 characters; queries of this length or longer are refused by isQueryValid.
	 */
	private val searchUserCharLimit = 0xFFFF

	override fun onCreate(savedInstanceState: Bundle?) {
		LogUtil.debug(tag, "On create")
		super.onCreate(savedInstanceState)
		initBinding()
		setContentView(binding.root)
		observeErrors()
		loadUserDirectories()
		setupSearchListeners()
		setupTouchListener()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		LogUtil.debug(tag, "Option items selected")
		if (item.itemId == android.R.id.home) {
			LogUtil.debug(tag, "Back pressed")
			cancelAndFinish()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun initToolbar(title: Int): Boolean {
		LogUtil.debug(tag, "Init toolbar")
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		return true
	}

	override fun onUserSelected(item: CredentialItem) {
		LogUtil.debug(tag, "User selected")
		// selected must already hold a value, or !! throws. The view model list is updated from
		// the old state before the flag is flipped, so true means remove and false means add.
		if (!item.selected.value!!) {
			viewModel?.addSelectedUser(item)
		} else {
			viewModel?.removeSelectedUser(item)
		}
		hideKeyboard()
		item.selected.value = !item.selected.value!!
	}

	fun closeAction(@Suppress("UNUSED_PARAMETER") view: View) {
		cancelAndFinish()
	}

	private fun initBinding() {
		binding = DataBindingUtil.setContentView(this, R.layout.activity_search_users)
		// Scoped to this activity, so the same view model instance survives configuration changes.
		viewModel = ViewModelProvider(this).get(SearchUsersViewModel::class.java)
		adapter = UserListAdapter( this, this, this)
		binding.searchModel = viewModel
		binding.presenter = this
		binding.adapter = adapter
		// Needed so LiveData bound in the layout updates the views
		binding.lifecycleOwner = this
		binding.executePendingBindings()
		LogUtil.debug(tag, "Binding UI info completed")
	}

	private fun cancelAndFinish() {
		setResult(Activity.RESULT_CANCELED)
		finish()
	}
	private fun setupTouchListener() {
		// Returns false so the touch is not consumed and the list still scrolls after the keyboard
		// is hidden.
		binding.userList.setOnTouchListener { _, _ ->
			hideKeyboard()
			false
		}
	}

	private fun returnSearchResults() {
		val resultIntent = Intent()
		// Key under which the caller reads the chosen users.
		resultIntent.putParcelableArrayListExtra("SEARCHUSERRESULTS", viewModel!!.selectedUsers)
		setResult(Activity.RESULT_OK, resultIntent)
		finish()
	}

	private fun observeErrors() {
		// Errors from here pass no view to focus, so OK only closes the dialog unless the error is
		// GetUserDirectories.
		viewModel!!.errors.observe(this) { error: ErrorInfo ->
			LogUtil.debug(tag, "Recieved error message ${error.message}")
			showAlertDialog(null, error.message, getString(R.string.alert_ok), error.error)
		}
	}

	private fun loadUserDirectories() {
		LogUtil.debug(tag, "Getting user directories")
		val userDirectories = viewModel?.getListOfUserDirectories()
		ProgressDialogHelper.showProgressDialog(getString(R.string.loading), supportFragmentManager)
		// The LiveData carries a loading flag; the dialog is dismissed only when it becomes false,
		// so null or true leave it showing.
		userDirectories?.observe(this) { isLoading: Boolean? ->
			LogUtil.debug(tag, "Got user directories response $isLoading")
			if (isLoading == false) {
				ProgressDialogHelper.dismissProgressDialog(this)
			}
		}
	}

	private fun hideKeyboard() {
		val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		inputManager.hideSoftInputFromWindow(binding.root.windowToken, 0)
	}

	private fun performSearch(query: String) {
		LogUtil.debug(tag, "Search for user $query")
		if (isQueryValid(query)) {
			LogUtil.debug(tag, "Searching with validated characters $query")
			val sanitizedQuery = viewModel!!.sanitizeQuery(query)
			viewModel!!.searchDebounced(sanitizedQuery)
		}
	}
	
	private fun isQueryValid(query: String): Boolean {
		// For example, a 65535-character query clears the box and raises the alert, while 65534
		// characters go through to the search.
		if (query.length >= searchUserCharLimit) {
			binding.searchUsers.setQuery("", false)
			showAlertDialog(binding.searchUsers,
				String.format(getString(R.string.search_user_max_char_limit,
					searchUserCharLimit)), getString(R.string.alert_ok))
			return false
		}
		return true
	}

	private fun setupSearchListeners() {
		binding.searchUsers.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextChange(newText: String): Boolean {
				performSearch(newText)
				// Returning false here and on submit leaves the SearchView's default handling in
				// place; submit starts no search of its own because every text change already
				// searches.
				return false
			}

			override fun onQueryTextSubmit(query: String): Boolean {
				return false
			}
		})
		binding.actionButton.setOnClickListener {
			// A tap with nothing selected does nothing and the screen stays open.
			if ((viewModel?.selectedUsers?.size ?: 0) > 0) {
				returnSearchResults()
			}
		}
	}

	/**
	 * The dialog's OK button either cancels the whole screen, for a directory-loading failure, or
	 * moves focus back to requestFocusOn, which is the search box after a length error.
	 */
	private fun showAlertDialog(requestFocusOn: View?, msg: String, positiveButtonTitle: String, error: SecureItemError? = null) {
		DialogUtils.showMessageDialog(this,"", msg, DialogInterface.OnClickListener { _, _ ->
			if (error == SecureItemError.GetUserDirectories) { // Finish activity if failed to load user directories
				setResult(Activity.RESULT_CANCELED)
				finish()
			} else {
				requestFocusOn?.requestFocus()
			}
		}, positiveButtonTitle)
	}
}
