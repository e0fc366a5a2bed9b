package principals

/**
 * Kind of directory principal a secure item is shared with; the names are the server's
 * "PrincipalType" values.
 */
enum class PrincipalType {
    User, Group, Role
}
