package model

/**
 * What AlroVanCredCustomFieldsActivity edits; the extra carries the constant's name.
 */
enum class RequestType {
    credentials, customFields, notes, passwordnotes
}
