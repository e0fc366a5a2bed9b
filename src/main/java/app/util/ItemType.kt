package app.util

/**
 * fromName matches constant names exactly and case-sensitively; null or unknown input yields
 * Password.
 */
enum class ItemType {
    Password, SecureNote;

    companion object {
        fun fromName(typeInfo: String?) : ItemType {
            return values().firstOrNull {
                it.name == typeInfo
            } ?: Password
        }
    }
}
