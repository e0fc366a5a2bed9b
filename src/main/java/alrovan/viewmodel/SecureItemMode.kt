/*
 * Modes for the secure item screen: viewing or editing.
 */
package alrovan.viewmodel

enum class SecureItemMode {
  view,
  edit,
}
