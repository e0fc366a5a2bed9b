/*
 * Callbacks from secured-item rows for edit, delete, menu and selection, plus an optional
 * selection state that the adapter reads while binding.
 */
package app.adapter

import android.view.View
import androidx.lifecycle.LiveData
import com.telravio.android.rest.data.SecuredItemsInfo

interface SecuredItemsListener {
    fun onItemEdit(item: SecuredItemsInfo)
    fun onItemDelete(item: SecuredItemsInfo)
    fun onItemMenuClick(view: View, item: SecuredItemsInfo)
    fun onItemSelected(item: SecuredItemsInfo)

    fun getSelectionState() : LiveData<Boolean>?
}
