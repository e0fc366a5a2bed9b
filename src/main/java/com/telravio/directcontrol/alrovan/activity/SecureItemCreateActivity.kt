/*
 * Runs the screen that creates a new secure item, either a note or a password, and saves it
 * through SecureItemCreateEditViewModel. onCreate builds the binding and view model, reads the
 * item type from the launch intent, and starts observing save success and error LiveData. Actions
 * from the bound layout start editor, share, camera or gallery screens with request codes, and
 * onActivityResult writes their results into the view model. The children of infoRow and
 * bottomRow, and the shareviewBindings list, are kept in the same order as the view model's custom
 * field and shared-user lists, so one index reaches all of them. Saving validates the title, and
 * the body for notes, then shows a progress dialog until the view model reports its outcome.
 */
package com.telravio.directcontrol.alrovan.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.get
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import activity.behavior.AppLockBaseActivity
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.mdm.samsung.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.databinding.CustomFieldsViewBinding
import app.databinding.EditDetailBaseBinding
import app.databinding.SharedPermissionsViewBinding
import app.log.LogUtil
import app.permission.PermissionHelper
import app.security.PermissionUtils
import app.util.DialogUtils
import app.util.ItemType
import app.util.ProgressDialogHelper
import app.util.SecureItemError
import app.util.SharePermissionMapper
import credentials.CredentialViewModel
import credentials.DetailsInfo
import credentials.OwnerInfo
import app.util.ToastUtil
import alrovan.viewmodel.SecureItemCreateEditViewModel

/**
 * The layout receives this activity through setViewModel, so its CredentialViewModel callbacks run
 * when the user taps rows and fields. It is also the focus listener that sends focused credential
 * and notes fields to their editors.
 */
open class SecureItemCreateActivity : AppLockBaseActivity(), CredentialViewModel, View.OnFocusChangeListener {
    private val tag:String = "SecureItemCreateActivity"
    /**
     * Stays SecureNote unless the launch intent carries an "itemType" extra. The private setter
     * leaves subclasses with read-only access.
     */
    protected var itemType: ItemType = ItemType.SecureNote
        private set

    /**
     * Both are assigned in setUpBinding, which onCreate calls first. Any use before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: EditDetailBaseBinding
    protected lateinit var viewModel: SecureItemCreateEditViewModel
    /**
     * onActivityResult tells results apart by these codes. The password-notes editor uses the
     * literal 106 instead, and that code shares the notes branch.
     */
    private val customFieldRequestCode = 100
    private val userCredentialsRequestCode = 101
    private val notesRequestCode = 102
    private val cameraRequestCode = 103
    private val galleryRequestCode = 104
    private val shareRequestCode = 105
    private val cameraPermissionRequestCode = 1
    private val galleryPermissionRequestCode = 2
    /**
     * Parallel to viewModel.getSharedPermissions(): position i holds the row binding for share i.
     * It is created on the first appendSharedView call.
     */
    private lateinit var shareviewBindings: MutableList<SharedPermissionsViewBinding>

    companion object LAUNCHER {

        // With forResult set, a supplied launcher is used. Otherwise startActivityForResult is
        // called with requestCode, but only when context is an Activity. For example, forResult
        // true, a null launcher and an application context start nothing.
        fun start(
            context: Context,
            itemKey: String?,
            type: ItemType,
            forResult: Boolean,
            requestCode: Int,
            launcher: ActivityResultLauncher<Intent>?
        ) {
            val launchIntent = Intent(context, SecureItemCreateActivity::class.java)
            launchIntent.putExtra("itemKey", itemKey)
            launchIntent.putExtra("itemType", type.name)
            if (forResult) {
                launcher?.launch(launchIntent)
                    ?: (context as? Activity)?.startActivityForResult(launchIntent, requestCode)
            } else {
                context.startActivity(launchIntent)
            }
        }

    }
    
    /**
     * setUpBinding has to run before initToolbar and before the type is handed on, because both
     * read binding or viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(tag,"Secure item create started")
        setUpBinding()
        initToolbar()
        setContentView(binding.root)
        val deviceId = intent.getStringExtra("itemType")
        deviceId?.let {
            // valueOf throws IllegalArgumentException for a name that isn't an ItemType constant.
            // A missing extra keeps the SecureNote default.
            itemType = ItemType.valueOf(deviceId)
            viewModel.setItemType(itemType)
        }
        // Subclasses may override this to change what a successful save does.
        observeCreateResult()
        val createError = viewModel.errorInfo
        createError.observe(this) {errorInfo->
            LogUtil.debug(tag, "Got error message ${errorInfo.error.name} error message ${errorInfo.message}")
            val onDismissClickListener = { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                finish()
            }
            // Only a failed image upload closes the screen once the message is acknowledged
            val onClickListener = when(errorInfo.error)
            {
                SecureItemError.UploadImage -> onDismissClickListener
                else -> null
            }
            // For any error other than UploadImage this stays null, so the dialog gets no OK
            // listener and the screen stays open.
            var onOk: DialogInterface.OnClickListener? = null
            onClickListener?.let {
                onOk = DialogInterface.OnClickListener { dialog, id -> onClickListener(dialog, id)  }
            }

            // A server message takes priority. An empty one falls back to the text tied to the
            // error type.
            val message = errorInfo.message.ifEmpty { errorInfo.error.getErrorMessage(this) }
            DialogUtils.showMessageDialog(this, "", message,onOk,null)
        }
        LogUtil.debug(tag,"Secure item type ${itemType.name}")
    }

    /**
     * The shared menu resource also carries an apply action. It is hidden here, so only save is
     * offered.
     */
    override fun onCreateOptionsMenu(menu:Menu?):Boolean{
        menuInflater.inflate(R.menu.save_secureitem_customfield, menu)
        val applySubmitTitle = menu?.findItem(R.id.apply_secureitem_action)
        applySubmitTitle?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu:Menu?):Boolean {
        menu?.findItem(R.id.save_secure_item)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onPrepareOptionsMenu(menu)
    }
    /**
     * layoutId is ignored. The binding's toolbar becomes the action bar with up navigation
     * enabled.
     */
    override fun initToolbar(layoutId: Int): Boolean {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        return true
    }

    /**
     * DataBindingUtil.setContentView already attaches the layout. The editable and shareable
     * binding flags are reused below as the username and password visibility toggles, and both
     * start false.
     */
    private fun setUpBinding() {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sec_item_create)
        viewModel = ViewModelProvider(this).get(SecureItemCreateEditViewModel::class.java)
        binding.setTitle(intent.getStringExtra("itemType"))
        binding.setItemModel(viewModel)
        binding.setViewModel(this)
        binding.editable = false
        binding.lifecycleOwner = this
        binding.setSubtitle("**********")
        binding.executePendingBindings()
        binding.toolbar.setTitle(getString(R.string.secure_password_title))
        // The toolbar defaults to the password title. Only a SecureNote extra switches it to the
        // notes title, and a missing extra keeps the password title.
        if(intent.getStringExtra("itemType")?.let { ItemType.valueOf(it) } == ItemType.SecureNote)
        {
            binding.toolbar.setTitle(getString(R.string.secure_notes_title))
        }
        LogUtil.debug(tag,"Binding UI info completed")

    }

    override fun onAddCustomField() {
        LogUtil.debug(tag,"Initiating custom field")
        // A null item makes the editor start empty. Its result comes back under
        // customFieldRequestCode.
        AlroVanCredCustomFieldsActivity.startCustomFieldEditor(this, null, customFieldRequestCode)
    }

    override fun onEditCustomField(data: CustomFieldsItem) {
        // indexOf relies on CustomFieldsItem equality and gives -1 when no entry matches. The
        // index travels to the editor, so its result can replace that same position.
        val oldFieldIndex = viewModel.getCustomFields().indexOf(data)

        AlroVanCredCustomFieldsActivity.startCustomFieldEditor(this, data, customFieldRequestCode,
            oldFieldIndex)
    }

    override fun onDeleteCustomField(data: CustomFieldsItem) {
        LogUtil.debug(tag,"Deleting custom field")
        val title = getString(R.string.delete_customfield_title)
        val message = getString(R.string.delete_customfield_message)
        DialogUtils.showAlertDialog(this, title, message,
            DialogInterface.OnClickListener { _, _ ->
                val index = viewModel.indexOfCustomField(data)
                // Because infoRow children follow the view model's custom field order, one index
                // locates both the view and the model entry.
                val fieldView = binding.infoRow[index]
                binding.infoRow.removeView(fieldView)
                viewModel.removeCustomField(index)
            }, null, getString(R.string.yes), getString(R.string.cancel))
    }

    override fun onAddPhotoRequested() {
        showImageSourceDialog()
    }

    override fun onSecureNotesRequested() {
        LogUtil.debug(tag,"Initiating secured notes")
        AlroVanCredCustomFieldsActivity.startNotesEditor(this, viewModel.getNotesData().value,
            notesRequestCode)
    }

    override fun onPasswordNotesRequested() {
        LogUtil.debug(tag,"Initiating secured notes")
        // The literal 106 is routed to the notes branch of onActivityResult, together with
        // notesRequestCode.
        AlroVanCredCustomFieldsActivity.startNotesEditor(this, viewModel.getNotesData().value, 106)
    }

    override fun onPasswordVisibilityToggled() {
        // shareable acts as the password-visible flag. When true, the field shows plain text; when
        // false, it switches to the password variation.
        binding.shareable = !(binding.shareable ?: false)
        if (binding.shareable == true) {
            binding.addressInput.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            binding.addressInput.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    override fun onUserCredentialsRequested() {
        LogUtil.debug(tag,"Initiating user credentials")
        AlroVanCredCustomFieldsActivity.startCredentialsEditor(this,
            viewModel.getPasswordCredentials().value, userCredentialsRequestCode)
    }

    override fun onUserNameVisibilityToggled() {
        // editable acts as the username-visible flag for phoneInput, toggled the same way as the
        // password field.
        binding.editable = !(binding.editable ?: false)
        if (binding.editable == true) {
            binding.phoneInput.inputType =  InputType.TYPE_CLASS_TEXT
        } else {
            binding.phoneInput.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    override fun onFieldFocusChanged(view: View, hasFocus: Boolean) {
        // Binding-driven focus events reach the same handler as the View.OnFocusChangeListener
        // path.
        onFocusChange(view, hasFocus)
    }

    override fun onShareRequested(data: SharedPermissionsItem) {
        // The null key and the existing share entry open the share screen to edit that user. Its
        // result returns under shareRequestCode.
        SecureItemShareActivity.start(this, null, data, shareRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.debug(tag,"Activity result request code $requestCode response code ${resultCode})")

        // Any result other than RESULT_OK, such as a cancelled editor, is ignored by every branch.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == customFieldRequestCode && resultCode == Activity.RESULT_OK) {
                // The result must carry the field under getValueKey(); the non-null cast throws
                // otherwise.
                val fieldInfo = data?.extras?.get(AlroVanCredCustomFieldsActivity.getValueKey()) as CustomFieldsItem
                // -1 marks a newly added field
                val index = data?.extras?.getInt("CustomFieldIndex") ?: -1
                updateCustomField(fieldInfo, index)

            } else if (requestCode == userCredentialsRequestCode && resultCode == Activity.RESULT_OK) {
                // The cast throws when the extra is missing or is not an OwnerInfo. Setting the
                // LiveData value updates the bound credential fields.
                val credInfo = data?.extras?.get(AlroVanCredCustomFieldsActivity.getValueKey()) as OwnerInfo
                viewModel.getPasswordCredentials().value = credInfo

            } else if (requestCode == notesRequestCode || requestCode == 106) {
                val detailsInfo = data?.extras?.get(AlroVanCredCustomFieldsActivity.getValueKey()) as DetailsInfo
                viewModel.getNotesData().value = detailsInfo

            } else  if (requestCode == shareRequestCode) {
                // The share screen returns the selected users as a JSON list under "SHARINGUSERS".
                val jsonInfo = data?.getStringExtra("SHARINGUSERS")

                // The TypeToken subclass keeps the List<SharedPermissionsItem> element type, which
                // Gson needs to build typed items.
                val token = SharedPermissionsListToken().type

                val users = Gson().fromJson<List<SharedPermissionsItem>>(jsonInfo, token)
                if(users != null)
                {
                    val result = viewModel.addSharedUsers(users)
                    // Key 1 holds indexes of updated shares, key 2 indexes of added ones
                    result.observe(this) { permissions ->
                        if (permissions.keys.isNotEmpty()) {
                            // Updates run before appends because updated indexes point at existing
                            // bindings. For example, with two shares and result {1:{0}, 2:{2}},
                            // binding 0 is rebound and a row for share 2 is added at the end.
                            val updatedIndexes = permissions[1]
                            updatedIndexes?.let { indexes ->
                                updateSharedWithViews(indexes)
                            }
                            val addedIndexes = permissions[2]
                            addedIndexes?.let { indexes ->
                                appendSharedViews(indexes)
                            }
                        }
                    }
                }
            }
            else if(requestCode == cameraRequestCode || requestCode == galleryRequestCode)
            {
                // No data means there is no image to attach.
                if(data == null)
                    return
                if(requestCode == galleryRequestCode)
                {
                    val selectedImage = data!!.data
                    if (selectedImage == null) return
                    try {
                        LogUtil.debug(tag,"Secure item create image attaching from gallery")
                        // ImageDecoder needs API 28. A decode failure, such as an unreadable URI,
                        // drops into the catch block, which dismisses progress and shows the
                        // upload-image error.
                        val bitmap = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(
                                contentResolver,
                                selectedImage
                            )
                        )
                        LogUtil.debug(tag,"Saving bitmap")
                        val message = getString(R.string.secitem_validating)
                        ProgressDialogHelper.showProgressDialog(message, supportFragmentManager)
                        // The progress dialog is dismissed only when the result is false. On true
                        // it is left open here.
                        val result = viewModel.saveBitmapImage(bitmap)
                        result?.observe(this) { saved ->
                            if (!saved) {
                                ProgressDialogHelper.dismissProgressDialog(this)
                            }
                        }
                    } catch (e: Exception) {
                        LogUtil.debug(tag,"Image fetching failed from gallery ${e.stackTrace}")
                        ProgressDialogHelper.dismissProgressDialog(this)
                        DialogUtils.showMessageDialog(this, "",
                            SecureItemError.UploadImage.getErrorMessage(this), null, null)
                    }
                }
                else {
                    LogUtil.debug(tag,"Saving bitmap from camera")
                    // With no output URI set, ACTION_IMAGE_CAPTURE returns a thumbnail Bitmap in
                    // the "data" extra. The cast throws if that extra is absent.
                    val bitmap = data!!.extras?.get("data") as Bitmap
                    val message = getString(R.string.secitem_validating)
                    ProgressDialogHelper.showProgressDialog(message, supportFragmentManager)
                    val result = viewModel.saveBitmapImage(bitmap)
                    result?.observe(this) { saved ->
                        if (!saved) {
                            ProgressDialogHelper.dismissProgressDialog(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * An index of -1 adds a new field to the model and appends its view. An index inside the list
     * replaces both. Any other index is ignored; for example, with three fields an index of 3
     * changes nothing.
     */
    private fun updateCustomField(fieldInfo: CustomFieldsItem, index: Int) {
        if (index == -1) {
            viewModel.addCustomField(fieldInfo)
            appendCustomFieldView(fieldInfo)
        } else if (index < viewModel.getCustomFields().size) {
            viewModel.updateCustomField(fieldInfo, index)
            replaceCustomFieldView(fieldInfo, index)
        }
    }

    private fun updateSharedWithViews(updatedPermissions: Set<Int>) {
        updatedPermissions.forEach {
            // Each index addresses both the view model's share list and shareviewBindings, which
            // hold the same order.
            updateSharedWithView(it, viewModel.getSharedPermissions()[it])
        }
    }

    private fun appendSharedViews(updatedPermissions: Set<Int>) {
        updatedPermissions.forEach {
            appendSharedView(viewModel.getSharedPermissions()[it])
        }
    }

    /**
     * Adds the row at the end of infoRow, matching a field appended to the view model. Being
     * protected, subclasses can call it too.
     */
    protected fun appendCustomFieldView(customFieldInfo: CustomFieldsItem) {
        LogUtil.debug(tag,"Append custom fields view")
        val customFieldBinding = inflateCustomFieldView(customFieldInfo)
        binding.infoRow.addView(customFieldBinding.root)
    }


    private fun replaceCustomFieldView(customFieldInfo: CustomFieldsItem, index: Int) {
        LogUtil.debug(tag,"Replace custom fields view")
        // The childCount guard avoids removeViewAt on a missing child. The new row is inserted at
        // the same position, keeping view order aligned with the model.
        if (index < binding.infoRow.childCount) {
            val customFieldBinding = inflateCustomFieldView(customFieldInfo)
            binding.infoRow.removeViewAt(index)
            binding.infoRow.addView(customFieldBinding.root, index)
        }
    }

    /**
     * The view is inflated with no parent so the caller chooses where to attach it. Setting this
     * activity as click handler sends the row's edit and delete taps to onEditCustomField and
     * onDeleteCustomField.
     */
    private fun inflateCustomFieldView(customFieldInfo: CustomFieldsItem): CustomFieldsViewBinding {
        LogUtil.debug(tag,"Inflate customfields view")
        val inflater = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val binding = DataBindingUtil.inflate<CustomFieldsViewBinding>(inflater,
            R.layout.customfieldsviewcommon, null, false)
        binding.setCustomFieldsItem(customFieldInfo)
        binding.setClickHandler(this)
        binding.setShowValue(true)
        return binding
    }

    /**
     * Null data opens the share screen for picking new users rather than editing an existing
     * share.
     */
    fun openShareSecureItem(view: View) {
        SecureItemShareActivity.start(this, null, null, shareRequestCode)
    }

    /**
     * Fields are edited in separate screens rather than in place: gaining focus on the username or
     * password opens the credentials editor, and the notes fields open their notes editor. Losing
     * focus does nothing.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if(hasFocus) {
            when (view?.id) {
                R.id.et_userName_field -> {
                    onUserCredentialsRequested()
                }
                R.id.et_password -> {
                    onUserCredentialsRequested()
                }
                R.id.et_notes -> {
                    onSecureNotesRequested()
                }
                R.id.et_password_notes -> {
                    onPasswordNotesRequested()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        LogUtil.debug(tag,"Save secure item tapped")
        when (item.itemId) {
            R.id.save_secure_item -> {
                validateAndSave()
            }
        }
        // The superclass result is returned even when save was handled, so base handling such as
        // up navigation still runs for other items.
        return super.onOptionsItemSelected(item)
    }

    private fun validateAndSave()
    {
        // Only non-null empty text fails. For example, "" shows the title-required dialog and
        // stops, while null text passes on.
        if(binding.searchInput.text != null && binding.searchInput.text!!.length == 0)
        {
            showValidationError(binding.searchInput, getString(R.string.secureitem_title_require),
                getString(R.string.alert_ok))
            return
        }
        // Only notes require a body. Password items skip this check.
        if(itemType == ItemType.SecureNote)
        {
            if(binding.emailInput.text != null && binding.emailInput.text!!.length == 0)
            {
                showValidationError(binding.emailInput,
                    getString(R.string.secureitem_notes_require),
                    getString(R.string.alert_ok))
                return
            }
        }
        submitSecureItem()
    }

    private fun showValidationError(requestedView: View, message: String, positiveBtnText: String?) {
        // Pressing OK moves focus to the field that failed, which brings the user back to it.
        DialogUtils.showMessageDialog(this, "", message,
            { _, _ ->
                requestedView.requestFocus()
            },
            positiveBtnText)
    }

    private fun submitSecureItem() {
        LogUtil.debug(tag,"Sending secure item info to ${itemType.name}")
        val message = getString(R.string.secitem_submitting)
        ProgressDialogHelper.showProgressDialog(message, supportFragmentManager)
        val result = viewModel.saveInfo(binding.searchInput.text.toString(), binding.nameInput.text.toString(), itemType)
        // If saveInfo returns the same LiveData on repeated saves, removing this activity's old
        // observers keeps callbacks from stacking.
        result?.removeObservers(this)
        // false dismisses the progress dialog. Success is handled by the save-succeeded observer
        // from observeCreateResult, which finishes the screen.
        result?.observe(this) { saved ->
            if (!saved) {
                LogUtil.debug(tag, "Progress bar hiding")
                ProgressDialogHelper.dismissProgressDialog(this)
            }
        }
    }

    /**
     * The dialog text depends on the item type, and password items get their own wording.
     */
    override fun onDeleteShare(data: SharedPermissionsItem) {
        LogUtil.debug(tag,"Deleting shareinfo")
        var itemName = getString(R.string.delete_share_message_note)
        if(viewModel.getItemType() == ItemType.Password)
            itemName = getString(R.string.delete_share_message_password)
        val title = getString(R.string.delete_share_title)
        DialogUtils.showAlertDialog(this, title,
            itemName,
            DialogInterface.OnClickListener { _, _ ->
                val index = viewModel.getSharedPermissions().indexOf(data)
                shareviewBindings.removeAt(index)
                val shareView = binding.bottomRow[index]
                binding.bottomRow.removeView(shareView)
                viewModel.removeSharedUser(index)
            }, null, getString(R.string.yes), getString(R.string.cancel))
    }

    /**
     * Rows are inflated with no parent and appended to bottomRow. The binding is also stored so
     * later updates can rebind it in place.
     */
    protected fun appendSharedView(data: SharedPermissionsItem) {
        LogUtil.debug(tag,"Append Shared with view")
        if (!::shareviewBindings.isInitialized) {
            shareviewBindings = mutableListOf()
        }
        val inflater = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val binding = DataBindingUtil.inflate<SharedPermissionsViewBinding>(inflater,
            R.layout.secureitemsharedwithcommonview, null, false)
        binding.setSharedPermissionsItem(data)
        binding.setClickHandler(this)
        binding.setShowDetails(true)
        // The row label comes from the item type and the share's viewPassword flag.
        binding.setSharedPermissionsName(SharePermissionMapper.getItemActionLabel(itemType, data.viewPassword, this))
        shareviewBindings.add(binding)
        this.binding.bottomRow.addView(binding.root)
    }

    private fun updateSharedWithView(index: Int, sharedInfo: SharedPermissionsItem) {
        LogUtil.debug(tag,"Update Shared with view")
        // Rebinds the stored row instead of re-inflating it, so the view keeps its place in
        // bottomRow.
        val sharedView = shareviewBindings[index]
        sharedView.setSharedPermissionsItem(sharedInfo)
        sharedView.setSharedPermissionsName(
            SharePermissionMapper.getItemActionLabel(itemType, sharedInfo.viewPassword, this))
    }


    private fun showImageSourceDialog() {
        LogUtil.debug(tag,"Showing image capture popup")
        var pickerTitle = getString(R.string.add_secureitem_image_camera)
        val items = arrayOf<CharSequence>(getString(R.string.add_secureitem_image_camera),
                getString(R.string.add_secureitem_image_gallery),
                    getString(R.string.cancel))

        // The first string assigned is overwritten. The custom title view set below is shown in
        // place of the builder's setTitle text.
        pickerTitle = "Add Photo"
        val title = TextView(this)
        title.text = pickerTitle
        title.setBackgroundColor(Color.BLACK)
        title.setPadding(10, 15, 15, 10)
        title.gravity = Gravity.CENTER
        title.setTextColor(Color.WHITE)
        title.setTextSize(22.0f)
        val builder = AlertDialog.Builder(this)
        builder.setCustomTitle(title)
        builder.setTitle(R.string.add_secureitem_image_title)
        // The positions follow the items array: 0 is camera, 1 is gallery and 2 is cancel.
        builder.setItems(items) { dialog, item ->
            when (item)
            {
                0 ->
                {
                    showCameraCapture()
                }
                1 ->
                {
                    showGalleryPicker()
                }
                2 ->
                {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    private fun showCameraCapture()
    {
        LogUtil.debug(tag,"Showing camera to capture image")
        val permissionHelper = PermissionHelper(this,cameraPermissionRequestCode, Manifest.permission.CAMERA)
        // The rationale text is attached only when the system reports that no rationale should be
        // shown for CAMERA.
        val doNotShowRationale = !PermissionUtils.shouldShowRationale(this,Manifest.permission.CAMERA)
        if (doNotShowRationale) {
            permissionHelper.setRationale(
                getString(R.string.permission_dialog_message_secureitem_camera))
        }

        // When CAMERA is among the granted permissions, the capture intent starts. Otherwise, if
        // the user did not deny it, the denial dialog shows only when a rationale could be shown
        // and the callback returns false. If the user did deny it, the dialog always shows and the
        // callback returns true.
        permissionHelper.setCallback { requiredPermissions, isUserDenied ->
            if (requiredPermissions.contains(Manifest.permission.CAMERA)) {
                LogUtil.debug(tag,"onPermissionGranted:")
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE),cameraRequestCode)
            } else {
                if (!isUserDenied) {
                    if (!doNotShowRationale) {
                        showCameraPermissionDenied()
                    }
                    return@setCallback false
                }
                showCameraPermissionDenied()
            }
            true
        }
        // The request runs through the base activity's permission registration, and the callback
        // above receives its outcome.
        registerPermissionCallback(permissionHelper)
    }

    private fun showCameraPermissionDenied() {
        LogUtil.debug(tag,"Camera permission denied")
        val message = this.getString(R.string.permission_dialog_message_secureitem_camera)
        DialogUtils.showMessageDialog(this, "",message,
            { dialog, _ -> dialog.dismiss() },
            null)
    }

    private fun showGalleryPicker()
    {
        LogUtil.debug(tag,"Showing gallery to select image")
        // The chooser offers openable content of any image type. The returned URI is decoded with
        // ImageDecoder in onActivityResult.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),galleryRequestCode)
    }

    protected open fun observeCreateResult() {
        val result = viewModel.getSaveSucceeded()
        // Only true finishes the screen, with RESULT_OK so a caller that launched it for a result
        // sees the creation. false is ignored here.
        result.observe(this) {success->
            if (success) {
                ToastUtil.showLongToast(this, getString(R.string.secitem_created_successful))
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * This subclass gives Gson the element type for the share list.
     */
    private class SharedPermissionsListToken: TypeToken<List<SharedPermissionsItem>>()

}
