package app.util

/**
 * The part of a secure item that the credentials and custom-fields screen edits; the names are
 * the "Type" extra values that the screen is started with.
 */
enum class SecureItemFieldType {
    credentials,
    customFields,
    notes,
    passwordnotes
}
