/*
 * Shows a calendar and a time picker and returns the chosen moment to the caller as epoch
 * milliseconds. A caller starts it through startForResult with a toolbar title. The date listener
 * keeps the shared calendar field in step with the chosen day. Tapping the save item reads hour
 * and minute from the time view, merges them into that calendar and finishes with RESULT_OK and
 * the millis under the result-time key, while the up button finishes with RESULT_CANCELED and no
 * data.
 */
package com.telravio.directcontrol.alrovan.activity

import activity.behavior.AppLockBaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.databinding.DataBindingUtil
import app.databinding.CalendarTimeBinding
import app.log.LogUtil
import com.telravio.mdm.samsung.R
import java.util.Calendar

class DatePickerActivity : AppLockBaseActivity() {
	companion object {
		private val requestTitleKey = "REQUESTTITLE"
		private val resultTimeKey = "RESULTTIME"
		fun getRequestTitleKey(): String {
			return requestTitleKey
		}
		fun getResultTimeKey(): String {
			return resultTimeKey
		}
		/**
		 * The caller receives the result in its onActivityResult under requestCode; the title
		 * travels as an extra that initBinding reads.
		 */
		fun startForResult(context: Activity, requestCode: Int, requestTitle: String) {
			val intent = Intent(context, DatePickerActivity::class.java)
			intent.putExtra(getRequestTitleKey(), requestTitle)
			context.startActivityForResult(intent, requestCode)
		}
	}
	private val tag = "DatePickerActivity"
	private lateinit var binding: CalendarTimeBinding
	/**
	 * Starts at the current date and time, so if the user never touches the calendar the saved
	 * date is today; only the time fields are replaced on save.
	 */
	val calendar: Calendar = Calendar.getInstance()

	private fun initBinding() {
		binding = DataBindingUtil.setContentView(this, R.layout.activity_date_picker)
		binding.executePendingBindings()
		// Default title, kept when the launching intent carries no title extra.
		binding.toolBar.title = getString(R.string.starttime_title)
		intent.getStringExtra(getRequestTitleKey())?.let{
			binding.toolBar.title = it
		}
		LogUtil.debug(tag, "Binding UI info completed")
	}

	override fun onCreate(savedInstanceState: Bundle?){
		super.onCreate(savedInstanceState)
		initBinding()
		setupToolbar()
		setContentView(binding.root)
		setupDateListener()
	}
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.save_secureitem_customfield, menu)
		// The menu resource also has an apply action, so it is hidden here and the save action is
		// relabelled.
		menu?.findItem(R.id.apply_secureitem_action)?.isVisible = false
		menu?.findItem(R.id.save_secure_item)?.setTitle(R.string.set)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		LogUtil.debug(tag, "Save secure item tapped")
		if (item.itemId == R.id.save_secure_item) {
			saveSelectedTime()
		} else if (item.itemId == android.R.id.home) {
			LogUtil.debug(tag, "Backpressed")
			setResult(Activity.RESULT_CANCELED)
			finish()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		menu?.findItem(R.id.save_secure_item)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		return super.onPrepareOptionsMenu(menu)
	}

	override fun initToolbar(title :Int) :Boolean {
		setSupportActionBar(binding.toolBar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		return true
	}

	private fun setupDateListener() {
		binding.calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
			calendar.set(Calendar.YEAR, year)
			calendar.set(Calendar.MONTH, month)
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
		}
	}

	private fun saveSelectedTime(){
		calendar.set(Calendar.HOUR_OF_DAY, binding.timeView.currentHour)
		calendar.set(Calendar.MINUTE, binding.timeView.currentMinute)
		// Seconds and milliseconds are zeroed so the result is a whole minute: picking 14:30
		// yields exactly 14:30:00.000, not the seconds left over from when the activity opened.
		calendar.set(Calendar.SECOND, 0)
		calendar.set(Calendar.MILLISECOND, 0)
		returnTime(calendar.timeInMillis)
	}

	private fun returnTime(time: Long) {
		val resultIntent = Intent()
		resultIntent.putExtra(getResultTimeKey(), time)
		setResult(Activity.RESULT_OK, resultIntent)
		finish()
	}
}
