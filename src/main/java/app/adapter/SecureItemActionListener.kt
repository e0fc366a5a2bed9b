/*
 * Section toggle callbacks plus item selection, permission and removal events.
 */
package app.adapter

interface SecureItemActionListener : SectionToggleListener {
    fun onItemSelected(itemId: String)
    fun onPermissionToggled(enable : Boolean)
    fun onItemRemoved(recordId: String)
}
