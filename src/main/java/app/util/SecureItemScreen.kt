/*
 * Names the three screens of the secure item flow.
 */
package app.util

enum class SecureItemScreen {
    SecureItemList,
    SecureItemView,
    SearchUsersList
}
