/*
 * Shows the device's notification list and turns list taps, menu commands and local broadcasts
 * into repository calls and dialogs. The fragment takes its items from a shared
 * NotificationController, sorts them and hands them to a NotificationAdapter, whose action
 * callbacks come back into this class. Repository writes run as small Task objects that launch
 * coroutines on the view lifecycle scope, do their work on the IO dispatcher, then update the
 * adapter and dialogs on the main thread. While resumed, a LocalBroadcastManager receiver and a
 * preference listener keep the list and menu in step with changes made elsewhere. One progress
 * dialog and one alert dialog are reused by every action.
 */
package app.authentication

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.NotificationAdapter
import app.listener.ItemEventListener
import app.log.LogUtil
import app.notification.NotificationController
import app.prefs.PrefUtils
import app.util.AppLockUtils
import app.util.Task
import app.workflow.WorkflowAction
import app.workflow.WorkflowApproveRequest
import app.workflow.WorkflowRejectRequest
import com.telravio.directcontrol.BaseJobService
import com.telravio.directcontrol.IdentitySettings
import com.telravio.directcontrol.activity.view.IdentityRecyclerView
import com.telravio.directcontrol.command.ClientCommandService
import com.telravio.mdm.samsung.R
import identity.sdk.ServiceIdRegistry
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notification.AlertPayload
import notification.DeviceNotificationPayload
import notification.GenericNotification
import notification.NotificationItem.ConfirmationDialogType
import notification.MfaNotification
import notification.BaseNotification as NotificationItem
import notification.BaseNotification.DisplayState
import notification.BaseNotification.ReadState
import org.apache.commons.lang3.StringUtils

/**
 * Acts as the adapter's action listener, a preference listener and the result listener for the
 * workflow grant and reason child dialogs, so all user and system events for the list land in this
 * one class.
 */
class NotificationFragment : DialogFragment(), NotificationAdapter.ActionListener,
    SharedPreferences.OnSharedPreferenceChangeListener, WorkflowGrantFragment.WorkflowGrantListener,
    WorkflowReasonFragment.WorkflowReasonListener {
    /**
     * Set only when the layout has a toolbar; in the options-menu path it stays null, so
     * updateMenuState(menu) calls made with it do nothing and the menu is refreshed through
     * onPrepareOptionsMenu instead.
     */
    private var menu: Menu? = null
    /**
     * Created in onCreateView and dereferenced with !! everywhere else, so adapter-touching
     * methods must only run after the view exists.
     */
    var adapter: NotificationAdapter? = null
        private set
    val notificationRepository: NotificationController = NotificationController.getInstance()
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    var recyclerView: IdentityRecyclerView? = null
        private set
    private var detailedTextView: TextView? = null

    /**
     * Holds the most recent alert so it can be dismissed before a new one is built and when the
     * fragment is destroyed.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * A single indeterminate, non-cancelable dialog shared by every action: a later
     * showProgressMessage only replaces its text, and any dismissProgressDialog hides it for all
     * actions still running.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Read from the arguments; when true, the first removal broadcast finishes the host activity.
     */
    private var mfaNavigation = false

    @TargetApi(18)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The adapter, recycler view and progress dialog are built before the listeners below,
        // because the focus and refresh callbacks use them.
        val view = inflater.inflate(R.layout.notification_fragment, container, false)

        adapter = NotificationAdapter(getContext(), this)
        // ItemEventListener.Single is passed as the adapter's item listener.
        adapter!!.setItemListener(ItemEventListener.Single)
        recyclerView = view.findViewById<IdentityRecyclerView>(R.id.notification_recycler_view)
        // The empty view is the view IdentityRecyclerView swaps in; updateVisibility is called
        // after each insert or removal so it tracks the item count.
        recyclerView!!.setEmptyView(view.findViewById(R.id.notification_empty_view))
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.setLayoutManager(LinearLayoutManager(getContext()))
        progressDialog = ProgressDialog(getContext())
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setCancelable(false)
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        detailedTextView = view.findViewById<TextView>(R.id.textNotificationDetailed)
        val toolbar: Toolbar? = view.findViewById<Toolbar?>(R.id.notification_toolbar)

        // use the layout's toolbar menu when present, else the options menu
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.notification_menu)
            // Toolbar clicks go through onOptionsItemSelected, so both menu paths share one
            // dispatch.
            toolbar.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item: MenuItem? ->
                this.onOptionsItemSelected(item!!)
            })
            menu = toolbar.getMenu()
        } else {
            // Without a toolbar the options menu is used, and the menu field is never set.
            setHasOptionsMenu(true)
        }

        (view.getViewTreeObserver()).addOnWindowFocusChangeListener((object : ViewTreeObserver.OnWindowFocusChangeListener {
            // Arguments are handled on the first window focus rather than at view creation, so the
            // list is loaded and the window is ready before scrolling or opening dialogs.
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (hasFocus) {
                    // remove listener
                    (view.getViewTreeObserver()).removeOnWindowFocusChangeListener(this)

                    val args: Bundle? = getArguments()
                    if (args != null && !args.isEmpty()) {
                        handleArguments(args)
                        // Clearing the bundle stops the same action from being replayed if the
                        // focus listener is added again for a new view.
                        args.clear()
                    }
                }
            }
        }))
        // Pull-to-refresh uses the same path as the refresh menu item.
        swipeRefreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { refreshNotifications() })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * A null key, which Android passes when preferences are cleared, fails the ignore-case match
     * and changes nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Refresh admin location alerts when the location tracking setting changes
        if (StringUtils.equalsIgnoreCase(key, PREF_ADMIN_LOC_TRACKING_ENABLED)) {
            // Only AlertPayload items are redrawn, since they are the ones whose text depends on
            // the tracking preference.
            for (item in notificationRepository.getNotificationList()) {
                if (item is AlertPayload) {
                    adapter!!.updateNotification(item)
                }
            }
        }
    }

    /**
     * Reads MFA_NAVIGATION_KEY, NOTIFICATION_KEY and EXTRA_ACTION from the bundle; a missing item
     * makes the action value irrelevant.
     */
    fun handleArguments(bundle: Bundle?) {
        if (bundle != null) {
            // getBoolean defaults to false, so a bundle without the key turns navigation mode off.
            mfaNavigation = bundle.getBoolean(MFA_NAVIGATION_KEY)
            val item = bundle.getParcelable<NotificationItem>(NOTIFICATION_KEY)
            if (item != null) {
                scrollToNotification(item)
                // getInt returns 0 when EXTRA_ACTION is absent; 0 matches neither POSITIVE_ACTION
                // (1) nor NEGATIVE_ACTION (2), so the call only scrolls to the item.
                val action: Int = bundle.getInt(EXTRA_ACTION)
                if (action == POSITIVE_ACTION) {
                    // Position 0 is passed because the click handlers decide only on the item's
                    // type; e.g. action 2 with an MfaNotification shows the denying message and
                    // starts a deny.
                    onPositiveClick(item, 0)
                } else if (action == NEGATIVE_ACTION) {
                    onNegativeClick(item, 0)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notification_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @SuppressLint("RtlHardcoded")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Used only when the fragment is shown as a dialog; then it sits at the top right without
        // dimming the activity behind it.
        val dialog: Dialog = super<DialogFragment>.onCreateDialog(savedInstanceState)
        val window: Window? = dialog.getWindow()
        if (window != null) {
            window.setGravity(Gravity.TOP or Gravity.RIGHT)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // A window feature has to be requested before the dialog's content is set, which is
            // why it is done while the dialog is being created.
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    /**
     * Every known id is handled and reported as consumed with true; an unknown id is logged and
     * passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.menu_delete_all -> showClearAllDialog()
            R.id.menu_refresh -> refreshNotifications()
            R.id.menu_all_show_less -> setAllExpanded(false)
            R.id.menu_all_show_more -> setAllExpanded(true)
            R.id.menu_all_as_read -> setAllRead(true)
            R.id.menu_all_as_unread -> setAllRead(false)
            else -> {
                LogUtil.warn(
                    TAG,
                    "Unknown genericNotification id : " + item.getItemId()
                )
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Pairs with the registration in onResume, so broadcasts and preference changes only reach the
     * fragment while it is resumed.
     */
    override fun onPause() {
        super.onPause()

        // unregister receiver
        setReceiverRegistered(false)
    }

    /**
     * Runs each time the options menu is about to show, keeping enabled states current in the path
     * where the menu field is null.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        updateMenuState(menu)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // Reloading here picks up any changes that arrived while the receiver was unregistered.
        loadNotifications()
        updateMenuState(menu)

        // register receiver
        setReceiverRegistered(true)

        // Dismiss mfa approve message if no pending mfa
        if (!notificationRepository.hasPendingMfa()) {
            // If an MFA request is still pending, the approving or denying message stays visible
            // across pause and resume.
            dismissProgressDialog()
        }
    }

    override fun onDestroy() {
        // Both dialogs are dismissed so neither outlives the fragment.
        super.onDestroy()
        dismissAlertDialog()
        dismissProgressDialog()
    }

    override fun onGrantConfirmed(request: WorkflowApproveRequest) {
        // Called by WorkflowGrantFragment after the user confirms; the request is sent with the
        // approve progress text.
        SubmitWorkflowRequestTask(request, R.string.workflow_approve_in_progress).execute()
    }

    override fun onReasonSubmitted(request: WorkflowRejectRequest) {
        // Called by WorkflowReasonFragment after a reason is entered; the same task sends it with
        // the reject progress text.
        SubmitWorkflowRequestTask(request, R.string.workflow_reject_in_progress).execute()
    }

    private fun loadNotifications() {
        val updatedNotifications = notificationRepository.getNotificationList()
        // Sorts the returned list in place by the items' natural order before the adapter gets it.
        Collections.sort(updatedNotifications)
        adapter!!.setNotifications(updatedNotifications)
    }

    private fun showClearAllDialog() {
        // Any previous alert is closed first so only one is on screen.
        dismissAlertDialog()
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.notification_dialog_clear_all_title)
            .setMessage(R.string.notification_dialog_clear_all_message)
            .setPositiveButton(R.string.delete) { d, which -> removeAllAsync() }
            .setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
            .create()
        // Stored so onDestroy and later dialogs can dismiss it.
        alertDialog = dialog
        dialog.show()
    }

    /**
     * Shown in the child fragment manager so the reason fragment can report back to this fragment
     * as its WorkflowReasonListener.
     */
    private fun showWorkflowReasonDialog(item: GenericNotification, buttonIdentifier: String) {
        val dialog: DialogFragment =
            WorkflowReasonFragment.newInstance(item, buttonIdentifier)
        dialog.show(getChildFragmentManager(), WorkflowReasonFragment.FRAGMENT_TAG)
    }

    /**
     * Needs an attached context; the text comes from the resource id and replaces any message
     * already on the shared dialog.
     */
    private fun showProgressMessage(resId: Int) {
        val message = requireContext().getString(resId)
        progressDialog!!.setMessage(message)
        progressDialog!!.show()
    }

    /**
     * Opens the grant confirmation; the outcome arrives in onGrantConfirmed.
     */
    private fun showWorkflowGrantDialog(item: GenericNotification, buttonIdentifier: String) {
        val dialog: DialogFragment =
            WorkflowGrantFragment.newInstance(item, buttonIdentifier)
        dialog.show(getChildFragmentManager(), WorkflowGrantFragment.TAG)
    }

    /**
     * Recomputes the menu item states from the repository's counts; a null menu is ignored.
     */
    fun updateMenuState(menu: Menu?) {
        if (menu != null) {
            // The refresh item, swipe layout and detailed text are made visible or enabled each
            // time, whatever the counts.
            val refreshItem = menu.findItem(R.id.menu_refresh)
            refreshItem.setVisible(true)
            swipeRefreshLayout?.setEnabled(true)
            detailedTextView?.visibility = View.VISIBLE

            val totalCount = notificationRepository.getNotificationCount()
            val pendingCount = notificationRepository.getPendingCount()
            val unreadCount = notificationRepository.getUnreadCount()

            // Worked example: totalCount 5, unreadCount 0 disables show-less and enables
            // show-more, since 0 differs from 5; with unreadCount 5 both are enabled except
            // show-more, which is disabled.
            menu.findItem(R.id.menu_all_show_less).setEnabled(totalCount != 0 && unreadCount != 0)
            menu.findItem(R.id.menu_all_show_more).setEnabled(totalCount != 0 && unreadCount != totalCount)

            // The read pair is driven by pendingCount the same way: with totalCount 4 and
            // pendingCount 4, mark-all-read is enabled and mark-all-unread is disabled.
            menu.findItem(R.id.menu_all_as_read).setEnabled(totalCount != 0 && pendingCount != 0)
            menu.findItem(R.id.menu_all_as_unread).setEnabled(totalCount != 0 && pendingCount != totalCount)

            // Clearing is allowed whenever at least one notification exists.
            menu.findItem(R.id.menu_delete_all).setEnabled(totalCount != 0)
        }
    }

    /**
     * Persists the given items off the main thread; the items are already changed in memory by the
     * caller.
     */
    private fun updateItemsAsync(items: List<NotificationItem>) {
        UpdateTask(items).execute()
    }

    /**
     * A broadcast that names an item updates just that row; one without an item reloads and
     * re-sorts the whole list.
     */
    private fun updateNotification(intent: Intent) {
        val item: NotificationItem? = intent.getParcelableExtra<NotificationItem?>(NOTIFICATION_KEY)
        if (item != null) {
            adapter!!.updateNotification(item)
        } else {
            loadNotifications()
        }
        updateMenuState(menu)
    }

    /**
     * The item extra is passed to the adapter as is, even when null.
     */
    private fun removeNotification(intent: Intent) {
        val item: NotificationItem? = intent.getParcelableExtra<NotificationItem?>(NOTIFICATION_KEY)
        adapter!!.removeNotification(item)
        recyclerView!!.updateVisibility()

        // A removal is how a pending approval, denial or unenrollment ends, so the progress dialog
        // is closed here.
        dismissProgressDialog()
        updateMenuState(menu)
        // In MFA navigation mode the screen exists only for that request, so the activity is
        // finished once an item is removed.
        if (mfaNavigation) {
            activity?.finish()
        }
    }

    private fun addNotification(intent: Intent) {
        val item: NotificationItem? = intent.getParcelableExtra<NotificationItem>(NOTIFICATION_KEY)
        if (item != null) {
            // New items go to the top without re-sorting; the sorted order is restored on the next
            // full load.
            adapter!!.insertNotification(0, item)
            recyclerView!!.updateVisibility()
            updateMenuState(menu)
        }
    }

    /**
     * The progress dialog is always dismissed, but the failure dialog is shown only for
     * DeviceNotificationPayload items.
     */
    private fun showUnenrollmentFailed(intent: Intent) {
        dismissProgressDialog()
        val item: NotificationItem? = intent.getParcelableExtra<NotificationItem>(NOTIFICATION_KEY)
        if (item is DeviceNotificationPayload) {
            dismissAlertDialog()
            val dialog: AlertDialog = AlertDialog.Builder(requireContext()
            )
                .setTitle(R.string.notification_unenrollment_failed)
                .setMessage(
                    getString(
                        R.string.notification_unenrollment_failed_message,
                        item.getDeviceName()
                    )
                )
                .setPositiveButton(R.string.retry) { dialogInterface: DialogInterface, i: Int ->
                    showProgressMessage(R.string.notification_announcement_unenrolling)
                    // Retry repeats the same call as the negative action on the card, with the
                    // same unenrolling message.
                    notificationRepository.handleEnrollmentAnnouncement(item)
                }
                .setNegativeButton(R.string.cancel) { dialog1, which -> dialog1.cancel() }
                .create()
            alertDialog = dialog
            dialog.show()
        }
    }

    /**
     * Handles the loaded broadcast: reload and re-sort the list, then update the menu.
     */
    private fun refreshAfterLoad() {
        loadNotifications()
        updateMenuState(menu)
    }

    private fun showMfaApprovingMessage(intent: Intent) {
        // Only MFA items show the approving message; other items in this broadcast are ignored.
        if (intent.getParcelableExtra<NotificationItem?>(NOTIFICATION_KEY) is MfaNotification) {
            showProgressMessage(R.string.notification_mfa_approving)
        }
    }

    /**
     * Safe to call when no dialog exists or it is already gone; the field keeps its reference
     * afterwards.
     */
    private fun dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Every item from the repository gets the same state: NEW when marking unread, READ otherwise.
     */
    private fun setAllRead(isRead: Boolean) {
        val notifications = notificationRepository.getNotificationList()

        for (item in notifications) {
            item.setReadState(if (isRead) ReadState.READ else ReadState.NEW)
        }
        // The changes are made before the background write is queued, so the write sees the new
        // states.
        updateItemsAsync(notifications)
    }

    /**
     * Sets every item to EXPANDED or COLLAPSE and persists the whole list the same way as
     * setAllRead.
     */
    private fun setAllExpanded(isExpanded: Boolean) {
        val notifications = notificationRepository.getNotificationList()

        for (item in notifications) {
            item.setDisplayState(if (isExpanded) DisplayState.EXPANDED else DisplayState.COLLAPSE)
        }
        updateItemsAsync(notifications)
    }

    private fun refreshNotifications() {
        swipeRefreshLayout?.setRefreshing(true)
        val context = requireContext()
        // The job id is looked up by the service's simple class name; the !! throws if the
        // registry has no entry for it.
        val jobId = ServiceIdRegistry.serviceIds[ClientCommandService::class.java.simpleName]!!
        // Queues ClientCommandService work through BaseJobService with that id.
        BaseJobService.enqueueWork(
            context,
            ClientCommandService::class.java,
            jobId,
            Intent(getContext(), ClientCommandService::class.java)
        )
        swipeRefreshLayout?.setRefreshing(false)
    }

    private fun setReceiverRegistered(register: Boolean) {
        // Uses the activity's context, so it must run while the fragment is attached, as it does
        // from onResume and onPause.
        val broadcaster: LocalBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
        if (register) {
            // The filter lists the six actions the receiver below handles.
            val filter = IntentFilter(ACTION_NOTIFICATION_LOADED)
            filter.addAction(ACTION_NOTIFICATION_ADDED)
            filter.addAction(ACTION_NOTIFICATION_REMOVED)
            filter.addAction(ACTION_NOTIFICATION_FAILED)
            filter.addAction(ACTION_LOADING_DIALOG)
            filter.addAction(ACTION_NOTIFICATION_UPDATED)
            broadcaster.registerReceiver(notificationReceiver, filter)

            // The preference listener follows the receiver's lifetime, so
            // onSharedPreferenceChanged only fires while resumed.
            PrefUtils.registerListener(this)
        } else {
            broadcaster.unregisterReceiver(notificationReceiver)

            PrefUtils.unregisterListener(this)
        }
    }

    /**
     * Dispatches each local broadcast to its handler; actions not listed are ignored.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getAction()) {
                ACTION_NOTIFICATION_LOADED ->
                    refreshAfterLoad()

                ACTION_NOTIFICATION_ADDED ->
                    addNotification(intent)

                ACTION_NOTIFICATION_REMOVED ->
                    removeNotification(intent)

                ACTION_NOTIFICATION_FAILED ->
                    showUnenrollmentFailed(intent)

                ACTION_LOADING_DIALOG ->
                    showMfaApprovingMessage(intent)

                ACTION_NOTIFICATION_UPDATED ->
                    updateNotification(intent)
            }
        }
    }

    /**
     * Positive action by type: device announcements are removed, MFA requests are approved, and
     * admin location alerts opt in and show a confirmation.
     */
    override fun onPositiveClick(item: NotificationItem, position: Int) {
        if (item is DeviceNotificationPayload) {
            removeNotificationAsync(item)
        } else if (item is MfaNotification) {
            // The two true flags are the approve and navigation arguments; the negative path
            // differs only in passing false for the first.
            notificationRepository.startMfa(activity, item, true, true)
        } else if (item is AlertPayload) {
            // The opt-in is stored before the dialog, so it stays in effect whichever dialog
            // button is chosen.
            AppLockUtils.setAdminLocationOptIn(true)
            showAdminLocationDialog(item, true)
        }
    }

    /**
     * Negative action by type: device announcements start unenrollment, MFA requests are denied,
     * and location alerts opt out; the first two show progress until a remove or failure broadcast
     * arrives.
     */
    override fun onNegativeClick(item: NotificationItem, position: Int) {
        if (item is DeviceNotificationPayload) {
            showProgressMessage(R.string.notification_announcement_unenrolling)
            notificationRepository.handleEnrollmentAnnouncement(item)
        } else if (item is MfaNotification) {
            showProgressMessage(R.string.notification_mfa_denying)
            notificationRepository.startMfa(activity, item, false, true)
        } else if (item is AlertPayload) {
            AppLockUtils.setAdminLocationOptIn(false)
            showAdminLocationDialog(item, false)
        }
    }

    /**
     * Closes any progress message, then shows a non-cancelable dialog whose title and text depend
     * on enable; both buttons remove the alert from the repository.
     */
    private fun showAdminLocationDialog(item: NotificationItem, enable: Boolean) {
        dismissProgressDialog()

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            .setTitle(if (enable) R.string.notification_admin_location_enabled_title else R.string.notification_admin_location_disabled_title)
        // setCancelable(false) means back or outside taps cannot close it, so one of the two
        // buttons is always pressed.
        val dialog: AlertDialog = builder
            .setMessage(if (enable) R.string.notification_admin_location_enabled else R.string.notification_admin_location_disabled)
            .setPositiveButton(android.R.string.ok) { d, which ->
                notificationRepository.removeNotification(item)
                d.dismiss()
            }
            .setNegativeButton(R.string.activityname_settings) { dialog1, which ->
                notificationRepository.removeNotification(item)
                // The settings button also opens IdentitySettings with an extra asking it to
                // scroll to the bottom.
                startActivity(
                    Intent(getContext(), IdentitySettings::class.java)
                        .putExtra("scrollToSettingsBottom", true)
                )
            }
            .setCancelable(false)
            .create()
        alertDialog = dialog
        dialog.show()
    }

    override fun onMoreLessToggle(item: NotificationItem, position: Int) {
        // Toggling the display state also marks the notification as read
        item.setReadState(ReadState.READ)

        // Flips the display state from the item's current expansion before persisting it.
        item.setDisplayState(if (item.isExpanded()) DisplayState.COLLAPSE else DisplayState.EXPANDED)
        // The item is already changed in memory; the task only writes it to the repository.
        ToggleShowMoreTask().process(item)
    }

    override fun onReadToggle(item: NotificationItem, position: Int) {
        // Flips between NEW and READ based on the current state, then persists.
        item.setReadState(if (item.isRead()) ReadState.NEW else ReadState.READ)
        ToggleReadTask().process(item)
    }

    /**
     * Per-item delete uses the same removal path as the positive action on device announcements.
     */
    override fun onDelete(item: NotificationItem, position: Int) {
        removeNotificationAsync(item)
    }

    /**
     * Run from the clear-all dialog's delete button.
     */
    private fun removeAllAsync() {
        RemoveAllTask().execute()
    }

    private fun removeNotificationAsync(item: NotificationItem) {
        RemoveItemTask(item).execute()
    }

    override fun onCardNumberClick(item: NotificationItem, position: Int, userSelectedNumber: String) {
        if (item is MfaNotification) {
            // Only MFA cards react to a number tap, passing the chosen number to the PIN dialog.
            notificationRepository.showPinMfaDialog(activity, item, userSelectedNumber, true)
        }
    }

    /**
     * The button's confirmation type decides whether a grant or reason dialog comes first. Any
     * other type submits the button's action directly. Their results come back through
     * onGrantConfirmed and onReasonSubmitted.
     */
    override fun onGenericButtonClick(genericNotification: GenericNotification, buttonIdentifier: String) {
        // Reads the confirmation type from the tapped button, found by its identifier.
        val dialogType = genericNotification
            .findItemByIdentifier(buttonIdentifier).getConfirmationDialogType()
        when (dialogType) {
            ConfirmationDialogType.WorkFlowJobDialogCheckoutLoginGrant -> showWorkflowGrantDialog(
                genericNotification,
                buttonIdentifier
            )

            ConfirmationDialogType.WorkFlowJobDialogReason -> showWorkflowReasonDialog(
                genericNotification,
                buttonIdentifier
            )

            else ->                 // Default Generic Notification Task
                GenericNotificationTask(
                    genericNotification,
                    genericNotification.getNotificationId(), buttonIdentifier
                ).execute()
        }
    }

    /**
     * indexOfNotification returns a negative value when the item is not in the adapter, and then
     * nothing scrolls.
     */
    private fun scrollToNotification(item: NotificationItem) {
        val position = adapter!!.indexOfNotification(item)
        if (position >= 0) {
            recyclerView!!.scrollToPosition(position)
        }
    }

    /**
     * Writes a batch of items on the IO dispatcher inside the view's lifecycle scope, so the write
     * is cancelled if the view is destroyed first.
     */
    private inner class UpdateTask(private val items: List<NotificationItem>) : Task {
        suspend fun updateInBackground() {
            withContext(Dispatchers.IO) {
                notificationRepository.updateNotifications(items)
            }
        }

        override fun execute() {
            super.execute()
            // lifecycleScope runs on the main thread, so only the repository call is moved off it.
            viewLifecycleOwner.lifecycleScope.launch {
                updateInBackground()
            }
        }
    }

    /**
     * Clears both generic notifications and all other notifications, then empties the adapter.
     */
    private inner class RemoveAllTask : Task {
        suspend fun removeAllInBackground() {
            withContext(Dispatchers.IO) {
                notificationRepository.deleteAllGenericNotifications()
                notificationRepository.removeAllNotifications()
            }
        }

        override fun execute() {
            super.execute()
            viewLifecycleOwner.lifecycleScope.launch {
                // The message is shown from inside the coroutine, so it appears just before the IO
                // work starts.
                showProgressMessage(R.string.notification_removing)
                removeAllInBackground()
                // Runs after withContext returns, back on the main thread, so the adapter is
                // cleared only once the repository is empty.
                adapter!!.clearItems()
                recyclerView!!.updateVisibility()
                dismissProgressDialog()
            }
        }
    }


    /**
     * Removes one item from the repository and then from the adapter.
     */
    private inner class RemoveItemTask(private val item: NotificationItem) : Task {
        suspend fun removeItemInBackground(target: NotificationItem) {
            withContext(Dispatchers.IO) {
                // Generic notifications first report the removal through
                // handleGenericNotificationAction with true and no button identifier; the item and
                // target are the same object here.
                if (item is GenericNotification) {
                    val notificationId = (target as GenericNotification).getNotificationId()
                    notificationRepository.handleGenericNotificationAction(
                        true,
                        notificationId,
                        null
                    )
                }
                // The repository removal happens for every type, after the generic call if there
                // is one.
                notificationRepository.removeNotification(target)
            }
        }

        override fun execute() {
            super.execute()
            // Shown before launching, so the message is on screen before any background work.
            showProgressMessage(R.string.notification_removing)
            viewLifecycleOwner.lifecycleScope.launch {
                removeItemInBackground(item)
                // The adapter row goes only after the background removal completes.
                adapter!!.removeNotification(item)
                recyclerView!!.updateVisibility()
                dismissProgressDialog()
            }
        }
    }

    /**
     * Persists a changed expand state; process returns the item, or null when given null.
     */
    private inner class ToggleShowMoreTask : Task {
        override fun process(o: Any?): Any? {
            super.process(o)
            if ((o as NotificationItem?) != null) {
                // Launched on Main, with the repository write moved to IO inside
                // updateExpandState.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    updateExpandState(o)
                }
                return o
            }
            return null
        }

        suspend fun updateExpandState(item: NotificationItem?) {
            withContext(Dispatchers.IO) {
                notificationRepository.updateNotification(item!!)
            }
        }
    }

    /**
     * Same pattern as ToggleShowMoreTask, persisting a changed read state.
     */
    private inner class ToggleReadTask : Task {
        override fun process(o: Any?): Any? {
            super.process(o)
            if ((o as NotificationItem?) != null) {
                viewLifecycleOwner.lifecycleScope.launch {
                    updateReadStatus(o as NotificationItem)
                }
                return o
            }
            return null
        }

        suspend fun updateReadStatus(item: NotificationItem?) {
            withContext(Dispatchers.IO) {
                notificationRepository.updateNotification(item!!)
            }
        }
    }

    /**
     * Sends a button's action for a generic notification and removes the notification only when
     * the repository reports success.
     */
    inner class GenericNotificationTask(
        private val item: NotificationItem,
        private val notificationId: String,
        private val buttonIdentifier: String
    ) : Task {
        /**
         * result is assigned inside the IO block and read after it returns, so the caller gets the
         * repository's answer.
         */
        private suspend fun initInBackground(): Boolean {
            var result: Boolean = false
            withContext(Dispatchers.IO) {
                result = notificationRepository.handleGenericNotificationAction(
                    false, notificationId, buttonIdentifier
                )
                // On failure the item stays in the repository, and the adapter below keeps it too.
                if (result) {
                    notificationRepository.removeNotification(item)
                }
            }
            return result
        }

        override fun execute() {
            super.execute()
            showProgressMessage(R.string.submitting_response)
            viewLifecycleOwner.lifecycleScope.launch {
                val result = initInBackground()
                dismissProgressDialog()
                // Success removes the row; failure keeps it and shows a short failure toast,
                // leaving the user free to try again.
                if (result) {
                    adapter!!.removeNotification(item)
                    recyclerView!!.updateVisibility()
                } else {
                    Toast.makeText(
                        activity,
                        getString(R.string.generic_notification_failure),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    /**
     * Submits an approve or reject workflow request; messageResId picks the progress text, so one
     * class serves both.
     */
    inner class SubmitWorkflowRequestTask(
        private val mWorkflowGrantRequest: WorkflowAction, private val messageResId: Int
    ) : Task {

        suspend fun initInBackground(): Boolean {
            var result = false
            withContext(Dispatchers.IO) {
                // The false flag matches the one GenericNotificationTask passes to its repository
                // call.
                result = notificationRepository.submitWorkflowRequest(false, mWorkflowGrantRequest)
                if (result) {
                    // The notification carried by the request is removed from the repository only
                    // when submission succeeded.
                    notificationRepository.removeNotification(mWorkflowGrantRequest.getNotificationItem())
                }
            }

            return result
        }

        override fun execute() {
            super.execute()
            showProgressMessage(messageResId)
            viewLifecycleOwner.lifecycleScope.launch {
                val result = initInBackground()
                dismissProgressDialog()
                if (result) {
                    // The same item from the request is removed from the adapter, keeping the list
                    // and repository in step.
                    adapter!!.removeNotification(mWorkflowGrantRequest.getNotificationItem())
                    recyclerView!!.updateVisibility()
                } else {
                    Toast.makeText(
                        activity,
                        getString(R.string.generic_notification_failure),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    companion object {
        private const val TAG = "NotificationFragment"

        /**
         * Used both as the argument key and as the extra key in every broadcast the receiver
         * handles.
         */
        private const val NOTIFICATION_KEY = "NOTIFICATION"

        private const val MFA_NAVIGATION_KEY = "is_MFA_Navigation"

        private const val PREF_ADMIN_LOC_TRACKING_ENABLED = "AdminLocationTrackingEnabled"

        private const val EXTRA_ACTION = "com.telravio.directcontrol.notification.extra.EXTRA_ACTION"
        /**
         * Values of EXTRA_ACTION in the arguments; any other value, including a missing one,
         * triggers no click.
         */
        private const val POSITIVE_ACTION = 1
        private const val NEGATIVE_ACTION = 2

        /**
         * Action names for the local broadcasts the receiver listens for while the fragment is
         * resumed.
         */
        private const val ACTION_NOTIFICATION_LOADED =
            "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_LOADED"
        private const val ACTION_NOTIFICATION_ADDED =
            "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED"
        private const val ACTION_NOTIFICATION_UPDATED =
            "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_UPDATED"
        private const val ACTION_NOTIFICATION_REMOVED =
            "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_REMOVED"
        private const val ACTION_NOTIFICATION_FAILED =
            "com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_FAILED"
        private const val ACTION_LOADING_DIALOG =
            "com.telravio.directcontrol.command.notification.ACTION_LOADING_DIALOG"
    }
}
