/*
 * Row kinds in the list; prepareDataInBackground adds CustomFields and ShareInfo.
 */
package alrovan.viewmodel

enum class SecureItemSection {
  SectionData,
  CustomFields,
  ShareInfo,
}
