package credentials

import android.view.View
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem

/**
 * The actions of the secure-item edit screen that its bound views call (the card, the fields,
 * custom-field and share rows). SecureItemCreateActivity implements it.
 */
interface CredentialViewModel {
    fun onAddCustomField()
    fun onEditCustomField(data: CustomFieldsItem)
    fun onDeleteCustomField(data: CustomFieldsItem)
    fun onAddPhotoRequested()
    fun onSecureNotesRequested()
    fun onPasswordNotesRequested()
    fun onPasswordVisibilityToggled()
    fun onUserCredentialsRequested()
    fun onUserNameVisibilityToggled()
    fun onFieldFocusChanged(view: View, hasFocus: Boolean)
    fun onShareRequested(data: SharedPermissionsItem)
    fun onDeleteShare(data: SharedPermissionsItem)
}
