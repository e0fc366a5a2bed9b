/*
 * Callbacks for expanding or collapsing a section or the header.
 */
package app.adapter

interface SectionToggleListener {
    fun onSectionToggle()
    fun onHeaderToggle()
}
