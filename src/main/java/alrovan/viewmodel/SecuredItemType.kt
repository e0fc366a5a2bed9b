/*
 * The three kinds of secured item: user name, password and note.
 */
package alrovan.viewmodel

enum class SecuredItemType {
    UserName,
    Password,
    Note
}
